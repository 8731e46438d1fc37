/*
 * Stores the signed-in account and session state in one private SharedPreferences file, and backup
 * share records keyed by source in a second one. Every method that touches a file holds the
 * instance lock, and each write commits its editor synchronously. The "upgraded" flag, set by
 * saveSession, saveUserInfo and saveUserInfoBase, switches isLoggedIn from checking for a stored
 * id and password to checking for a known provider and a session token. The getters build JSON
 * request bodies from whatever fields are stored.
 */
package app.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldebex.demo.utils.i_2;
import com.soldebex.pdf.utils.ao;

import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class XwsDatabase {
    private static final String TAG = "xws.d";
    private static String prefsName = "xws";
    private static String backupPrefsName = "xws_backup";

    /**
     * A static handle; nothing in this class assigns it.
     */
    static XwsDatabase instance;

    private SharedPreferences prefs;
    private SharedPreferences backupPrefs;

    XwsDatabase(Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        backupPrefs = context.getSharedPreferences(backupPrefsName, Context.MODE_PRIVATE);
    }

    /**
     * On an upgraded store, only the providers "google" and "xodo" count, and the session token
     * must also be present. Otherwise both "id" and "password" must be stored.
     */
    synchronized boolean isLoggedIn() {
        String provider;
        if (isUpgraded()) {
            if (prefs.contains("provider")) {
                provider = prefs.getString("provider", "");
                if (!provider.equals("google") && !provider.equals("xodo"))
                    return false;
            } else {
                return false;
            }
            i_2.INSTANCE.b(TAG, prefs.contains("session_token") ? "loaded true" : "loaded false");
            return prefs.contains("session_token");
        }
        return (prefs.contains("id") && prefs.contains("password"));
    }

    /**
     * authCode is sent as "password" for the xodo provider and emailCode as "access_token" for
     * google. Each is left out when ao.e returns true for it. Any other provider gets only
     * "provider" and "client", and with no stored provider the object is empty.
     */
    synchronized JSONObject getAuthAccount(String authCode, String emailCode) {
        JSONObject json = new JSONObject();
        try {
            if (prefs.contains("provider")) {
                String provider = prefs.getString("provider", "[MISSING]");
                json.put("provider", provider);
                json.put("client", "android");

                if (provider.equals("xodo")) {
                    if (prefs.contains("email")) {
                        String email = prefs.getString("email", "[MISSING]");
                        json.put("email", email);
                    }
                    if (!ao.e(authCode)) {
                        json.put("password", authCode);
                    }
                } else if (provider.equals("google")) {
                    if (!ao.e(emailCode)) {
                        json.put("access_token", emailCode);
                    }
                }
            }

        } catch (JSONException e) {
            i_2.INSTANCE.e("xws", "XWSDB.getAuthAccount " + e.getMessage());
        }

        return json;
    }

    /**
     * Copies only the profile keys that exist, so absent fields are simply missing from the JSON.
     */
    synchronized JSONObject getAccount() {
        JSONObject json = new JSONObject();
        try {
            if (prefs.contains("username")) {
                String username = prefs.getString("username", "[MISSING]");
                json.put("username", username);
            }
            if (prefs.contains("email")) {
                String email = prefs.getString("email", "[MISSING]");
                json.put("email", email);
            }
            if (prefs.contains("first_name")) {
                String firstName = prefs.getString("first_name", "[MISSING]");
                json.put("first_name", firstName);
            }
            if (prefs.contains("last_name")) {
                String lastName = prefs.getString("last_name", "[MISSING]");
                json.put("last_name", lastName);
            }
        } catch (JSONException e) {
            i_2.INSTANCE.e("XWS", "XWSDB.loadAccount " + e.getMessage());
        }
        return json;
    }

    /**
     * Unlike getAuthAccount, provider and created_by are always present, falling back to "xodo"
     * and "android".
     */
    synchronized JSONObject getXodoAccount() {
        JSONObject json = new JSONObject();
        try {
            String provider = prefs.getString("provider", "xodo");
            json.put("provider", provider);
            if (prefs.contains("email")) {
                String email = prefs.getString("email", "[MISSING]");
                json.put("email", email);
            }
            if (prefs.contains("password")) {
                String password = prefs.getString("password", "[MISSING]");
                json.put("password", password);
            }
            String createdBy = prefs.getString("created_by", "android");
            json.put("created_by", createdBy);
            if (prefs.contains("username")) {
                String username = prefs.getString("username", "[MISSING]");
                json.put("username", username);
            }

        } catch (JSONException e) {
            i_2.INSTANCE.e("xws", "XWSDB.loadAccount " + e.getMessage());
        }
        return json;
    }

    /**
     * Holds the same defaults as the xodo variant, with provider falling back to "google" and no
     * credentials included.
     */
    synchronized JSONObject getGoogleAccount() {
        JSONObject json = new JSONObject();
        try {
            String provider = prefs.getString("provider", "google");
            json.put("provider", provider);
            String createdBy = prefs.getString("created_by", "android");
            json.put("created_by", createdBy);
            if (prefs.contains("username")) {
                String username = prefs.getString("username", "[MISSING]");
                json.put("username", username);
            }
        } catch (JSONException e) {
            i_2.INSTANCE.e("xws", "XWSDB.loadAccount " + e.getMessage());
        }
        return json;
    }

    /**
     * Stores the username from SharedUser.nameFromEmail together with the email. When ao.e(email)
     * is true, only the provider is updated.
     */
    synchronized void saveXodoAccount(String email) {
        SharedPreferences.Editor settings = prefs.edit();
        settings.putString("provider", "xodo");
        if (!ao.e(email)) {
            settings.putString("email", email);
            settings.putString("username", SharedUser.nameFromEmail(email));
        }
        settings.commit();
    }

    synchronized void saveGoogleAccount(String username, String email) {
        SharedPreferences.Editor settings = prefs.edit();
        settings.putString("provider", "google");
        if (!ao.e(username)) {
            settings.putString("username", username);
        }
        if (!ao.e(email)) {
            settings.putString("email", email);
        }
        settings.commit();
    }

    /**
     * Identical to saveSessionTokens except that it also sets "upgraded". Keys missing from json
     * are stored as empty strings by optString.
     */
    synchronized void saveSession(JSONObject json) {
        SharedPreferences.Editor settings = prefs.edit();
        settings.putString("session_token", json.optString("session_token"));
        settings.putString("rts_token", json.optString("rts_token"));
        settings.putString("provider", json.optString("provider"));
        settings.putString("expires", json.optString("expires"));
        settings.putBoolean("upgraded", true);
        settings.commit();
    }

    synchronized void saveSessionTokens(JSONObject json) {
        SharedPreferences.Editor settings = prefs.edit();
        settings.putString("session_token", json.optString("session_token"));
        settings.putString("rts_token", json.optString("rts_token"));
        settings.putString("provider", json.optString("provider"));
        settings.putString("expires", json.optString("expires"));
        settings.commit();
    }

    /**
     * Leaves "upgraded", "password", "displayName" and "timezone" in place. An upgraded store
     * therefore stays on the session-token login check after sign-out.
     */
    synchronized void clearSession() {
        SharedPreferences.Editor settings = prefs.edit();
        settings.remove("id");
        settings.remove("session_token");
        settings.remove("rts_token");
        settings.remove("provider");
        settings.remove("expires");
        settings.remove("identity_id");
        settings.remove("email");
        settings.remove("username");
        settings.remove("first_name");
        settings.remove("last_name");
        settings.remove("created_at");
        settings.remove("updated_at");
        settings.remove("verified");
        settings.commit();
    }

    /**
     * Differs from saveUserInfoBase only by also storing "id".
     */
    synchronized void saveUserInfo(JSONObject json) {
        SharedPreferences.Editor settings = prefs.edit();
        settings.putString("id", json.optString("id"));
        settings.putString("created_at", json.optString("created_at"));
        settings.putString("updated_at", json.optString("updated_at"));
        settings.putString("provider", json.optString("provider"));
        settings.putBoolean("verified", json.optBoolean("verified"));
        settings.putBoolean("upgraded", true);
        settings.commit();
    }

    synchronized void saveUserInfoBase(JSONObject json) {
        SharedPreferences.Editor settings = prefs.edit();
        settings.putString("created_at", json.optString("created_at"));
        settings.putString("updated_at", json.optString("updated_at"));
        settings.putString("provider", json.optString("provider"));
        settings.putBoolean("verified", json.optBoolean("verified"));
        settings.putBoolean("upgraded", true);
        settings.commit();
    }

    /**
     * A single commit covers all the fields, so a partial profile update overwrites only the keys
     * present in json.
     */
    synchronized void saveProfile(JSONObject json) {
        SharedPreferences.Editor settings = prefs.edit();
        putProfileFields(settings, json);
        settings.commit();
    }

    /**
     * "verified" changes only when json has it, but "identity_id" is always written, as an empty
     * string if json lacks "id".
     */
    synchronized void saveVerification(JSONObject json) {
        SharedPreferences.Editor settings = prefs.edit();
        if (json.has("verified")) {
            settings.putBoolean("verified", json.optBoolean("verified"));
            i_2.INSTANCE.b(TAG, "account is: " + (json.optBoolean("verified") ? "verified" : "not verified"));
        }
        settings.putString("identity_id", json.optString("id"));
        settings.commit();
    }

    synchronized String getUserId() {
        String userId = null;
        userId = prefs.getString("id", null);
        return userId;
    }

    synchronized String getPassword() {
        String password = null;
        password = prefs.getString("password", null);

        return password;
    }

    synchronized String getIdentityId() {
        String identityId = null;
        identityId = prefs.getString("identity_id", null);

        return identityId;
    }

    /**
     * These getters return null when the key is absent, and an empty string only if the value
     * itself is empty.
     */
    synchronized String getEmail() {
        String email = null;
        if (prefs.contains("email"))
            email = prefs.getString("email", "");

        return email;
    }

    synchronized String getUsername() {
        String displayName = null;
        if (prefs.contains("username"))
            displayName = prefs.getString("username", "");

        return displayName;
    }

    synchronized String getSessionToken() {
        String sessionToken = null;
        if (prefs.contains("session_token"))
            sessionToken = prefs.getString("session_token", "");
        return sessionToken;
    }

    /**
     * Treats "expires" as milliseconds since the epoch. A missing, empty or unparsable value
     * counts as expired, and so does a time equal to now, because before() must be strictly true.
     */
    synchronized boolean isSessionExpired() {
        boolean result = true;
        if (prefs.contains("expires")) {
            String expiresString = prefs.getString("expires", "");
            if (!ao.e(expiresString)) {
                try {
                    Long expiresLong = Long.parseLong(expiresString);
                    Timestamp expires = new Timestamp(expiresLong);
                    Timestamp now = new Timestamp((new Date()).getTime());
                    result = now.before(expires) ? false : true;
                } catch (Exception e) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * Returns false until one of the methods that mark the store as upgraded has committed.
     */
    synchronized boolean isUpgraded() {
        boolean result = false;
        if (prefs.contains("upgraded"))
            result = prefs.getBoolean("upgraded", false);

        return result;
    }

    synchronized boolean isVerified() {
        boolean result = false;
        if (prefs.contains("verified")) {
            result = prefs.getBoolean("verified", false);
        }
        return result;
    }

    synchronized String getProvider() {
        String result = null;
        if (prefs.contains("provider"))
            result = prefs.getString("provider", "");

        return result;
    }


    /**
     * Overwrites any earlier record for the same source key.
     */
    synchronized void saveBackupShare(String source, JSONObject json) {
        SharedPreferences.Editor settings = backupPrefs.edit();
        settings.putString(source, json.toString());
        settings.commit();
    }

    /**
     * Adds the key to each record as "source_fingerprint". Entries that fail to parse are logged
     * and deleted after the loop rather than during it, so a bad record is dropped once and never
     * returned.
     */
    JSONArray getBackupShares() {
        synchronized (this) {
            JSONArray arr = new JSONArray();
            List<String> broken = new LinkedList<String>();
            Map<String, ?> shares = backupPrefs.getAll();
            Set<? extends Map.Entry<String, ?>> setShares = shares.entrySet();
            for (Map.Entry<String, ?> entry : setShares) {
                String key = entry.getKey();
                String jsonStr = entry.getValue().toString();
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    json.put("source_fingerprint", key);
                    arr.put(json);
                } catch(Exception ex) {
                    i_2.INSTANCE.e("xws", "Failed to load backup share " + key);
                    broken.add(key);
                }
            }
            if (!broken.isEmpty()) {
                for (String key : broken) {
                    // removeBackupShare locks the same monitor again, which is allowed because
                    // Java locks are reentrant.
                    removeBackupShare(key);
                }
            }
            return arr;
        }
    }

    synchronized void removeBackupShare(String source) {
        SharedPreferences.Editor settings = backupPrefs.edit();
        settings.remove(source);
        settings.commit();
    }

    /**
     * Callers commit the editor. displayName and timezone are stored here, but no method in this
     * class reads them.
     */
    private void putProfileFields(SharedPreferences.Editor settings, JSONObject json) {
        if (json.has("displayName")) {
            settings.putString("displayName", json.optString("displayName"));
        }
        if (json.has("username")) {
            settings.putString("username", json.optString("username"));
        }
        if (json.has("email")) {
            settings.putString("email", json.optString("email"));
        }
        if (json.has("first_name")) {
            settings.putString("first_name", json.optString("first_name"));
        }
        if (json.has("last_name")) {
            settings.putString("last_name", json.optString("last_name"));
        }
        if (json.has("timezone")) {
            settings.putString("timezone", json.optString("timezone"));
        }
    }
}
