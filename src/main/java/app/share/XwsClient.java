package app.share;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;

import com.soldebex.demo.utils.i_2;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.utils.ao;

import util.AppAnalytics;
import util.AppHelper;
import util.AppPrefs;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The entry point into the XWS cloud services.
 */
public class XwsClient implements ShareManager.ShareManagerListener {
    private static final String TAG = "xws.a";

    /**
     * The XwsListener interface provides callbacks for asynchronous events originating
     * from the cloud services.
     */
    public interface XwsListener {
        /**
         * Represents different categories of operations.
         */
        enum Operation {
            Link,           //< Linking an account with the cloud services
            Authenticate,   //< User authentication
            AccountUpdate,  //< User account management
            DocumentRetrieval,      //< Document listing
            CollaboratorRetrieval,  //< Collaborator listing
            CollaboratorUpdate,     //< Changes to document collaborator
            DocumentUpdate, //< Changes to an existing document
            Share           //< Uploading a new document
        }

        /**
         * Called when a publish request for a PDFDoc has been received, but not started
         *
         * @param request holds reference to document ID and current state for that request
         */
        void onPublishQueued(ShareRequest request);

        /**
         * Called when a document upload has started.
         *
         * @param request holds reference to document ID and current state for that request
         */
        void onShareStarted(ShareRequest request);

        /**
         * Called when a new document has been uploaded successfully.
         *
         * @param request holds reference to document ID and current state for that request
         */
        void onShareCompleted(ShareRequest request);

        /**
         * Called when a new document cannot be uploaded.
         *
         * @param request holds reference to document ID and current state for that request
         */
        void onShareFailed(ShareRequest request);

        /**
         * Called when an unexpected error has occurred.
         *
         * @param operation describes the operation that resulted in the error.
         * @param error     describes the error information
         */
        void onError(Operation operation, ShareError error);

    }

    /**
     * Returns false if a JSON string is invalid, otherwise true.
     *
     * @param jsonString a JSON string to check
     */
    public static boolean isValid(String jsonString) {
        return XwsUtils.isValidJsonString(jsonString);
    }

    // Synchronized: listeners, localDocuments
    private Set<XwsListener> listeners = new HashSet<>();
    /**
     * Holds both documents not yet shared and the copies loaded from the server. Reads and writes
     * are guarded by this client's lock.
     */
    private List<SharedDocument> localDocuments = new ArrayList<>();
    private boolean initialized = false;
    Handler handler;
    private ShareManager documentQueue;
    private File storageDir;

    /**
     * Adds a cloud services listener
     *
     * @param listener the listener to notify with asynchronous events.
     */
    public synchronized void addListener(XwsListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a cloud services listener
     *
     * @param listener the listener to remove.
     */
    public synchronized void removeListener(XwsListener listener) {
        listeners.remove(listener);
    }

    /**
     * Synchronizes with the cloud services and signs in.
     */
    public synchronized void initialize() {
        try {
            if (initialized == false) {
                // The Handler binds to the Looper of the thread that calls initialize. All
                // listener callbacks are then posted to that thread.
                handler = new Handler();
                documentQueue = new ShareManager();
                // The queue is started before backups are resumed, because resumeShareTasks
                // enqueues into it.
                documentQueue.start(this);

                // The flag is set before the network refresh. Repeated calls do nothing even if
                // the refresh later fails.
                initialized = true;

                if (app.share.XwsDatabase.instance.isLoggedIn()) {
                    // The auth refresh runs on its own thread so initialize does not block on the
                    // network. Failures reach listeners only as Link errors.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ServerClient.instance.refreshAuth();
                            } catch (ApiException ex) {
                                instance.notifyError(XwsListener.Operation.Link, ex.error);
                            } catch (Exception ex) {
                                instance.notifyError(XwsListener.Operation.Link, new ShareError(ShareError.ErrorType.Internal));
                            }
                        }
                    }).start();
                }

