/*
 * Holds one shared document's server record as a JSON object, with its share state, progress,
 * collaborator set and pending share request, guarded by the instance monitor. Sharing runs
 * through sync: when no collaborator set exists yet it creates the share with the current user as
 * owner and then applies the request's recipient changes; otherwise it only applies those changes.
 * Each outcome moves the state and posts a listener callback through the client's handler.
 * Progress blends a processing percentage with uploaded byte counts into one percent. Documents
 * compare equal by source fingerprint, which a new local document gets as a random UUID.
 */
package app.share;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A document shared via XWS
 */
public class SharedDocument {
    private static final String TAG = "xws.e";

    /**
     * Progress of a document share
     */
    public class ShareProgress {
        /**
         * done is the percent reported through setProgress; completed and total are byte counts
         * accumulated through addCompleted and addTotal.
         */
        private int done = 0;
        private int completed = 0;
        private int total = 0;

        ShareProgress() {
        }

        /**
         * @return share completion percent
         */
        public int getPercent() {
            synchronized (this) {
                // The done percent counts for 75%, the completed part of the total for 25%
                int pct = (int) Math.floor(0 + (((double) done) * 75) / 100);
                // While total is still 0, no byte share is added, so the percent comes from done
                // alone.
                if (total > 0) {
                    pct += (int) Math.floor(25 * (((double) completed) / total));
                }
                return pct;
            }
        }

        synchronized  boolean setDone(int done) {
            // Reports whether the value changed so setProgress notifies listeners only on a real
            // change.
            boolean updated = done != this.done;
            this.done = done;
            return updated;
        }

        synchronized void addTotal(int total) {
            this.total += total;
        }

        /**
         * Compares the percent before and after, e.g. with total 1000, going from 100 to 120
         * completed bytes moves floor(2.5) = 2 to floor(3.0) = 3 and returns true, while 120 to
         * 130 stays at 3 and returns false.
         */
        synchronized boolean advance(int completed) {
            int last = getPercent();
            this.completed += completed;
            return (last != getPercent());
        }
    }

    /**
     * Document sharing status
     */
    public enum ShareState {
        /**
         * A new document starts PENDING, or SHARED when its record's state is active;
         * startSharing, updateSharing and the mark methods move it to the other values.
         */
        PENDING,
        SHARING,
        SHARED,
        CANCELED,
        FAILED,
        WAITING
    }

    /**
     * Interface describing listener for sharing activity updates
     */
    public interface ShareListener {
        void onSharing(SharedDocument file);
        /**
         * Fired both for progress changes and when the document is marked waiting.
         */
        void onUpdated(SharedDocument file);
        void onShared(SharedDocument file);
        void onFailed(SharedDocument file);
    }

    /**
     * Server record plus the local keys source_fingerprint, backup_document_path, filename and
     * title; replaced by setJson or merged into by mergeJson.
     */
    private JSONObject json;
    private ShareProgress progress;
    private ShareState state;
    private ShareListener listener;
    private boolean loaded;
    /**
     * User records matched by their id field; null until loaded or until the share is created, and
     * sync uses that null to decide whether the share still has to be created.
     */
    private Set<JSONObject> collaborators;
    private ShareError error;
    /**
     * The request currently being processed; set by setBackup and cleared by sync and release.
     */
    private ShareRequest backup;
    /**
     * Serializes server fetches in loadCollaborators without holding the document monitor during
     * the network call.
     */
    private Object lock;

    /**
     * Set the listener for receiving share activity updates
     * @param listener a {@link ShareListener} instance
     */
    public void setListener(ShareListener listener) {
        this.listener = listener;
    }

    /**
     * Create a share request for this document
     * @return a {@link ShareRequest} associated with this document
     */
    public ShareRequest createBackup() {
        // Calling send on the returned request computes its changes and hands it to setBackup,
        // which dispatches it to the client.
        return new ShareRequest(this);
    }

    /**
     * Remove saved backup request for this document
     */
    public void release() {
        // The stored backup is removed under the monitor, and the client is told to cancel the
        // document only afterwards, outside it.
        synchronized (this) {
            if (backup != null) {
                backup.deleteBackup();
            }
            backup = null;
        }
        XwsClient.instance.cancelDocument(this);
    }

