/*
 * Listener for collaboration data events: a chosen file or shared document, loaded shared-document
 * lists, removal by email, clearing, and manage requests.
 */
package viewer.collab;

import com.soldebex.pdf.model.e_2;

import app.share.SharedDocument;

import java.util.List;

public interface CollabDataListener {
    void onDocumentChosen(e_2 file);

    void clearAll();
    void removeByEmail(String email);
    void onUsersLoaded(List<SharedDocument> users);
    void onSharedDocumentChosen(SharedDocument doc);
    void requestManageCollaborators(String documentId);
}