                // Share requests saved by an earlier session are put back into the queue here.
                resumeShareTasks();
            }
        } catch (Exception ex) {
            instance.notifyError(XwsListener.Operation.Link, new ShareError(ShareError.ErrorType.Internal));
        }
    }


    /**
     * Creates a new collaborative document given a PDF file.
     * <p>
     * Returns a new collaborative document for further interaction.
     *
     * @param path `String` path to a file on the user's device
     */
    public SharedDocument createDocument(String path) throws JSONException {
        if (path == null) {
            // A null path is rejected before anything is queued.
            throw new IllegalArgumentException();
        }

        SharedDocument doc = new SharedDocument(path);

        documentQueue.enqueue(doc);
        return doc;
    }

    /**
     * Creates a new collaborative document given a PDF file.
     * <p>
     * Returns a new collaborative document for further interaction.
     *
     * @param path `String` path to a file on the user's device
     * @param name the name to display for this document
     */
    public SharedDocument createNamedDocument(String path, String name) throws JSONException {
        if (path == null) {
            // Only the path is checked here. A name value goes to SharedDocument unchanged.
            throw new IllegalArgumentException();
        }

        SharedDocument doc = new SharedDocument(path, name);
        documentQueue.enqueue(doc);
        return doc;
    }

    /**
     * Get collaborative documents the user has access to
     *
     * @return documents array of collaborative documents
     * @throws ApiException exp
     */
    public List<SharedDocument> getDocuments() throws ApiException {
        try {
            // Failures that are not ApiException are wrapped as an Internal ApiException. Both
            // kinds are reported before being rethrown.
            return listDocuments();
        } catch (ApiException e) {
            XwsUtils.reportError(XwsListener.Operation.DocumentRetrieval, e.error);
            throw e;
        } catch (Exception e) {
            ApiException ex = new ApiException(ShareError.ErrorType.Internal, e);
            XwsUtils.reportError(XwsListener.Operation.DocumentRetrieval, ex.error);
            throw ex;
        }
    }

    /**
     * Find a collaborative document, if one exists
     *
     * @param docId a unique document ID string
     * @return NULL if no document exists, otherwise <code>SharedDocument</code>
     */
    public SharedDocument findDocument(String docId) {
        try {
            // Any failure while listing is logged, and the method returns null, the same result as
            // when no document matches.
            for (SharedDocument doc : getDocuments()) {
                if (docId.equals(doc.getId())) {
                    return doc;
                }
            }
        } catch (Exception e) {
            i_2.INSTANCE.a("XWSClient", e.getMessage());
        }
        return null;
    }

    /**
     * Update the personal identity associated with an XWS server account
     * <p>
     * If a username or email is not provided, the existing value is kept.
     *
     * @param username a username string
     * @param email    an email string
     */
    public void updateAccount(String username, String email) {
        // The update runs in the background. Callers learn about errors only through listener
        // onError callbacks with AccountUpdate.
        new AsyncTask<String, String, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                if (params.length < 2)
                    return null;

                String username = params[0];
                String email = params[1];
                try {
                    updateAccountInfo(username, email);
                } catch (ApiException e) {
                    notifyError(XwsListener.Operation.AccountUpdate, e.error);
                } catch (Exception exp) {
                    notifyError(XwsListener.Operation.AccountUpdate, new ShareError(ShareError.ErrorType.Internal));
                }
                return null;
            }
        }.execute(username, email);
    }

    /**
     * success is false with a null error when input was rejected before any server call.
     */
    public static class AuthResult {
        // Returns true if the authentication succeeded
        public boolean success;
        // Returns error information if the method returns failure
        public ShareError error;

        public AuthResult(boolean success, ShareError error) {
            this.success = success;
            this.error = error;
        }
    }

    public AuthResult verifyCredentials(String email, String password) {
        // If ao.e holds for either argument, the method fails with no error and stores nothing.
        if (ao.e(email) || ao.e(password)) {
            return new AuthResult(false, null);
        }
        // The email is saved locally before authenticating, so it stays stored even when
        // authentication fails.
        app.share.XwsDatabase.instance.saveXodoAccount(email);
        try {
            return app.share.ServerClient.instance.authenticateXodo(password);
        } catch (ApiException e) {
            notifyError(XwsListener.Operation.AccountUpdate, e.error);
        } catch (Exception exp) {
            notifyError(XwsListener.Operation.AccountUpdate, new ShareError(ShareError.ErrorType.Internal));
        }
        return new AuthResult(false, null);
    }

    /**
     * When creating a new account with Xodo credentials, provide a non-null email and password.
     *
     * @param email    a valid email to set on the new account
     * @param password a password to set on the new account
     * @return <code>AuthResult</code>
     */
    public AuthResult signUp(String email, String password) {
        if (ao.e(email) || ao.e(password)) {
            return new AuthResult(false, null);
        }
        app.share.XwsDatabase.instance.saveXodoAccount(email);
        try {
            JSONObject account = app.share.XwsDatabase.instance.getXodoAccount();

            account.put("email", email);
            account.put("password", password);

            // The analytics event is logged before the server call, so it is recorded even if the
            // request fails.
            AppAnalytics.getInstance().logCategorizedEvent(1001, "User identity create with Xodo", 10005);

            // When signed in, the Xodo identity is added to the current account. Otherwise a new
            // account is created.
            if (app.share.XwsDatabase.instance.isLoggedIn()) {
                return app.share.ServerClient.instance.createIdentity(account);
            } else {
                return app.share.ServerClient.instance.createAccount(account);
            }
        } catch (ApiException e) {
            notifyError(XwsListener.Operation.AccountUpdate, e.error);
        } catch (Exception exp) {
            notifyError(XwsListener.Operation.AccountUpdate, new ShareError(ShareError.ErrorType.Internal));
        }

        return new AuthResult(false, null);
    }

    public AuthResult signInWithGoogle(String email, String fullName, String token) {
        if (ao.e(token)) {
            return new AuthResult(false, null);
        }
        // email and name are only saved locally, they are not sent with the token
        app.share.XwsDatabase.instance.saveGoogleAccount(fullName, email);
        try {
            AuthResult res = app.share.ServerClient.instance.authenticateGoogle(token);
            // A null result falls through to a plain failure. An unsuccessful result retries as a
            // sign-up with the same token.
            if (res != null) {
                if (!res.success) {
                    return signUpWithGoogle(token);
                } else {
                    return res;
                }
            }
        } catch (ApiException e) {
            notifyError(XwsListener.Operation.AccountUpdate, e.error);
        } catch (Exception exp) {
            notifyError(XwsListener.Operation.AccountUpdate, new ShareError(ShareError.ErrorType.Internal));
        }
        return new AuthResult(false, null);
    }

    public AuthResult signUpWithGoogle(String token) {
        try {
            if (ao.e(token)) {
                throw new IllegalArgumentException("token cannot be null or empty");
            }

            // The stored Google email and name come from signInWithGoogle. Only the token is added
            // here.
            JSONObject account = app.share.XwsDatabase.instance.getGoogleAccount();
            account.put("access_token", token);

            AppAnalytics.getInstance().logCategorizedEvent(1001, "User identity create with Google", 10005);

            if (app.share.XwsDatabase.instance.isLoggedIn()) {
                return app.share.ServerClient.instance.createIdentity(account);
            } else {
                return app.share.ServerClient.instance.createAccount(account);
            }
        } catch (ApiException e) {
            notifyError(XwsListener.Operation.AccountUpdate, e.error);
        } catch (Exception exp) {
            notifyError(XwsListener.Operation.AccountUpdate, new ShareError(ShareError.ErrorType.Internal));
        }

        return new AuthResult(false, null);
    }

    /**
     * Checks if a user's account is connected to Google
     *
     * @return true if a user's account is connected to Google, false otherwise
     */
    public boolean isGoogleLinked() throws ApiException {
        // A provider that fails the ao.e check returns false without contacting the server.
        if(!ao.e(app.share.XwsDatabase.instance.getProvider())) {
            if (app.share.XwsDatabase.instance.getProvider().equals("google")) {
                return true;
            }

            // For providers other than google, the result depends on the server identity query and
            // then on updateIdentity.
            if (app.share.ServerClient.instance.queryXodoIdentity()) {
                return app.share.ServerClient.instance.updateIdentity(true);
            }
        }

        return false;
    }

    /**
     * Returns the online account status
     *
     * @return returns true if user is signed in and not in guest mode
     */
    public boolean isOnlineAccount() {
        return isSignedIn() && !isGuest();
    }

    /**
     * Returns the <code>user</code> status associated with current action.
     *
     * @return returns true when user is signed in and the session has not expired
     */
    public boolean isUnverified() {
        return isSignedIn() && !app.share.XwsDatabase.instance.isSessionExpired();
    }

    /**
     * Returns the <code>user</code> status associated with current action.
     *
     * @return returns true when user is signed in
     */
    public boolean isSignedIn() {
        return app.share.XwsDatabase.instance.isLoggedIn();
    }

    /**
     * Returns true if the user is in guest mode.
     *
     * @return returns true if user is in guest mode
     */
    public boolean isGuest() {
        return !app.share.XwsDatabase.instance.isUpgraded();
    }

    /**
     * Returns true if the user is signed in with either a verified email or through their Google account.
     */
    public boolean hasVerifiedAccount() {
        if (!ao.e(app.share.XwsDatabase.instance.getProvider()) && app.share.XwsDatabase.instance.getProvider().equals("google")) {
            return true;
        }
        if (app.share.XwsDatabase.instance.isVerified()) {
            return true;
        }
        return false;
    }

    /**
     * Return true if verification process is completed successfully.
     */
    public boolean isAccountReady() {
        try {
            // Checks that need no network run first. The server is queried only if neither of them
            // succeeds.
            if (!ao.e(app.share.XwsDatabase.instance.getProvider()) && app.share.XwsDatabase.instance.getProvider().equals("google")) {
                return true;
            }
            if (app.share.XwsDatabase.instance.isVerified()) {
                return true;
            }
            if (app.share.ServerClient.instance.queryXodoIdentity()) {
                // After the query, the answer is re-read from the stored verified flag, not taken
                // from the query result.
                return app.share.XwsDatabase.instance.isVerified();
            }
        } catch (ApiException e) {
        }

        return false;
    }

    /**
     * Ends the current session and clear-all relevant session data.
     */
    public void signOut() {
        app.share.XwsDatabase.instance.clearSession();
        // Emptying the cache means the next listing holds only what is loaded for the new session.
        synchronized (this) {
            localDocuments.clear();
        }
    }

    /**
     * Returns the email for the authenticated user, or an empty string.
     *
     * @return a user email
     */
    public String getEmail() {
        String email = app.share.XwsDatabase.instance.getEmail();
        return email != null ? email : "";
    }

    /**
     * Returns the provider for the authenticated user, or an empty string.
     *
     * @return a provider
     */
    public String getProvider() {
        String provider = app.share.XwsDatabase.instance.getProvider();
        return provider != null ? provider : "";
    }

    /**
     * Returns whether the authenticated user is a registered Xodo user
     *
     * @return true if the authenticated user is a Xodo user, false otherwise
     */
    public boolean isXodoProvider() {
        String provider = getProvider();
        return !ao.e(provider) && provider.equals("xodo");
    }

    /**
     * Returns the username for the authenticated user, or an empty string.
     *
     * @return a user name
     */
    public String getUsername() {
        String username = app.share.XwsDatabase.instance.getUsername();
        return username != null ? username : "";
    }

    /**
     * Contains the version information reported by the server.
     */
    public static class VersionInfo {
        /**
         * Compared against the server's "current" version.
         */
        public boolean updateAvailable;
        /**
         * Compared against the server's "minimum" version.
         */
        public boolean required;
        /**
         * A link to more details about the update.
         */
        public String detailsUrl;
    }

    private VersionInfo versionInfo = null;
    private String appVersion;

    public VersionInfo fetchVersionInfo() {
        try {
            String userId = appVersion;
            // The network query runs outside the lock. Only the finished object is published under
            // it, so readers never see a half-filled VersionInfo.
            JSONObject serverVersion = app.share.ServerClient.instance.queryServerVersion();
            VersionInfo newVersionInfo = new VersionInfo();
            String minimumVersionString = serverVersion.getString("minimum");
            String currentVersionString = serverVersion.getString("current");
            newVersionInfo.detailsUrl = serverVersion.getString("details_url");
            newVersionInfo.updateAvailable = XwsUtils.isOlderVersion(userId, currentVersionString);
            newVersionInfo.required = XwsUtils.isOlderVersion(userId, minimumVersionString);
            synchronized (this) {
                versionInfo = newVersionInfo;
            }
        } catch (Exception e) {
            i_2.INSTANCE.a("XWSClient", e.getMessage());
        }

        // On failure this returns the previously fetched value, which is null if no fetch has ever
        // succeeded.
        return versionInfo;
    }

    /**
     * Returns true if the last fetched version info reports an available update
     */
    synchronized public boolean isUpdateAvailable() {
        if (versionInfo != null) {
            return versionInfo.updateAvailable;
        }
        return false;
    }

    /**
     * Returns true if the last fetched version info reports a required update
     */
    synchronized public boolean isUpdateRequired() {
        if (versionInfo != null) {
            return versionInfo.required;
        }
        return false;
    }

    static XwsClient instance;

    /**
     * The Context is used only by the first call. Later calls return the existing client
     * unchanged.
     */
    public static synchronized XwsClient getInstance(Context ctx) {
        if (instance == null) {
            instance = new XwsClient(ctx);
        }
        return instance;
    }

    void dispatchShareTask(ShareRequest request) {
        // A document that already has an error is reported as failed and never added to
        // localDocuments. The state checks below still run for it.
        if (request.getDocument().getError() != null) {
            // error has occurred, notify appropriate listeners
            notifyShareFailed(request);
        } else {
            synchronized (this) {
                localDocuments.add(request.getDocument());
            }
        }

        // The state branches are exclusive. A document that is neither shared, loaded, pending,
        // waiting nor sharing causes no notification.
        if (request.getDocument().isShared() || request.getDocument().isLoaded()) {
            request.getDocument().sync(request);
        } else if (documentQueue.isPending(request.getDocument()) || request.getDocument().isWaiting()) {
            notifyPublishQueued(request);
        } else if (request.getDocument().isSharing()) {
            notifyShareStarted(request);
        }
    }

    void cancelDocument(SharedDocument document) {
        documentQueue.cancelShare(document);
    }

    void deleteDocument(SharedDocument doc) throws ApiException {
        // The remote delete runs first. If it throws, the local entry is kept.
        app.share.ServerClient.instance.deleteDocument(doc);
        synchronized (this) {
            localDocuments.remove(doc);
        }
    }

    public static String getDocumentKey(PDFDoc doc) {
        return XwsUtils.saveTempCopy(doc);
    }

    private List<SharedDocument> listDocuments() throws ApiException {
        List<SharedDocument> results = new ArrayList<>();
        boolean isLoggedIn;
        synchronized (this) {
            isLoggedIn = app.share.XwsDatabase.instance.isLoggedIn();
        }
        if (isLoggedIn) {
            try {
                // Network errors are tolerated, and the cached list is returned instead. Any other
                // API error propagates to the caller.
                syncOnlineDocuments();
            } catch (ApiException e) {
                if (ShareError.ErrorType.Network != e.error.type) {
                    throw e;
                }
            }
        }

        synchronized (this) {
            // The list is copied so callers can iterate without holding the lock.
            for (SharedDocument doc : localDocuments) {
                results.add(doc);
            }
        }

        return results;
    }

    private void syncOnlineDocuments() throws ApiException {

        synchronized (this) {
            JSONArray docs = AppHelper.sortJsonArray(app.share.ServerClient.instance.getAccountDocuments(), new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    JSONObject left = (JSONObject) lhs;
                    JSONObject right = (JSONObject) rhs;

                    String leftDate = left.optString("created_at", "");
                    String rightDate = right.optString("created_at", "");

                    // If either date is empty, plain string order is used, which places an empty
                    // date before a non-empty one.
                    if (ao.e(leftDate) || ao.e(rightDate)) {
                        return leftDate.compareTo(rightDate);
                    }

                    // compare as epoch timestamps, newest first
                    try {
                        // Values are read as epoch milliseconds and compared in reverse, so the
                        // newest comes first. For example, 300, 100, 200 sorts to 300, 200, 100.
                        Long left_date = Long.parseLong(leftDate);
                        Timestamp leftStamp = new Timestamp(left_date);

                        Long right_date = Long.parseLong(rightDate);
                        Timestamp rightStamp = new Timestamp(right_date);

                        return rightStamp.compareTo(leftStamp);
                    } catch (Exception ex) {
                        // failed to compare timestamps, so compare using string comparison
                        return leftDate.compareTo(rightDate);
                    }
                }
            });

            synchronized (this) {
                // Only shared entries are dropped before the reload. Local documents not yet
                // shared stay in the list.
                Iterator<SharedDocument> docIt = localDocuments.iterator();
                while (docIt.hasNext()) {
                    if (docIt.next().isShared()) {
                        // shared documents are reloaded from the server below
                        docIt.remove();
                    }
                }
                i_2.INSTANCE.a("xws", "Loaded " + Integer.toString(docs.length()) + " online documents");
                // The sorted array is appended in order, newest first. For example, sorted
                // 300, 200, 100 is appended as 300, 200, 100.
                for (int i = 0; i < docs.length(); ++i) {
                    try {
                        JSONObject doc = docs.getJSONObject(i);
                        SharedDocument result = new SharedDocument(doc);
                        if (!(SharedDocument.ShareState.PENDING == result.getState())) {
                            // pending documents are skipped
                            localDocuments.add(result);
                        }
                    } catch (JSONException e) {
                        // A malformed entry is skipped, and the remaining documents still load.
                        i_2.INSTANCE.e("xws", "Error loading document from server");
                    }
                }
            }
        }
    }

    private void resumeShareTasks() {
        JSONArray tasks = app.share.XwsDatabase.instance.getBackupShares();
        for (int i = 0; i < tasks.length(); i++) {
            try {
                // Each backup is stored as a JSON string inside the array. A bad entry is reported
                // and the rest still resume.
                JSONObject backup = new JSONObject(tasks.getString(i));
                ShareRequest request = new ShareRequest(backup);
                SharedDocument doc = request.getDocument();
                // The id is removed before enqueueing, so the resumed document is queued as a new
                // share.
                doc.removeId();
                documentQueue.enqueue(doc);
                // The backup request is attached after enqueueing. Queue callbacks use it to
                // notify listeners.
                request.getDocument().setBackup(request);
            } catch (Exception e) {
                XwsUtils.reportException(e, "resumeLocalShareTasks");
            }
        }
    }

    public void notifyPublishQueued(final ShareRequest request) {
        // The backup is saved before listeners run, so a queued share can be resumed after a
        // restart.
        request.saveBackup();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Set<XwsListener> snapshot;
                synchronized (XwsClient.this) {
                    i_2.INSTANCE.a("xws", "onPublishQueued");
                    // Listeners are called on a copy, so a listener may add or remove listeners
                    // during the callback.
                    snapshot = new HashSet<>(listeners);
                }
                for (XwsListener listener : snapshot) {
                    listener.onPublishQueued(request);
                }
            }
        });
    }

    public void notifyShareStarted(final ShareRequest request) {
        // The backup is refreshed when the upload starts, for the same resume path.
        request.saveBackup();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Set<XwsListener> snapshot;
                synchronized (XwsClient.this) {
                    i_2.INSTANCE.a("xws", "onShareStarted");
                    snapshot = new HashSet<>(listeners);
                }
                for (XwsListener listener : snapshot) {
                    listener.onShareStarted(request);
                }
            }
        });
    }

    public void notifyShareCompleted(final ShareRequest request) {
        // A completed share no longer needs resuming, so its backup is deleted.
        request.deleteBackup();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Set<XwsListener> snapshot;
                synchronized (XwsClient.this) {
                    i_2.INSTANCE.a("xws", "onShareCompleted");
                    snapshot = new HashSet<>(listeners);
                }
                for (XwsListener listener : snapshot) {
                    listener.onShareCompleted(request);
                }
            }
        });
    }

    public void notifyShareFailed(final ShareRequest request) {
        // The backup is deleted and the error reported right away. Listener delivery waits for the
        // handler thread.
        request.deleteBackup();
        XwsUtils.reportError(XwsListener.Operation.Share, request.getDocument().getError());

        handler.post(new Runnable() {
            @Override
            public void run() {
                Set<XwsListener> snapshot;
                synchronized (XwsClient.this) {
                    i_2.INSTANCE.a("xws", "onShareFailed");
                    snapshot = new HashSet<>(listeners);
                    // The failed document is removed from the cache before listeners are told.
                    localDocuments.remove(request.getDocument());
                }
                for (XwsListener listener : snapshot) {
                    listener.onShareFailed(request);
                }
            }
        });
    }

    public void notifyError(final XwsListener.Operation operation, final ShareError error) {
        XwsUtils.reportError(operation, error);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Set<XwsListener> snapshot;
                synchronized (XwsClient.this) {
                    snapshot = new HashSet<>(listeners);
                }
                for (XwsListener listener : snapshot) {
                    listener.onError(operation, error);
                }
            }
        });
    }

    private XwsClient(Context ctx) {
        //Sets the storage dir
        initStorageDir(ctx);

        // Each construction replaces the static database and server client. The storage directory
        // is chosen before them.
        app.share.XwsDatabase.instance = new app.share.XwsDatabase(ctx);
        app.share.ServerClient.instance = new app.share.ServerClient(AppPrefs.getCollaborationUrl(ctx));
        appVersion = AppPrefs.getVersionName(ctx);
    }

    void saveUserData(JSONObject user) {
        app.share.XwsDatabase.instance.saveProfile(user);
    }

    SharedUser buildOwner() {
        JSONObject user = new JSONObject();
        SharedUser owner = null;
        try {
            // A JSON failure returns null, so callers must handle a missing owner.
            JSONObject account = app.share.XwsDatabase.instance.getAccount();
            if (account.has("username")) {
                // The account username is copied under the key author.
                user.put("author", account.getString("username"));
            }
            XwsUtils.copyIfAbsent(user, account, "email");
            XwsUtils.copyIfAbsent(user, account, "first_name");
            XwsUtils.copyIfAbsent(user, account, "last_name");
            owner = new SharedUser(user);
            owner.setPermission(SharedUser.Permission.OWNER);
        } catch (JSONException ex) {
            i_2.INSTANCE.e("xws", "getOwner " + ex.getMessage());
        }
        return owner;
    }

    @Override
    public void onShared(SharedDocument doc) {
        // The document is put into its sharing state before listeners are notified.
        doc.startSharing();
        if (doc.getBackup() != null) {
            notifyShareStarted(doc.getBackup());
        }
    }

    @Override
    public void onFailed(SharedDocument doc) {
        ShareRequest request = doc.getBackup();
        if (request != null) {
            doc.sync(request);
        }
    }

    @Override
    public void onFinished(SharedDocument doc) {
        // The document is marked failed before notifying. clearBackup must come after
        // notifyShareFailed, which still reads the backup.
        doc.markFailed();
        if (doc.getBackup() != null) {
            notifyShareFailed(doc.getBackup());
        }
        doc.clearBackup();
    }

    private void initStorageDir(Context ctx){
        if(isExternalStorageMounted()){
            // External app storage is used only when mounted. Otherwise internal app storage is
            // used.
            storageDir = ctx.getExternalFilesDir(null);
        }else {
            storageDir = ctx.getFilesDir();
        }
    }

    private void updateAccountInfo(String username, String email) throws ApiException {
        try {
            // A null username keeps the existing value, but an empty string is rejected and
            // reported as an Internal error.
            if (username != null && username.isEmpty()) {
                throw new IllegalArgumentException("username cannot be empty");
            }

            boolean send = false;
            JSONObject account = app.share.XwsDatabase.instance.getAccount();

            if (!ao.e(username) && !XwsUtils.isSameString(username, getUsername())) {
                send = true;
                account.put("username", username);
            }

            if (!ao.e(email) && !XwsUtils.isSameStringCase(email, getEmail(), true)) {
                send = true;
                account.put("email", email);
            }

            // When nothing changed, no analytics event is logged and nothing is saved or sent.
            if (send) {
                AppAnalytics.getInstance().logCategorizedEvent(1001, "User identity updated", 10005);

                // When signed out, changes are only saved to the local profile.
                if (app.share.XwsDatabase.instance.isLoggedIn()) {
                    app.share.ServerClient.instance.updateAccount(account);
                } else {
                    app.share.XwsDatabase.instance.saveProfile(account);
                }
            }
        } catch (JSONException e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        }
    }

    File getStorageDir(){return this.storageDir;}

    public static boolean isExternalStorageMounted() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts. Any other state reports external storage as unavailable.
        if( Environment.MEDIA_MOUNTED.equals( state ) ) {
            mExternalStorageAvailable = true;
        }
        return mExternalStorageAvailable;
    }
}