    /**
     * Release resources for document on background thread
     */
    public void releaseInBackground() {
        new AsyncTask<SharedDocument, Integer, Void>() {
            @Override
            protected Void doInBackground(SharedDocument... collabs) {
                SharedDocument collab = collabs[0];
                try {
                    collab.release();
                    // The server copy is deleted only after local release succeeds; any failure is
                    // reported as a DocumentUpdate error.
                    XwsClient.instance.deleteDocument(collab);
                } catch (ApiException e) {
                    // Attaching the document lets the error listener tell which document failed.
                    e.error.document = collab;
                    XwsClient.instance.notifyError(XwsClient.XwsListener.Operation.DocumentUpdate, e.error);
                } catch (Exception e2) {
                    ShareError error = new ShareError(ShareError.ErrorType.Internal);
                    error.document = collab;
                    XwsClient.instance.notifyError(XwsClient.XwsListener.Operation.DocumentUpdate, error);
                }
                return null;
            }
        }.execute(this);
    }

    /**
     * Get user records for all collaborators other than the owner
     * @exception ApiException if error occurs
     * @return list containing collaborator records
     */
    public List<SharedUser> fetchCollaborators() throws ApiException {
        try {
            // Passing false reuses the cached collaborator set when one exists; the owner is left
            // out of the result.
            return loadCollaborators(false);
        } catch (ApiException e) {
            XwsUtils.reportError(XwsClient.XwsListener.Operation.CollaboratorRetrieval, e.error);
            throw e;
        } catch (Exception e) {
            ApiException ex = new ApiException(ShareError.ErrorType.Internal, e);
            XwsUtils.reportError(XwsClient.XwsListener.Operation.CollaboratorRetrieval, ex.error);
            throw ex;
        }
    }

    /**
     * Get sharing state of document
     * @return a value from {@link ShareState}
     */
    public synchronized ShareState getState() {
        return state;
    }

