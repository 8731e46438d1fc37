// Stand-in for Google Sign-In (play-services-auth): it signs in the device's one account (the setting
// pref_device_account_email) at once, with a new token each time.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import util.AppPrefs;

public class GoogleSignIn {

    /**
     * The token is a JSON payload in URL-safe Base64 that names the account, as an ID token's
     * claims do, so a server can tell whose it is. The setting gives no name, so the account has none.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = AppPrefs.getDeviceAccountEmail(context);
        JSONObject claims = new JSONObject();
        try {
            claims.put("email", email).put("jti", UUID.randomUUID().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String token = Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return new GoogleSignInAccount(email, null, token);
    }
}
