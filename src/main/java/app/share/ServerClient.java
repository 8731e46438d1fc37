/*
 * HTTP client for the sharing server, covering accounts, sessions, identities, shared documents,
 * their collaborators and document email. Every request goes through openJsonConnection or
 * openConnection, which attach the shared authHeader, send any body and fetch the status before
 * returning. readResponseBody then reads the success body, and the result is passed to
 * XwsDatabase.instance or to the document and user objects. Before most account and document
 * calls, ensureAuthenticated runs ensureLinked, which first tries a session refresh and otherwise
 * reloads version info, rebuilds the header and re-reads the current account. Failures inside a
 * request are rethrown as an ApiException of type Internal.
 */
package app.share;

import android.net.Uri;
import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.soldebex.demo.utils.i_2;
import com.soldebex.pdf.utils.ao;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.AppHelper;

@SuppressWarnings("TryFinallyCanBeTryWithResources")
class ServerClient {
    private static final String TAG = "xws.h";

    static ServerClient instance;

    // Server base URL, with trailing slash
    private String baseUrl = "";

    /**
     * Credential sent as the Authorization header on every request. Only updateAuthHeader sets it,
     * so it is null until one of the authenticate, session or link paths has run.
     */
    private String authHeader;
    /**
     * Set after the first successful session PUT. While it stays true, updateSession returns true
     * without contacting the server.
     */
    private boolean sessionUpdated = false;

    ServerClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Runs the link check only when an account is logged in; synchronized so that it cannot
     * interleave with ensureLinked on the same client.
     */
    synchronized void refreshAuth()
            throws ApiException {
        if (XwsDatabase.instance.isLoggedIn()) {
            ensureAuthenticated();
        }
    }

    /**
     * When the session cannot be refreshed, falls back to reloading version info and, for a
     * logged-in account, rebuilding the header from stored credentials and re-reading the current
     * account. No new authentication request is made here.
     */
    synchronized void ensureLinked()
            throws ApiException {
        if (!updateSessionIfNeeded()) {
            i_2.INSTANCE.b(TAG, "not linked");

            XwsClient.instance.fetchVersionInfo();
            if (XwsDatabase.instance.isLoggedIn()) {
                updateAuthHeader();
                queryCurrentAccount();
            }
        }
    }

    /**
     * Returns false without a request when the ao.e check holds for the stored session token or
     * the session is marked expired. Otherwise it rebuilds the header first, so the PUT in
     * updateSession carries the current token.
     */
    boolean updateSessionIfNeeded()
            throws ApiException {
        if (ao.e(XwsDatabase.instance.getSessionToken())) {
            return false;
        } else if (XwsDatabase.instance.isSessionExpired()) {
            return false;
        } else {
            updateAuthHeader();
            return updateSession();
        }
    }

