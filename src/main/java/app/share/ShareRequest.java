package app.share;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pending collaboration task
 */
public class ShareRequest {
    private SharedDocument document;
    /**
     * collaborators are recipients for a new share; additions and removals are changes to an
     * existing one.
     */
    private List<SharedUser> collaborators = new ArrayList<>();
    private String message;
    private List<SharedUser> additions = new ArrayList<>();
    private List<SharedUser> removals = new ArrayList<>();
    private SharedUser.NotificationFrequency access = SharedUser.NotificationFrequency.UNKNOWN;

    /**
     * Add recipients to the contents of the recipient list
     * @param recipients list containing recipients
     * @return current instance with recipient changes appended
     */
    public ShareRequest withCollaborators(List<SharedUser> recipients) {
        // Null lists are ignored, and each builder call returns this for chaining.
        if (recipients != null) {
            collaborators.addAll(recipients);
        }
        return this;
    }

    /**
     * Attach optional message to associated with share
     * @param msg description of share
     * @return current instance with text of message appended
     */
    public ShareRequest withMessage(String msg) {
        message = msg;
        return this;
    }

    /**
     * Set activity notification frequency for the owner
     * @param frequency activity notifications frequency
     * @return current instance with new notification frequency appended
     */
    public ShareRequest withAccess(SharedUser.NotificationFrequency frequency) {
        access = frequency;
        return this;
    }

    /**
     * Add recipients to existing share
     * @param recipients list containing recipients
     * @return current instance with the list of recipients to add appended
     */
    public ShareRequest addRecipients(List<SharedUser> recipients) {
        if (recipients != null) {
            additions.addAll(recipients);
        }
        return this;
    }

    /**
     * Remove recipients from existing share
     * @param recipients list containing recipients
     * @return current instance with the list of recipients to remove appended
     */
    public ShareRequest removeRecipients(List<SharedUser> recipients) {
        if (recipients != null) {
            removals.addAll(recipients);
        }
        return this;
    }

    /**
     * Push instance to XWS using background thread
     */
    public void send() {
        // Changes are computed before the request is attached to its document. Any failure is
        // reported as a failed share.
        new AsyncTask<ShareRequest, Integer, Void>() {
            @Override
            protected Void doInBackground(ShareRequest... reqs) {
                ShareRequest task = reqs[0];
                try {
                    task.computeChanges();
                    task.saveDocument();
                } catch (Exception e) {
                    XwsClient.instance.notifyShareFailed(task);
                }
                return null;
            }
        }.execute(this);
    }

    /**
     * Extract file metadata
     * @return a {@link SharedDocument} instance referenced by collaboration task
     */
    public synchronized SharedDocument getDocument() {
        return document;
    }

    /**
     * Get pending collaboration recipients
     * @return list of recipient records
     */
    public List<SharedUser> getCollaborators() {
        // Returns a new list, but the SharedUser objects are the request's own.
        List<SharedUser> users = new ArrayList<>();
        for (SharedUser user: this.collaborators) {
            users.add(user);
        }
        return users;
    }

    ShareRequest(SharedDocument document) {
        this.document = document;
    }

    /**
     * Reads the keys written by saveBackup. The frequency, additions and removals are not stored,
     * so a restored request has UNKNOWN access and no pending changes.
     */
    ShareRequest(JSONObject json) throws Exception {
        if (json.has("backup_document")) {
            this.document = new SharedDocument(json.getJSONObject("backup_document"));
        }

        if (json.has("backup_message")) {
            this.message = json.getString("backup_message");
        }

        if (json.has("backup_recipients")) {
            JSONArray recipients = json.getJSONArray("backup_recipients");
            for (int ind = 0; ind < recipients.length(); ++ind) {
                collaborators.add(new SharedUser(recipients.getJSONObject(ind)));
            }
        }
    }

    SharedUser.NotificationFrequency getAccess() {
        return access;
    }

    List<SharedUser> getRemovals() {
        List<SharedUser> users = new ArrayList<>();
        for (SharedUser user: this.removals) {
            users.add(user);
        }
        return users;
    }

    List<SharedUser> getAdditions() {
        // Returns the live list; updateCollaborators appends the owner to it.
        return additions;
    }

    /**
     * A user present in both lists cancels out, judged by SharedUser equality. Example:
     * collaborators {A, B} and removals {B, C} become {A} and {C}.
     */
    void computeChanges() {
        List<SharedUser> newAdditions = new ArrayList<>();
        List<SharedUser> newRemovals = new ArrayList<>();

        for (SharedUser collaborator: collaborators) {
            if (!removals.contains(collaborator)) {
                newAdditions.add(collaborator);
            }
        }

        for (SharedUser removal: removals) {
            if(!collaborators.contains(removal)) {
                newRemovals.add(removal);
            }
        }

        collaborators = newAdditions;
        removals = newRemovals;
    }

    void deleteBackup() {
        // Backups are keyed by the document fingerprint, so a document must be set.
        XwsDatabase.instance.removeBackupShare(getDocument().getSourceFingerprint());
    }

    /**
     * Nothing is stored without a document. A serialization failure is logged and nothing is
     * saved.
     */
    void saveBackup() {
        SharedDocument file = getDocument();
        if (null == file) {
            return;
        }

        Exception err = null;

        JSONObject item = new JSONObject();

        try {
            item.put("backup_document", file.toJson());

            if (!collaborators.isEmpty()) {
                JSONArray array = new JSONArray();

                for (SharedUser collaborator: collaborators) {
                    array.put(collaborator.toJson());
                }
                item.put("backup_recipients", array);
            }

            if (!XwsUtils.isBlank(message)) {
                item.put("backup_message", message);
            }
        } catch (Exception e) {
            err = e;
        }

        if (null == err) {
            XwsDatabase.instance.saveBackupShare(file.getSourceFingerprint(), item);
        } else {
            com.soldebex.demo.utils.i_2.INSTANCE.d("xws", "Unable to backup share request: " + err.getMessage());
        }
    }

    void saveDocument() {
        document.setBackup(this);
    }

    JSONObject toJson() throws ApiException {
        JSONObject json = new JSONObject();
        JSONArray items = new JSONArray();

        for (SharedUser user: collaborators) {
            items.put(user.getId());
        }

        try {
            json.put("collaborators", items);
            // A null or empty message is sent as an empty string.
            json.put("message", ((null == message) || message.isEmpty()) ? "" : message);
        } catch (JSONException e) {
            throw new ApiException(ShareError.ErrorType.Internal, e);
        }
        return json;
    }
}
