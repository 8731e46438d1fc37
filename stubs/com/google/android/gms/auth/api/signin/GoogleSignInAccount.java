// Stand-in for Google Sign-In's signed-in account (play-services-auth).
package com.google.android.gms.auth.api.signin;

/**
 * This stub holds only email, given name and ID token; Google's account class has more getters.
 */
public class GoogleSignInAccount {

    private final String email;
    private final String givenName;
    private final String idToken;

    GoogleSignInAccount(String email, String givenName, String idToken) {
        this.email = email;
        this.givenName = givenName;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getIdToken() {
        return idToken;
    }
}
