/*
 * Tests the shared documents screen against a local collaboration server. setUp starts the server
 * and the app, signs up an account, which must succeed, and stores three documents for it; only
 * the two added with true are expected on screen. openSharedScreen opens the screen from the
 * toolbar menu, waits for the expected row count and lays the list out. pickAction then clicks the
 * first row's info button and an action in the dialog it shows. Each test checks the server's
 * state or the app's, waiting wherever the result depends on the server.
 */
package viewer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static viewer.CollabTestSupport.emails;
import static viewer.OpeningMainActivity.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvivik.pdfconverter.pdf.editor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.listing.ShareListAdapter;
import app.share.XwsClient;
import servers.CollabServer;
import viewer.CollabTestSupport;
import viewer.CompleteReaderMainActivity;
import viewer.collab2.ManageCollaboratorsDialogFragment;

/**
 * The shared documents screen, opened from the main activity's options menu, against the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineDocumentFragmentTest {

    /**
     * The account signed up in setUp and owner of every added document; the collaborator lists
     * later expect it first.
     */
    private static final String EMAIL = "ann@example.com";

    private CollabServer server;
    private CompleteReaderMainActivity activity;
    private JsonObject older;
    /**
     * Kept for the ids and share URL of the listed documents; newer is added second and shows as
     * row 0.
     */
    private JsonObject newer;

    @Before
    public void setUp() throws Exception {
        server = CollabTestSupport.startServer();
        activity = CollabTestSupport.startApp();
        assertTrue(XwsClient.getInstance(activity).signUp(EMAIL, "secret").success);
        older = server.addDocument(EMAIL, "older.pdf", true);
        newer = server.addDocument(EMAIL, "newer.pdf", true);
        server.addDocument(EMAIL, "never-shared.pdf", false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private RecyclerView openSharedScreen(int count) throws Exception {
        // the options menu's own item, whose title the screen takes
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu()
                .performIdentifierAction(R.id.nav_shared, 0);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The rows come from the server, so the count is polled until it equals what the caller
        // expects.
        waitFor(() -> list.getAdapter().getItemCount() == count);
        // Laying the list out at 1080 by 1920 creates the view holders that pickAction reaches
        // through findViewHolderForAdapterPosition.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Reads the filenames from the adapter's shares rather than from views, so it needs no layout.
     */
    private List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((ShareListAdapter) list.getAdapter()).getShare(i).getFilename());
        }
        return names;
    }

    /**
     * Opens the first row's drawer and picks the action.
     */
    private void pickAction(RecyclerView list, int action) {
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.info_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        // Idling the main looper runs the work the action posted before the caller checks its
        // result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Searches the view tree depth first and returns the first ListView, or null if there is none;
     * a view that is not a group ends its branch because the loop test fails at once.
     */
    private static android.widget.ListView listIn(View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.widget.ListView list = listIn(((android.view.ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void listsTheServersActiveDocumentsNewestFirst() throws Exception {
        RecyclerView list = openSharedScreen(2);
        // newer.pdf was added after older.pdf, and never-shared.pdf, added with false, is left
        // out.
        assertEquals(List.of("newer.pdf", "older.pdf"), names(list));
    }

    @Test
    public void copiesThePublicLink() throws Exception {
        pickAction(openSharedScreen(2), R.id.action_online_document_get_link);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Row 0 is newer.pdf, so the clipboard must hold that document's share_url.
        assertEquals(newer.get("share_url").getAsString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deletesTheDocumentOnTheServer() throws Exception {
        RecyclerView list = openSharedScreen(2);
        pickAction(list, R.id.action_online_document_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The row leaves the local list as soon as the confirm runs, while the server's copy is
        // polled for below until no document has that id.
        assertEquals(List.of("older.pdf"), names(list));
        String id = newer.get("id").getAsString();
        waitFor(() -> {
            for (JsonElement doc : server.documents()) {
                if (doc.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void managesCollaboratorsOnTheServer() throws Exception {
        String docId = newer.get("id").getAsString();
        // Both collaborators are stored on the server before the screen opens, so the dialog loads
        // them.
        server.addCollaborator(docId, EMAIL, 3);
        server.addCollaborator(docId, "bob@example.com", 2);
        pickAction(openSharedScreen(2), R.id.action_online_document_member_manage);
        ManageCollaboratorsDialogFragment manage = (ManageCollaboratorsDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("manage_collaborators");
        Dialog manageDialog = manage.getDialog();
        View edit = manageDialog.findViewById(R.id.buttonCurrentCollabEdit);
        // The edit button is waited on as the sign that the current collaborators have loaded.
        waitFor(edit::isEnabled);

        AutoCompleteTextView email = manageDialog.findViewById(R.id.autoCompleteTextViewEmail);
        email.setText("carl@example.com");
        // Pressing done takes in the typed address, which the final assertions expect as a new
        // collaborator and as the only email recipient.
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // remove bob in the current collaborators' dialog
        edit.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog current = ShadowDialog.getLatestDialog();
        android.widget.ListView rows = current.findViewById(R.id.listViewCurrCollab);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        // Row 0's edit image opens a popup whose list is found with listIn and clicked at position
        // 2; the final collaborator list, without the second added collaborator, shows the
        // removal.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.imageViewEdit).performClick();
        listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .performItemClick(null, 2, 2);
        current.findViewById(R.id.save_changes).performClick();
        manageDialog.findViewById(R.id.save_changes).performClick();

        // Exactly one email is expected, sent only to the newly added address, while the server's
        // collaborators keep the owner and gain the new one.
        waitFor(() -> server.emails().size() == 1);
        assertEquals(List.of(EMAIL, "carl@example.com"), emails(server.collaborators(docId)));
        assertEquals(List.of("carl@example.com"), emails(server.emails().get(0).getAsJsonObject()
                .getAsJsonArray("recipients")));
    }

    @Test
    public void collaboratorsAddedAfterTheDialogIsRecreatedAreShared() throws Exception {
        String docId = newer.get("id").getAsString();
        server.addCollaborator(docId, EMAIL, 3);
        server.addCollaborator(docId, "bob@example.com", 2);
        // A fresh activity is built from the launch intent so that recreate() can later be called
        // on its controller.
        activity.finish();
        ActivityController<CompleteReaderMainActivity> controller = Robolectric.buildActivity(CompleteReaderMainActivity.class,
                activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName())).setup();
        activity = controller.get();
        pickAction(openSharedScreen(2), R.id.action_online_document_member_manage);
        // After recreation the dialog fragment is found again by its tag, and the new dialog must
        // still load and save collaborators.
        activity = controller.recreate().get();
        ManageCollaboratorsDialogFragment manage = (ManageCollaboratorsDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("manage_collaborators");
        Dialog manageDialog = manage.getDialog();
        waitFor(manageDialog.findViewById(R.id.buttonCurrentCollabEdit)::isEnabled);

        AutoCompleteTextView email = manageDialog.findViewById(R.id.autoCompleteTextViewEmail);
        email.setText("carl@example.com");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        manageDialog.findViewById(R.id.save_changes).performClick();

        waitFor(() -> server.emails().size() == 1);
        // Nobody is removed this time, so both existing collaborators stay and the new address is
        // added after them.
        assertEquals(List.of(EMAIL, "bob@example.com", "carl@example.com"), emails(server.collaborators(docId)));
    }

    @Test
    public void signsOut() throws Exception {
        RecyclerView list = openSharedScreen(2);
        shadowOf(activity).clickMenuItem(R.id.action_log_out);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(XwsClient.getInstance(activity).isSignedIn());
        // The list is polled until it is empty, since clearing follows the sign-out.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void keepsTheGridSize() throws Exception {
        openSharedScreen(2);
        shadowOf(activity).clickMenuItem(R.id.menu_grid_count_3);

        // Starting the app again must read back the column count chosen before, which the new
        // GridLayoutManager has to use.
        activity = CollabTestSupport.startApp();
        RecyclerView list = openSharedScreen(2);
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
