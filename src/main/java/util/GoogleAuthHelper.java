package util;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Signs in with Google and hands the account's e-mail, first name and token to the registered
 * callback (the viewer, which signs in to the sharing server with them).
 */
public class GoogleAuthHelper {

    public interface AuthCallback {
        void onGoogleSignIn(String email, String firstName, String authToken);
    }

    private static final GoogleAuthHelper instance = new GoogleAuthHelper();

    private Context context;
    private AuthCallback callback;
    private GoogleSignInAccount account;

    public static GoogleAuthHelper getInstance() {
        return instance;
    }

    public void setCallback(Context context, AuthCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    /**
     * Starts a sign-in; true when one is under way (a callback is registered).
     */
    public boolean isAuthInProgress() {
        if (context == null || callback == null) {
            return false;
        }
        account = GoogleSignIn.getLastSignedInAccount(context);
        deliver();
        return true;
    }

    public boolean isSignedIn() {
        return account != null;
    }

    /**
     * Drops the token the server did not take, so the next sign-in gets a new one. Returns whether
     * there was one.
     */
    public boolean isTokenExpired() {
        boolean hadToken = account != null;
        account = null;
        return hadToken;
    }

    /**
     * The answer of the consent screens (9002, 9003): the signed-in account goes to the callback.
     */
    public void onActivityResult(int requestCode, Intent data) {
        if (context != null) {
            account = GoogleSignIn.getLastSignedInAccount(context);
        }
        deliver();
    }

    private void deliver() {
        if (account != null && callback != null) {
            callback.onGoogleSignIn(account.getEmail(), account.getGivenName(), account.getIdToken());
        }
    }
}