    /**
     * Sends the account JSON built around the access token to the authenticate endpoint. 404 and
     * 400 come back as a failed AuthResult, while 201 stores the session and switches the header.
     */
    XwsClient.AuthResult authenticateGoogle(String accessToken)
            throws ApiException {
        i_2.INSTANCE.b(TAG, "authenticateGoogle");
        HttpURLConnection urlConnection = null;
        try {
            JSONObject jsonAuthAccount = XwsDatabase.instance.getAuthAccount(null, accessToken);
            urlConnection = openJsonConnection(authenticateUrl(), "POST", jsonAuthAccount.toString());
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                return new XwsClient.AuthResult(false, new ShareError(ShareError.ErrorType.NotFound, ShareError.ServerErrorCode.AccountNotFound));
            }

            // On 400 the error stream is read only to pass its text on; any failure while reading
            // it is swallowed, so the same BadRequest result is still returned.
            if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                try {
                    BufferedInputStream in = new BufferedInputStream(urlConnection.getErrorStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String result = "";
                    do {
                        result += reader.readLine();
                    } while (reader.ready());
                    i_2.INSTANCE.b(TAG, "authenticateGoogle 400: " + result);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return new XwsClient.AuthResult(false, new ShareError(ShareError.ErrorType.BadRequest, ShareError.ServerErrorCode.GoogleProfileError));
            }

            if (responseCode != HttpURLConnection.HTTP_CREATED) {
                // This Server-type exception is thrown inside the try, so the catch below rewraps
                // it as Internal with it as the cause.
                throw new ApiException(ShareError.ErrorType.Server, new Exception(urlConnection.getURL().toString() + " : " + "HTTP Error Code : " + Integer.toString(responseCode)));
            }

            String body = readResponseBody(urlConnection);
            JSONObject info = XwsUtils.parseJsonObject(body);
            XwsDatabase.instance.saveSession(info);
            // Only whether each token arrived is passed on, not its value.
            i_2.INSTANCE.b(TAG, "Authorized: Session Token: " + (info.optString("session_token").isEmpty() ? "missing" : "received"));
            i_2.INSTANCE.b(TAG, "Authorized: RTS Token: " + (info.optString("rts_token").isEmpty() ? "missing" : "received"));
            // Must follow saveSession, because the new header is built from the session token that
            // was just stored.
            updateAuthHeader();
            return new XwsClient.AuthResult(true, null);
        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Password variant of authentication. Here a 400 maps to InvalidPassword rather than a profile
     * error, and the error body is not read.
     */
    XwsClient.AuthResult authenticateXodo(String password)
            throws ApiException {
        i_2.INSTANCE.b(TAG, "authenticateXodo");
        HttpURLConnection urlConnection = null;
        try {
            JSONObject jsonAuthAccount = XwsDatabase.instance.getAuthAccount(password, (String) null);
            urlConnection = openJsonConnection(authenticateUrl(), "POST", jsonAuthAccount.toString());
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                return new XwsClient.AuthResult(false, new ShareError(ShareError.ErrorType.BadRequest, ShareError.ServerErrorCode.InvalidPassword));
            }

            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                return new XwsClient.AuthResult(false, new ShareError(ShareError.ErrorType.NotFound, ShareError.ServerErrorCode.AccountNotFound));
            }

            if (responseCode != HttpURLConnection.HTTP_CREATED) {
                throw new ApiException(ShareError.ErrorType.Server, new Exception(urlConnection.getURL().toString() + " : " + "HTTP Error Code : " + Integer.toString(responseCode)));
            }

            String body = readResponseBody(urlConnection);
            JSONObject info = XwsUtils.parseJsonObject(body);
            XwsDatabase.instance.saveSession(info);
            i_2.INSTANCE.b(TAG, "Authorized: Session Token: " + (info.optString("session_token").isEmpty() ? "missing" : "received"));
            i_2.INSTANCE.b(TAG, "Authorized: RTS Token: " + (info.optString("rts_token").isEmpty() ? "missing" : "received"));
            updateAuthHeader();
            return new XwsClient.AuthResult(true, null);
        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Refreshes tokens with a body-less PUT to the session endpoint. Any status other than 201
     * returns false, which makes ensureLinked take its relink path.
     */
    boolean updateSession()
            throws ApiException {
        if (!XwsDatabase.instance.isLoggedIn()) {
            return false;
        }
        if (sessionUpdated) {
            i_2.INSTANCE.b(TAG, "session already updated");
            return true;
        }

        i_2.INSTANCE.b(TAG, "updateSession");
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openJsonConnection(sessionUrl(), "PUT", null);

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_CREATED) {
                return false;
            }

            String body = readResponseBody(urlConnection);
            JSONObject info = XwsUtils.parseJsonObject(body);
            // Stores the refreshed tokens from the response, and the header is rebuilt from them
            // right after.
            XwsDatabase.instance.saveSessionTokens(info);
            i_2.INSTANCE.b(TAG, "Updated: Session Token: " + (info.optString("session_token").isEmpty() ? "missing" : "received"));
            i_2.INSTANCE.b(TAG, "Updated: RTS Token: " + (info.optString("rts_token").isEmpty() ? "missing" : "received"));
            updateAuthHeader();

            sessionUpdated = true;
            return true;
        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Creates the user with a JSON POST, saves the returned user, then authenticates so that a
     * session exists. A 400 is reported as AccountAlreadyExists, and any other non-201 status is
     * reported as a failure with no error.
     */
    XwsClient.AuthResult createAccount(JSONObject jsonObject)
            throws ApiException {
        i_2.INSTANCE.b(TAG, "accountCreate new");
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openJsonConnection(usersUrl(), "POST", jsonObject.toString());

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                try {
                    BufferedInputStream in = new BufferedInputStream(urlConnection.getErrorStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String result = "";
                    do {
                        result += reader.readLine();
                    } while (reader.ready());
                    i_2.INSTANCE.b(TAG, "accountCreate new 400: " +  result);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return new XwsClient.AuthResult(false, new ShareError(ShareError.ErrorType.BadRequest, ShareError.ServerErrorCode.AccountAlreadyExists));
            }

            if (responseCode != HttpURLConnection.HTTP_CREATED) {
                return new XwsClient.AuthResult(false, null);
            }

            // The success response includes the account
            String body = readResponseBody(urlConnection);
            JSONObject user = XwsUtils.parseJsonObject(body);
            XwsDatabase.instance.saveUserInfo(user);

            // Authenticate to get the auth token
            if (jsonObject.optString("provider").equals("xodo")) {
                authenticateXodo(jsonObject.optString("password"));
            } else {
                authenticateGoogle(jsonObject.optString("access_token"));
            }

            return new XwsClient.AuthResult(true, null);
        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    void updateAccount(final JSONObject jsonObject)
            throws ApiException {
        updateAccountFields(jsonObject, true);
    }

    /**
     * PUTs the given fields to the current user and saves the returned profile. It does nothing
     * when no account is logged in.
     */
    void updateAccountFields(final JSONObject jsonObject, boolean changeUsername)
            throws ApiException {
        i_2.INSTANCE.b(TAG, "accountUpdate");
        if (!XwsDatabase.instance.isLoggedIn()) {
            return;
        }

        ensureAuthenticated();

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openJsonConnection(currentUserUrl(), "PUT", jsonObject.toString());

            // readResponseBody uses getInputStream, which throws for 4xx and 5xx statuses, so a
            // rejected update ends as an Internal ApiException.
            String body = readResponseBody(urlConnection);
            JSONObject userJson = XwsUtils.parseJsonObject(body);
            // When username changes are not wanted, the server's username is removed before
            // saveProfile sees the response.
            if (!changeUsername && userJson.has("username")) {
                userJson.remove("username");
            }
            XwsDatabase.instance.saveProfile(userJson);
        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @SuppressWarnings("deprecation")
    String toFormEncoded(JSONObject jsonObject) {
        String postData = "";
        Iterator<String> i = jsonObject.keys();
        // Despite its name, this is true once a pair has been written and then prefixes each later
        // pair with "&".
        boolean first = false;
        while (i.hasNext()) {
            String key = i.next();
            try {
                String value = jsonObject.getString(key);
                postData += (first ? "&" : "") +
                    key + "=" + URLEncoder.encode(value);
                first = first ? first : true;
            } catch (JSONException e) {
                continue;
            }
        }

        return postData;
    }

    /**
     * Registers an identity with a form-encoded POST. A 201 saves the base user info and
     * authenticates, and a 400 maps to AccountAlreadyExists. Every other status ends with the
     * failed result at the bottom.
     */
    XwsClient.AuthResult createIdentity(JSONObject data)
            throws ApiException {
        i_2.INSTANCE.b(TAG, "identityCreate");
        HttpURLConnection urlConnection = null;
        try {
            // moves created_by to the end and drops username
            String created_by = data.getString("created_by");
            data.remove("created_by");
            data.remove("username");
            data.put("created_by", created_by);

            // the authorization is also sent as a form field, with the User scheme
            data.put("authorization", authHeader.replace("Bearer", "User"));
            String postData = toFormEncoded(data);
            urlConnection = openConnection(identitiesUrl(), "POST", postData, "application/x-www-form-urlencoded");

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getErrorStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                do {
                    line = reader.readLine();
                    i_2.INSTANCE.b(getClass().getName(), line);
                } while (reader.ready());
                return new XwsClient.AuthResult(false, new ShareError(ShareError.ErrorType.BadRequest, ShareError.ServerErrorCode.AccountAlreadyExists));
            }

            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                // The success response includes the account
                String body = readResponseBody(urlConnection);
                JSONObject user = XwsUtils.parseJsonObject(body);

                XwsDatabase.instance.saveUserInfoBase(user);

                // Authenticate to get the auth token
                if (data.optString("provider").equals("xodo")) {
                    authenticateXodo(data.optString("password"));
                } else {
                    authenticateGoogle(data.optString("access_token"));
                }
                return new XwsClient.AuthResult(true, null);
            } else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getErrorStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                do {
                    line = reader.readLine();
                    i_2.INSTANCE.b(getClass().getName(), line);
                } while (reader.ready());
            }
        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return new XwsClient.AuthResult(false, null);
    }

    /**
     * Returns true only when the stored provider is the password provider, the account is
     * upgraded, and the identity list holds a matching entry. That entry has the same provider,
     * passes the ao.e checks on email and created_by, and carries the stored email. The matched
     * entry is saved as the verification record.
     */
    boolean queryXodoIdentity()
            throws ApiException {
        String provider = XwsDatabase.instance.getProvider();
        if (ao.e(provider) || !XwsDatabase.instance.isUpgraded()) {
            return false;
        }

        if (!provider.equals("xodo")) {
            return false;
        }

        i_2.INSTANCE.b(TAG, "identityQuery");
        ensureAuthenticated();

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openJsonConnection(identitiesUrl(), "GET", null);

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Thrown inside the try, so the caller receives it rewrapped as Internal.
                throw new ApiException(ShareError.ErrorType.Server, new Exception(identitiesUrl() + " : " + "HTTP Error Code : " + Integer.toString(responseCode)));
            }

            String body = readResponseBody(urlConnection);
            JSONArray array = XwsUtils.parseJsonArray(body);

            for (JSONObject json : XwsUtils.jsonArrayToSet(array)) {
                if (json.optString("provider").equals("xodo")) {
                    if (!ao.e(json.optString("email")) && !ao.e(json.optString("created_by")) && json.optString("email").equals(XwsDatabase.instance.getEmail())) {
                        XwsDatabase.instance.saveVerification(json);
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return false;
    }

    /**
     * PUTs to this account's identity with a resendVerification query flag. For identity id 42 and
     * true, the URL becomes identities/42?resendVerification=true. The result is true only on 200.
     */
    boolean updateIdentity(boolean resendVerification)
            throws ApiException {
        if (!XwsDatabase.instance.isLoggedIn()) {
            return false;
        }
        i_2.INSTANCE.b(TAG, "identityUpdate");
        ensureAuthenticated();

        HashMap<String, String> extraParams = new HashMap<>();
        extraParams.put("resendVerification", Boolean.toString(resendVerification));

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openJsonConnection(appendQuery(identityUrl(), extraParams), "PUT", null);

            int responseCode = urlConnection.getResponseCode();
            return responseCode == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * GETs the docs collection and returns the parsed array. An error status surfaces as Internal
     * through getInputStream.
     */
    JSONArray getAccountDocuments()
            throws ApiException {
        i_2.INSTANCE.b(TAG, "accountGetDocuments");
        ensureAuthenticated();

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openJsonConnection(docsUrl(null), "GET", null);

            String body = readResponseBody(urlConnection);
            return XwsUtils.parseJsonArray(body);
        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Does not call ensureAuthenticated, so it can run before any login. It still sends whatever
     * authHeader holds, which may be null.
     */
    JSONObject queryServerVersion()
            throws ApiException {
        i_2.INSTANCE.b(TAG, "serverQuery");
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openJsonConnection(baseUrl + "version?platform=android", "GET", null);

            String body = readResponseBody(urlConnection);
            return XwsUtils.parseJsonObject(body);
        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * A document that already has an id is treated as uploaded and skipped. Otherwise its summary
     * JSON is POSTed and the server's reply is merged back, which is where the id comes from.
     */
    void uploadDocument(SharedDocument doc)
            throws ApiException {
        if (doc.getId() != null) {
            return;
        }

        i_2.INSTANCE.b(TAG, "documentCreate");
        ensureAuthenticated();

        JSONObject jsonDoc = doc.toSummaryJson();

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openJsonConnection(docsUrl(null), "POST", jsonDoc.toString());

            String body = readResponseBody(urlConnection);
            JSONObject document = XwsUtils.parseJsonObject(body);
            doc.mergeJson(document);
        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    void updateDocument(SharedDocument doc)
            throws ApiException {
        i_2.INSTANCE.b(TAG, "documentUpdate");
        ensureAuthenticated();

        // The update body is always {"state":"active"}; no other document fields are sent.
        JSONObject data = new JSONObject();
        XwsUtils.safePut(data, "state", "active");

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openJsonConnection(docsUrl(doc), "PUT", data.toString());

            String body = readResponseBody(urlConnection);
            JSONObject document = XwsUtils.parseJsonObject(body);
            doc.mergeJson(document);
        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Skips documents without an id, since docsUrl would otherwise build a path ending in "/null".
     * The response body is read only so that an error status raises.
     */
    void deleteDocument(SharedDocument doc)
            throws ApiException {
        if (doc.getId() == null) {
            return;
        }

        i_2.INSTANCE.b(TAG, "documentDelete");
        ensureAuthenticated();

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openJsonConnection(docsUrl(doc), "DELETE", null);
            readResponseBody(urlConnection);
        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    JSONArray getDocumentUsers(SharedDocument doc)
            throws ApiException {
        i_2.INSTANCE.b(TAG, "documentGetUsers");
        ensureAuthenticated();

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openJsonConnection(collaboratorsUrl(doc), "GET", null);

            String body = readResponseBody(urlConnection);
            return XwsUtils.parseJsonArray(body);
        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * POSTs the user's JSON to the document's collaborator list and replaces the user's JSON with
     * the server's version.
     */
    void addDocumentUser(SharedDocument doc, SharedUser user)
            throws ApiException {
        i_2.INSTANCE.b(TAG, "documentUserAdd");
        ensureAuthenticated();

        HttpURLConnection urlConnection = null;
        try {
            JSONObject json = user.toJson();
            urlConnection = openJsonConnection(collaboratorsUrl(doc), "POST", json.toString());

            String body = readResponseBody(urlConnection);
            JSONObject result = XwsUtils.parseJsonObject(body);
            user.setJson(result);
        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * The URL comes from the user's own document id and user id, so the doc argument is not used
     * here.
     */
    void deleteDocumentUser(SharedDocument doc, SharedUser user)
            throws ApiException {
        if (user.getId() == null) {
            return;
        }

        i_2.INSTANCE.b(TAG, "documentUserDelete");
        ensureAuthenticated();

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openJsonConnection(userCollaboratorUrl(user), "DELETE", null);
            readResponseBody(urlConnection);
        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    void updateDocumentUser(SharedDocument doc, SharedUser user)
            throws ApiException {
        i_2.INSTANCE.b(TAG, "documentUserUpdate");
        ensureAuthenticated();

        HttpURLConnection urlConnection = null;
        try {
            // Only email, permission and author are sent, plus activity_notification when the user
            // is the owner. Each is copied through XwsUtils.copyIfAbsent.
            JSONObject json = user.toJson();
            JSONObject updateData = new JSONObject();
            XwsUtils.copyIfAbsent(updateData, json, "email");
            XwsUtils.copyIfAbsent(updateData, json, "permission");
            XwsUtils.copyIfAbsent(updateData, json, "author");
            if (user.isOwner()) {
                XwsUtils.copyIfAbsent(updateData, json, "activity_notification");
            }

            urlConnection = openJsonConnection(userCollaboratorUrl(user), "PUT", updateData.toString());

            String body = readResponseBody(urlConnection);
            JSONObject result = XwsUtils.parseJsonObject(body);
            user.mergeJson(result);
        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * POSTs the caller's JSON to the document's email endpoint, and reads the reply only so that
     * an error status raises.
     */
    void emailDocument(SharedDocument doc, JSONObject data)
            throws ApiException {
        i_2.INSTANCE.b(TAG, "documentEmail");
        ensureAuthenticated();

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openJsonConnection(emailUrl(doc), "POST", data.toString());
            readResponseBody(urlConnection);
        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private void queryCurrentAccount()
            throws ApiException {
        queryAccount((String) null);
    }

    /**
     * With null this reads the current user. With a name, a longer-than-six-character value first
     * loses its first five characters, so "abcdefgh" becomes "fgh". It does not call
     * ensureAuthenticated.
     */
    public void queryAccount(String displayname)
            throws ApiException {
        i_2.INSTANCE.b(TAG, "accountQuery");
        // drop the prefix in front of the name
        if (displayname != null && displayname.length() > 6) {
            displayname = displayname.substring(5);
        }

        HttpURLConnection urlConnection = null;
        try {
            // userUrl adds the name only for a logged-in account; otherwise this GET goes to the
            // bare users collection.
            urlConnection = openJsonConnection(displayname == null ? currentUserUrl() : userUrl(displayname), "GET", null);

            String body = readResponseBody(urlConnection);
            JSONObject userJson = XwsUtils.parseJsonObject(body);
            if (displayname != null) {
                // For another user, the server's username is stored as displayName. getString
                // throws when username is absent, which ends in an Internal ApiException.
                userJson.put("displayName", userJson.getString("username"));
                userJson.remove("username");
            }
            XwsClient.instance.saveUserData(userJson);
        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

    }

    HttpURLConnection openJsonConnection(String url, String method, String json) throws Exception {
        return openConnection(url, method, json, "application/json");
    }

    /**
     * Configures the connection with a 60000 ms connect timeout and a 300000 ms read timeout, and
     * sends authHeader on every request. Calling getResponseCode inside this method makes the
     * request go out before it returns, so callers can inspect the status at once.
     */
    HttpURLConnection openConnection(String url, String method, String json, String contentType) throws Exception {
        HttpURLConnection urlConnection;

        i_2.INSTANCE.b(TAG, "getURLConnection: " + url + " | " + method);
        i_2.INSTANCE.b(TAG, "getURLConnection body length: " + (json == null ? 0 : json.length()));
        URL info = new URL(url);
        urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(info.openConnection());
        urlConnection.setRequestMethod(method);
        urlConnection.setUseCaches(false);
        urlConnection.setConnectTimeout(60 * 1000);
        urlConnection.setReadTimeout(5 * 60 * 1000);
        urlConnection.setDoInput(true);

        urlConnection.setRequestProperty("Authorization", authHeader);

        try {
            // A null body means no output stream and no Content-Type, which is how the GET, DELETE
            // and body-less PUT calls are sent.
            if (json != null) {
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("Content-Type", contentType);

                // fixed-length body where supported, chunked otherwise
                byte[] body = json.getBytes(StandardCharsets.UTF_8);
                if (ao.c()) {
                   // The declared length is the UTF-8 byte count, which write below sends.
                   urlConnection.setFixedLengthStreamingMode(body.length);
                } else {
                   // Chunk length 0 lets HttpURLConnection choose its default chunk size.
                   urlConnection.setChunkedStreamingMode(0);
                }

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                try {
                    wr.write(body);
                    wr.flush();
                } finally {
                    wr.close();
                }
            }
            i_2.INSTANCE.b(TAG, "getResponseCode: " + urlConnection.getResponseCode());
        } catch (Exception e) {
            urlConnection.disconnect();
            throw e;
        }
        return urlConnection;
    }

    /**
     * Reads the success stream through AppHelper.readStream. getInputStream throws for error
     * statuses, so error bodies are read only in the explicit 400 and 500 branches above.
     */
    String readResponseBody(final HttpURLConnection urlConnection) throws Exception {
        String body = AppHelper.readStream(urlConnection.getInputStream());
        i_2.INSTANCE.b(TAG, "getURLResponseBody length: " + (body == null ? 0 : body.length()));
        return body;
    }

    private String identitiesUrl() {
        return baseUrl + "identities";
    }

    /**
     * Embeds the stored identity id, giving for example identities/42.
     */
    private String identityUrl() {
        return identitiesUrl() + "/" + XwsDatabase.instance.getIdentityId();
    }

    private String authenticateUrl() {
        return baseUrl + "authenticate";
    }

    private String sessionUrl() {
        return baseUrl + "session";
    }

    private String usersUrl() {
        return baseUrl + "users";
    }

    /**
     * Without a logged-in account this is the bare users collection, which is also the endpoint
     * createAccount POSTs to.
     */
    private String currentUserUrl() {
        String url = usersUrl();
        if (XwsDatabase.instance.isLoggedIn()) {
            url += "/" + XwsDatabase.instance.getUserId();
        }
        return url;
    }

    private String userUrl(String other) {
        String url = usersUrl();
        if (XwsDatabase.instance.isLoggedIn()) {
            url += "/" + other;
        }
        return url;
    }

    /**
     * null selects the collection, giving docs; a document adds its id, giving docs/7, or
     * docs/null when the id is unset.
     */
    private String docsUrl(SharedDocument doc) {
        String url = baseUrl + "docs";
        if (doc != null) {
            url += "/" + doc.getId();
        }
        return url;
    }

    private String collaboratorsUrl(SharedDocument doc) {
        return docsUrl(doc) + "/collaborator";
    }

    /**
     * Builds docs/{documentId}/collaborator/{userId} from the user alone, for example
     * docs/7/collaborator/3.
     */
    private String userCollaboratorUrl(SharedUser user) {
        String url = docsUrl(null);
        url += "/" + user.getDocumentId();
        url += "/collaborator/" + user.getId();
        return url;
    }

    private String emailUrl(SharedDocument doc) {
        return docsUrl(doc) + "/email";
    }

    /**
     * Single entry point that request methods call before talking to the server; it delegates to
     * the synchronized ensureLinked.
     */
    private void ensureAuthenticated()
            throws ApiException {
        ensureLinked();
    }

    /**
     * Uri.Builder percent-encodes each key and value. HashMap order decides the parameter order
     * when there is more than one entry.
     */
    private static String appendQuery(String url, HashMap<String, String> extraParams) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : extraParams.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.toString();
    }

    /**
     * Chooses Basic credentials when the ao.e check holds for the provider or the account is not
     * upgraded. It chooses a Bearer session token for the two token-based providers, and Basic for
     * any other provider. For user id "u1" and password "p", the header is "Basic dTE6cA==", with
     * NO_WRAP keeping out a trailing newline.
     */
    private void updateAuthHeader() {
        String provider = XwsDatabase.instance.getProvider();
        if (ao.e(provider) || !XwsDatabase.instance.isUpgraded()) {
            authHeader = "Basic " + Base64.encodeToString((XwsDatabase.instance.getUserId() + ":" + XwsDatabase.instance.getPassword()).getBytes(), Base64.NO_WRAP);
        } else if (provider.equals("xodo") || provider.equals("google")) {
            authHeader = "Bearer " + XwsDatabase.instance.getSessionToken();
        } else {
            authHeader = "Basic " + Base64.encodeToString((XwsDatabase.instance.getUserId() + ":" + XwsDatabase.instance.getPassword()).getBytes(), Base64.NO_WRAP);
        }
        // Only the scheme word, such as "Bearer", is passed to i_2, not the credential after it.
        i_2.INSTANCE.b(TAG, "AuthHeader scheme: " + authHeader.split(" ", 2)[0]);
    }

}
