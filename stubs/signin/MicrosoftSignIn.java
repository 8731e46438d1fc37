// Stands in for Microsoft's account sign-in (not rebuilt): it signs the device's one account in at once,
// with no screen, and hands out the access token that the OneDrive server stand-in asks for.
package signin;

public class MicrosoftSignIn {

    /**
     * Signs the account in; returns its access token, or null for no account.
     */
    public static String signIn(String email) {
        return email == null || email.isEmpty() ? null : "msa-" + Integer.toHexString(email.hashCode());
    }
}
