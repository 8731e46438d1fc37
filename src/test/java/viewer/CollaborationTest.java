/*
 * Runs the collaboration account and share flows against a local CollabServer. setUp starts the
 * server through CollabTestSupport, launches the app and writes a one-page report.pdf into the
 * app's files folder, and tearDown stops the server. share opens that PDF and picks the share
 * action. The tests then follow the dialog fragments by tag (connect_account_misc_dialog,
 * connect_account_dialog, personal_info_dialog, collaboration), filling fields and clicking
 * buttons through the helpers. Results are checked in the app, through XwsClient's sign-in state
 * and the notifications, and on the server, through its users, uploads, e-mails and collaborators.
 */
package viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static viewer.CollabTestSupport.emails;
import static viewer.OpeningMainActivity.waitFor;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvivik.pdfconverter.pdf.editor.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import app.share.XwsClient;
import app.share.XwsTestAccess;
import servers.CollabServer;

/**
 * The account and share jobs, from the viewer's share action, against the local collaboration server.
 */
@RunWith(RobolectricTestRunner.class)
public class CollaborationTest {

    private static final String EMAIL = "ann@example.com";

    private CollabServer server;
    private CompleteReaderMainActivity activity;
    private File pdf;

    @Before
    public void setUp() throws Exception {
        server = CollabTestSupport.startServer();
        activity = CollabTestSupport.startApp();
        // A blank one-page PDF; its name also fills the notification texts that notified compares.
        pdf = new File(activity.getFilesDir(), "report.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private XwsClient client() {
        // Looked up on every call rather than kept in a field, so checks after a restart use
        // whatever instance getInstance then returns.
        return XwsClient.getInstance(activity);
    }

    /**
     * Opens the file in the viewer and picks its share action.
     */
    private void share() throws Exception {
        activity.a(pdf, "");
        // The main looper is idled before the menu click, so pending work from opening the file
        // runs first.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_connect_share);
    }

    private View dialogView(String tag) throws Exception {
        // The condition needs the fragment, its dialog and the dialog showing, because right after
        // a click any of these can still be missing.
        waitFor(() -> {
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
        });
        // The decor view is returned so callers can find the dialog's fields by id.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog()
                .getWindow().getDecorView();
    }

    private void click(View view) {
        view.performClick();
        // Idles after each click so the work the click posts on the main thread has run before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fillAndContinue(View signUp, String password, boolean again) {
        ((EditText) signUp.findViewById(R.id.account_email)).setText(EMAIL);
        ((EditText) signUp.findViewById(R.id.account_password)).setText(password);
        // Only the sign-up calls pass true; the log-in form is filled without the repeat-password
        // field.
        if (again) {
            ((EditText) signUp.findViewById(R.id.account_password_again)).setText(password);
        }
        click(signUp.findViewById(R.id.google_continue_button));
    }

    /**
     * Signed up, verified and signed in, as the start of the share jobs.
     */
    private void signedIn() throws Exception {
        // Signs up through the client instead of the dialogs and then marks the address verified
        // on the server, so share goes straight to the collaboration dialog.
        assertTrue(client().signUp(EMAIL, "secret").success);
        server.verify(EMAIL);
    }

    /**
     * Shares the open document with two people and a message, in the collaboration dialog.
     */
    private void shareWithTwo() throws Exception {
        share();
        View collab = dialogView("collaboration");
        AutoCompleteTextView email = collab.findViewById(R.id.autoCompleteTextViewEmail);
        // Each address is typed and confirmed with the Done action, so both are added as
        // recipients before the message is set.
        for (String address : new String[]{"bob@example.com", "carl@example.com"}) {
            email.setText(address);
            email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        ((EditText) collab.findViewById(R.id.editTextPersonalMsg)).setText("Have a look");
        // the document has gone to the server meanwhile, and its upload is under way
        waitFor(() -> server.triedUploads > 0);
        click(collab.findViewById(R.id.save_changes));
    }

    /**
     * Whether the share notification of report.pdf shows the message.
     */
    private boolean notified(int message) {
        // Each notification's text is compared with the message formatted for report.pdf; any
        // single match is enough.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().stream().anyMatch(n -> activity.getString(message, "report.pdf")
                        .equals(n.extras.getCharSequence("android.text").toString()));
    }

    @Test
    public void signsUpSignsOutAndLogsInAgain() throws Exception {
        share();
        // button1 of the first account dialog leads to the sign-up form, which is then filled with
        // the repeat-password field.
        click(dialogView("connect_account_misc_dialog").findViewById(R.id.button1));
        fillAndContinue(dialogView("connect_account_dialog"), "secret", true);
        // Signing up both creates the server user and signs the client in, so the test polls for
        // both.
        waitFor(() -> server.user(EMAIL) != null && client().isSignedIn());

        // not verified yet: "create a different account" signs out and offers the form again
        click(dialogView("connect_account_misc_dialog").findViewById(R.id.button3));
        // button3 signs the client out at once, so this holds without waiting.
        assertFalse(client().isSignedIn());
        View logIn = dialogView("connect_account_dialog");
        // Switches the same dialog to log-in, which has no repeat-password field.
        click(logIn.findViewById(R.id.button_connect_switch_view));
        fillAndContinue(logIn, "wrong", false);
        // The wrong password brings an error alert, while the account dialog stays open and the
        // client stays signed out.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals(activity.getString(R.string.onboarding_invalid_log_in_error_message), ((TextView)
                ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("connect_account_dialog") != null);
        assertFalse(client().isSignedIn());

        // The same log-in form again, now with the right password.
        fillAndContinue(logIn, "secret", false);
        waitFor(() -> client().isSignedIn());
        // still not verified: the verification dialog again
        dialogView("connect_account_misc_dialog");
    }