    /**
     * Keeps only the fingerprint, filename and title; optString writes an empty string for any
     * missing field.
     */
    synchronized JSONObject toSummaryJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("source_fingerprint", this.json.optString("source_fingerprint"));
            json.put("filename", this.json.optString("filename"));
            json.put("title", this.json.optString("title"));
        } catch (JSONException ignore) {
        }
        return json;
    }

    /**
     * Whether sharing is in progress or done
     * @return true if sharing started
     */
    public synchronized boolean isSharing() {
        // True for SHARING or SHARED; false for every other state.
        return ((ShareState.SHARING == state) || (ShareState.SHARED == state));
    }

    /**
     * Whether sharing is on hold
     * @return true if waiting to share
     */
    public synchronized boolean isWaiting() {
        return ShareState.WAITING == state;
    }

    /**
     * Fetch URL for viewable thumbnail
     * @return URL of thumbnail resource
     */
    public synchronized String getThumbnailUrl() {
        try {
            // The download thumbnail is returned as is; a missing key or non-object value falls
            // through to the caught exception and yields null.
            if (json.has("download_resources")) {
                return this.json.getJSONObject("download_resources").getString("thumb");
            }
            if (json.has("upload_resources")) {
                // An upload thumbnail such as a URL ending in t.png?sig=x is returned without the
                // ?sig=x part.
                String thumbnailUrl = this.json.getJSONObject("upload_resources").getString("thumb");

                // Strip the query string
                int ind = thumbnailUrl.indexOf("?");
                if (ind > -1) {
                    return thumbnailUrl.substring(0, ind);
                }
                return thumbnailUrl;
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Whether the document is shared
     * @return true if shared
     */
    public synchronized boolean isShared() {
        return ShareState.SHARED == state;
    }

    /**
     * Get original basename of file before sharing started
     * @return filename string
     */
    public synchronized String getFilename() {
        return this.json.optString("filename");
    }

    /**
     * Get the title shown for the document
     * @return title string
     */
    public synchronized String getTitle() {
        return this.json.optString("title");
    }

    /**
     * If shared, fetch the owner's collaboration URL
     * @return URL for activity portal
     */
    public String getCollaborationUrl() {
        // Null when the collaborators are not loaded, no record is the owner, or the owner record
        // lacks collaboration_url.
        SharedUser owner = findOwner();

        if (owner != null) {
            try {
                return owner.toJson().getString("collaboration_url");
            } catch (JSONException ignore) {
            }
        }
        return null;
    }

    /**
     * Get URL for shared file
     * @return share URL
     */
    public synchronized String getShareUrl() {
        if (json.has("share_url")) {
            return this.json.optString("share_url");
        }
        return null;
    }

    /**
     * Retrieve progress information such as completion percent
     * @return a {@link ShareProgress} instance
     */
    public ShareProgress getProgress() {
        // Returned without the document monitor; ShareProgress synchronizes its own methods.
        return progress;
    }

    /**
     * Get fingerprint identifying the source document
     * @return fingerprint string
     */
    public synchronized String getSourceFingerprint() {
        return this.json.optString("source_fingerprint");
    }

    /**
     * Find cause of sharing failure, assuming sharing failed
     * @return a {@link ShareError} describing problem
     */
    public synchronized ShareError getError() {
        return error;
    }

    /**
     * Fetch unique identifier for document
     * @return share ID string
     */
    public synchronized String getId() {
        // Null when the record has no id, for example after removeId.
        if (json.has("id")) {
            return this.json.optString("id");
        }
        return null;
    }

    synchronized void removeId() {
        this.json.remove("id");
    }

    /**
     * Builds a SharedUser for each record until one reports itself as owner; null when the set is
     * not loaded or has no owner.
     */
    SharedUser findOwner() {
        synchronized (this) {
            if (collaborators != null) {
                for (JSONObject item: collaborators) {
                    SharedUser user = new SharedUser(item);
                    if (user.isOwner()) {
                        return user;
                    }
                }
            }
        }
        return null;
    }

    synchronized JSONObject toJson() throws ApiException {
        try {
            // The round trip through a string yields a separate object, so callers cannot change
            // the internal record.
            return new JSONObject(json.toString());
        } catch (Exception e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        }
    }

    /**
     * Unlike getThumbnailUrl, these accessors require upload_resources and raise an Internal
     * ApiException when a key is missing.
     */
    synchronized String getXodUrl() throws ApiException {
        try {
            return this.json.getJSONObject("upload_resources").getString("xod");
        } catch (JSONException e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        }
    }

    synchronized String getXfdfUrl() throws ApiException {
        try {
            return this.json.getJSONObject("upload_resources").getString("xfdf");
        } catch (JSONException e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        }
    }

    synchronized String getThumbUrl() throws ApiException {
        try {
            return this.json.getJSONObject("upload_resources").getString("thumb");
        } catch (JSONException e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        }
    }

    /**
     * Null when the key is absent or its value cannot be read as a string.
     */
    String getBackupDocumentPath() {
        if (this.json.has("backup_document_path")) {
            try {
                return this.json.getString("backup_document_path");
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    synchronized void setJson(JSONObject arg) {
        json = arg;
    }

    void sync(ShareRequest backup) {
        // The backup is cleared before the server work starts, so getBackup returns null while the
        // request is being applied.
        clearBackup();

        // A null collaborator set means no share exists on the server yet, so it must be created
        // first.
        if (collaborators == null) {
            initialSync(backup);
        } else {
            applyBackup(backup, false);
        }
    }

    private void initialSync(ShareRequest backup) {
        ApiException failure = null;

        try {
            createShare(backup);
        } catch (ApiException e) {
            failure = e;
        } catch (Exception e) {
            failure = new ApiException(ShareError.ErrorType.Internal, e);
        }

        // On failure the error is stored before the state changes, so a listener reacting to
        // onFailed can read it through getError.
        if (failure != null) {
            setError(failure.error);
            markFailed();
            XwsClient.instance.notifyShareFailed(backup);
        } else {
            markShared();
            // Passing true makes the completion notice fire only for the first share, not for
            // later updates.
            applyBackup(backup, true);
        }
    }

    private void applyBackup(ShareRequest backup, boolean signal) {
        ApiException failure = null;

        try {
            updateCollaborators(backup);
        } catch (ApiException e) {
            failure = e;
        } catch (Exception e) {
            failure = new ApiException(ShareError.ErrorType.Internal, e);
        }

        // A failed recipient update is reported as a CollaboratorUpdate error without changing the
        // state, and sendCollaborators is skipped.
        if (failure != null) {
            failure.error.document = this;
            XwsClient.instance.notifyError(XwsClient.XwsListener.Operation.CollaboratorUpdate, failure.error);
        } else {
            try {
                sendCollaborators(backup);
            } catch (ApiException e) {
                failure = e;
            } catch (Exception e) {
                failure = new ApiException(ShareError.ErrorType.Internal, e);
            }

            // A failure while adding or emailing recipients marks the whole share as failed.
            if (failure != null) {
                setError(failure.error);
                markFailed();
                XwsClient.instance.notifyShareFailed(backup);
            } else if (signal) {
                XwsClient.instance.notifyShareCompleted(backup);
            }
        }
    }

    private void createShare(ShareRequest backup) throws ApiException {
        SharedUser owner = XwsClient.instance.buildOwner();
        // The owner is added on the server before the local set is created, so if this call
        // throws, collaborators stays null and the next sync tries creating the share again.
        ServerClient.instance.addDocumentUser(this, owner);

        synchronized (this) {
            collaborators = new HashSet<>();
            collaborators.add(owner.toJson());
        }
        ServerClient.instance.updateDocument(this);
        // The stored backup is deleted only after the server record is updated.
        backup.deleteBackup();
    }

    private void updateCollaborators(ShareRequest backup) throws ApiException {
        // Each removal is deleted on the server first and then dropped from the local set by its
        // id.
        for (SharedUser recipient : backup.getRemovals()) {
            ServerClient.instance.deleteDocumentUser(this, recipient);

            synchronized (this) {
                XwsUtils.removeMatching(collaborators, recipient.getId(), "id");
            }
        }

        List<SharedUser> additions = backup.getAdditions();
        // A chosen notification frequency is applied by updating the owner record together with
        // the additions.
        if (backup.getAccess() != SharedUser.NotificationFrequency.UNKNOWN) {
            SharedUser chief = findOwner();
            chief.setActivityNotification(backup.getAccess());
            additions.add(chief);
        }

        for (SharedUser recipient : additions) {
            ServerClient.instance.updateDocumentUser(this, recipient);

            synchronized (this) {
                // Any existing record with the same id is replaced, so updating a user does not
                // leave a duplicate.
                XwsUtils.removeMatching(collaborators, recipient.getId(), "id");
                collaborators.add(recipient.toJson());
            }
        }
    }

    private void sendCollaborators(ShareRequest backup) throws ApiException {
        SharedUser owner = findOwner();
        String email = XwsClient.instance.getEmail();

        for (SharedUser collaborator : backup.getCollaborators()) {
            // A recipient whose email matches the signed-in account's email is given the owner's
            // record instead of being added as a new user.
            if ((!XwsUtils.isBlank(email) && !XwsUtils.isBlank(collaborator.getEmail())) &&
                    (XwsUtils.isSameStringCase(collaborator.getEmail(), email, true))) {
                collaborator.setJson(owner.toJson());
                continue;
            }
            ServerClient.instance.addDocumentUser(this, collaborator);

            synchronized (this) {
                collaborators.add(collaborator.toJson());
            }
        }

        // One email is sent for the whole request, and only when it has recipients; its body lists
        // their ids and the message.
        if (!backup.getCollaborators().isEmpty()) {
            JSONObject profile = backup.toJson();
            ServerClient.instance.emailDocument(this, profile);
        }
    }

    void setBackup(ShareRequest backup) {
        synchronized (this) {
            this.backup = backup;
        }
        // The request is stored before dispatch so getBackup already returns it when the client
        // processes it.
        XwsClient.instance.dispatchShareTask(backup);
    }

    void setProgress(int percent) {
        // Listeners are notified only when the done value actually changes.
        if (progress.setDone(percent)) {
            updateSharing();
        }
    }

    void addTotal(int bytes) {
        progress.addTotal(bytes);
    }

    void addCompleted(int bytes) {
        // Listeners are notified only when the added bytes move the whole-number percent.
        if (progress.advance(bytes)) {
            updateSharing();
        }
    }

    void startSharing() {
        synchronized (this) {
            // The state changes under the monitor, while the listener call is posted to the
            // client's handler and runs later on that handler's thread.
            this.state = ShareState.SHARING;
        }

        final SharedDocument doc = this;
        XwsClient.instance.handler.post(new Runnable() {
            @Override
            public void run() {
                ShareListener l;
                synchronized (this) {
                    l = listener;
                }
                if (l != null) {
                    l.onSharing(doc);
                }
            }
        });
    }

    private void updateSharing() {
        synchronized (this) {
            this.state = ShareState.SHARING;
        }

        final SharedDocument doc = this;
        XwsClient.instance.handler.post(new Runnable() {
            @Override
            public void run() {
                ShareListener l;
                synchronized (this) {
                    l = listener;
                }
                if (l != null) {
                    l.onUpdated(doc);
                }
            }
        });
    }

    void markShared() {
        synchronized (this) {
            this.state = ShareState.SHARED;
        }

        final SharedDocument doc = this;
        XwsClient.instance.handler.post(new Runnable() {
            @Override
            public void run() {
                ShareListener l;
                synchronized (this) {
                    l = listener;
                }
                if (l != null) {
                    l.onShared(doc);
                }
            }
        });
    }

    void markFailed() {
        synchronized (this) {
            this.state = ShareState.FAILED;
        }

        final SharedDocument doc = this;
        XwsClient.instance.handler.post(new Runnable() {
            @Override
            public void run() {
                ShareListener l;
                synchronized (this) {
                    l = listener;
                }
                if (l != null) {
                    l.onFailed(doc);
                }
            }
        });
    }
    
    void markWaiting() {
        synchronized (this) {
            // Waiting has no callback of its own and is reported through onUpdated.
            this.state = ShareState.WAITING;
        }

        final SharedDocument doc = this;
        XwsClient.instance.handler.post(new Runnable() {
            @Override
            public void run() {
                ShareListener l;
                synchronized (this) {
                    l = listener;
                }
                if (l != null) {
                    l.onUpdated(doc);
                }
            }
        });
    }

    /**
     * Equality also accepts a fingerprint string or a TaskState, comparing against this document's
     * source fingerprint.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof String) {
            return matchesFingerprint((String) obj);
        } else if (obj instanceof SharedDocument) {
            return matchesShare((SharedDocument) obj);
        } else if (obj instanceof TaskState) {
            return matchesShare(((TaskState) obj).document);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Built from the fingerprint alone, matching equals, which compares only fingerprints.
        int result = 1395;

        result += getSourceFingerprint().hashCode();
        return result;
    }

    private boolean matchesFingerprint(String fingerprint) {
        // An empty fingerprint matches nothing, so documents without one equal only themselves.
        if ((fingerprint == null) || fingerprint.isEmpty()) {
            return false;
        }
        return fingerprint.equals(getSourceFingerprint());
    }

    private boolean matchesShare(SharedDocument share) {
        return matchesFingerprint(share.getSourceFingerprint());
    }

    SharedDocument(String filePath) throws JSONException {
        json = new JSONObject();
        json.putOpt("source_fingerprint", generateFingerprint());
        // The path must be stored before deriveFilename, which reads it back from the record.
        json.putOpt("backup_document_path", filePath);
        json.putOpt("filename", deriveFilename());
        json.putOpt("title", deriveFilename());
        collaborators = null;
        init();
    }

    SharedDocument(String filePath, String filename) throws JSONException {
        json = new JSONObject();
        json.putOpt("source_fingerprint", generateFingerprint());
        json.putOpt("backup_document_path", filePath);
        json.putOpt("filename", filename);
        json.putOpt("title", filename);
        collaborators = null;
        init();
    }

    SharedDocument(JSONObject data) {
        // The given record is kept directly rather than copied.
        json = data;
        collaborators = null;
        init();
    }

    synchronized void mergeJson(JSONObject obj) {
        // Fields of obj are written into the existing record, which keeps its other keys.
        XwsUtils.putAllFields(json, obj);
    }

    synchronized ShareRequest getBackup() {
        return backup;
    }

    synchronized void setError(ShareError error) {
        this.error = error;
    }

    synchronized void clearBackup() {
        backup = null;
    }

    List<SharedUser> loadCollaborators(boolean reload) throws ApiException {
        synchronized (lock) {
            synchronized (SharedDocument.this) {
                // A missing set forces a fetch even when reload is false.
                if (collaborators == null) {
                    reload = true;
                }
            }

            if (reload) {
                // The fetch runs under lock but outside the document monitor, so state readers are
                // not blocked during the network call.
                JSONArray users = ServerClient.instance.getDocumentUsers(this);
                synchronized (this) {
                    collaborators = XwsUtils.jsonArrayToSet(users);
                }
            }
        }

        List<SharedUser> list = new ArrayList<>();
        synchronized (this) {
            for (JSONObject item : collaborators) {
                SharedUser user = new SharedUser(item);

                // The owner is filtered out, so the result lists only other collaborators.
                if (!user.isOwner()) {
                    list.add(user);
                }
            }
        }
        return list;
    }

    boolean isLoaded() {
        return loaded;
    }

    void markLoaded() {
        loaded = true;
    }

    private void init() {
        loaded = false;
        error = null;
        lock = new Object();
        // A record whose state field equals active, ignoring case, starts as SHARED instead.
        state = ShareState.PENDING;

        if (isActive()) {
            state = ShareState.SHARED;
        }
        progress = new ShareProgress();
    }

    private boolean isActive() {
        return (json.has("state") && json.optString("state").equalsIgnoreCase("active"));
    }

    private static String generateFingerprint() {
        return UUID.randomUUID().toString();
    }

    private String deriveFilename() {
        // For a path ending in report.docx this gives report.pdf; a name with no dot or ending in
        // a dot is kept as is.
        String[] components = getBackupDocumentPath().split(File.separator);
        String filename = components[components.length - 1];
        int ind = filename.lastIndexOf(".");

        if ((ind > -1) && (ind < filename.length() - 1)) {
            filename = filename.substring(0, ind + 1) + "pdf";
        }
        return filename;
    }
}