    @Test
    public void iVerifiedChecksTheServer() throws Exception {
        // Signed up but not verified, so share opens the verification dialog instead of the
        // collaboration one.
        assertTrue(client().signUp(EMAIL, "secret").success);
        share();
        View verify = dialogView("connect_account_misc_dialog");
        // The first press comes before the server has verified the address, so the need-to-verify
        // message shows.
        click(verify.findViewById(R.id.button1));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals(activity.getString(R.string.onboarding_account_need_verify_email_message), ((TextView)
                ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        server.verify(EMAIL);
        // After verify on the server, the same button lets the share go on to the collaboration
        // dialog.
        click(verify.findViewById(R.id.button1));
        dialogView("collaboration");
        assertTrue(client().isAccountReady());
    }

    @Test
    public void signsInWithGoogle() throws Exception {
        String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS};
        // Denied first, so the Google sign-in has to request them, which the request code check
        // then confirms.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        share();
        click(dialogView("connect_account_misc_dialog").findViewById(R.id.button1));
        click(dialogView("connect_account_dialog").findViewById(R.id.google_sign_in_button));
        // the accounts are asked for first; the answer reaches the viewer through the activity
        assertEquals(20004, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(client().isSignedIn());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // The grant reaches the activity with the same request code that was requested, and
        // sign-in only follows after it.
        activity.onRequestPermissionsResult(20004, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> client().isSignedIn());
        // The provider, the address and a matching server user show that the Google path was used.
        assertEquals("google", client().getProvider());
        assertEquals("user@example.com", client().getEmail());
        assertNotNull(server.user("user@example.com"));
        // the share goes on: the account has no name yet
        dialogView("personal_info_dialog");
    }

    @Test
    public void nameAndEmailEnteredReachTheServer() throws Exception {
        share();
        click(dialogView("connect_account_misc_dialog").findViewById(R.id.button1));
        click(dialogView("connect_account_dialog").findViewById(R.id.google_sign_in_button));
        // The account from the Google sign-in has no name yet, so the personal info dialog appears
        // before the share goes on.
        View info = dialogView("personal_info_dialog");
        ((EditText) info.findViewById(R.id.editTextName)).setText("Ann Smith");
        ((EditText) info.findViewById(R.id.editTextEmail)).setText("ann.smith@example.com");
        // The positive button of the underlying AlertDialog sends the entered name and e-mail.
        click(((android.app.AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("personal_info_dialog")).getDialog()).getButton(Dialog.BUTTON_POSITIVE));
        JsonObject user = server.user("user@example.com");
        // The same object is read on every poll, so the wait ends once the server's record for
        // this user shows the new e-mail.
        waitFor(() -> user.has("email") && user.get("email").getAsString().equals("ann.smith@example.com"));
        assertEquals("Ann Smith", user.get("username").getAsString());
        // and the share goes on
        dialogView("collaboration");
    }

    @Test
    public void sharesTheDocumentWithTwoPeople() throws Exception {
        signedIn();
        // With uploads held, the share stays at its started stage long enough for the started
        // notification to be seen before releaseUploads.
        server.holdUploads = true;
        shareWithTwo();
        // the notification goes through the share's stages: started while the upload lasts, then completed
        waitFor(() -> notified(R.string.share_notification_started));
        server.releaseUploads();
        waitFor(() -> notified(R.string.share_notification_completed));
        // The first e-mail request carries the document id used to look up the collaborators and
        // uploads.
        JsonObject request = server.emails().get(0).getAsJsonObject();
        String docId = request.get("document_id").getAsString();
        assertEquals("Have a look", request.get("message").getAsString());
        assertEquals(List.of("bob@example.com", "carl@example.com"), emails(request.getAsJsonArray("recipients")));
        // The sharer is a collaborator too, next to the two recipients; emails sorts the list, so
        // the expected order is alphabetical.
        assertEquals(List.of(EMAIL, "bob@example.com", "carl@example.com"), emails(server.collaborators(docId)));
        // The xod, xfdf and thumb uploads must each be on the server for the shared document.
        for (String kind : new String[]{"xod", "xfdf", "thumb"}) {
            assertNotNull(kind, server.upload(docId, kind));
        }
    }

    @Test
    public void aQueuedShareResumesAfterARestart() throws Exception {
        signedIn();
        server.acceptUploads = false;
        shareWithTwo();
        // Uploads are refused, so the share stays queued as the single entry of the xws_backup
        // preferences; waiting for it makes sure it is saved before the activity finishes.
        waitFor(() -> RuntimeEnvironment.getApplication()
                .getSharedPreferences("xws_backup", Context.MODE_PRIVATE).getAll().size() == 1);
        activity.finish();

        // the app starts again with the network back
        XwsTestAccess.reset();
        server.acceptUploads = true;
        activity = CollabTestSupport.startApp();
        // Once uploads are accepted, the resumed share sends its one e-mail request.
        waitFor(() -> server.emails().size() == 1);
        assertEquals(List.of(EMAIL, "bob@example.com", "carl@example.com"),
                emails(server.collaborators(server.emails().get(0).getAsJsonObject().get("document_id").getAsString())));
        // with no viewer open, the notification tells the share is done
        waitFor(() -> notified(R.string.share_notification_completed));
    }
}
