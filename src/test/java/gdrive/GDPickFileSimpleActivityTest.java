/*
 * Runs the main activity's Drive menu flow end to end against a local Drive server that serves a
 * temporary folder holding a three-page PDF. setUp starts the server, stores its URL in app
 * preferences and then builds the main activity; tearDown stops the server. The pick helper
 * replays the chain of activity results by hand. Main starts the Drive screen, the screen starts
 * the picker, the test answers the picker with a file id, and the screen's result goes back to
 * main. Each test then waits for the opened tab, for the upload after an edit, or for the error
 * result.
 */
package gdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static viewer.OpeningMainActivity.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.pelvivik.pdfconverter.pdf.editor.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

import pickers.DrivePicker;
import servers.GoogleDriveServer;
import util.AppPrefs;
import viewer.OpeningMainActivity;

/**
 * Picking a Google Drive file from the main activity's menu, against the local Drive server on a
 * folder made here.
 */
@RunWith(RobolectricTestRunner.class)
public class GDPickFileSimpleActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private GoogleDriveServer server;
    private File plan;
    private ActivityController<OpeningMainActivity> controller;
    private OpeningMainActivity main;

    @Before
    public void setUp() throws IOException {
        File drive = temp.newFolder("drive");
        // Keeps the server-side file so a test can read its page rotation after the upload.
        plan = OpeningMainActivity.pdf(new File(drive, "plan.pdf"), 3);
        server = GoogleDriveServer.start(drive, "user@example.com");
        // Stored before the activity is built, so the app talks to the local server from its first
        // use.
        AppPrefs.setGoogleDriveUrl(RuntimeEnvironment.getApplication(), server.url);
        controller = Robolectric.buildActivity(OpeningMainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Picks the file in the Drive picker (it answers with the id) and waits for the Drive screen's result.
     */
    private GDPickFileSimpleActivity pick(String driveId) {
        main.chooseMenu(R.id.open_google_drive);
        // Robolectric records started activities instead of running them, so the Drive screen is
        // built from the captured intent.
        Intent screenIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        GDPickFileSimpleActivity screen = Robolectric.buildActivity(GDPickFileSimpleActivity.class, screenIntent).setup().get();
        Intent pickIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(DrivePicker.ACTION_PICK, pickIntent.getAction());
        // Answers the picker with only the id extra; a null id is passed on unchanged.
        shadowOf(screen).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().putExtra(DrivePicker.EXTRA_DRIVE_ID, driveId));
        // Waits for the screen to finish before its result code and data are read.
        waitFor(screen::isFinishing);
        // Hands that result to main as if the screen had returned it normally.
        shadowOf(main).receiveResult(screenIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    @Test
    public void downloadsThePickedFileWithProgressAndOpensIt() throws IOException {
        GDPickFileSimpleActivity screen = pick("plan.pdf");
        // Right after the pick, the progress layout is visible with an indeterminate bar while the
        // download runs.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayout).getVisibility());
        assertTrue(((ProgressBar) screen.findViewById(R.id.progressBar)).isIndeterminate());
        waitFor(() -> main.tab() != null && main.tab().A().getDoc() != null);
        // The tab label shows the file's base name and page 1 of the 3 pages written in setUp.
        assertEquals("plan: Page 1 of 3", main.shownTab());
    }

    @Test
    public void savingPutsTheNewContentOnTheServer() throws Exception {
        pick("plan.pdf");
        waitFor(() -> main.tab() != null && main.tab().A().getDoc() != null);
        main.editAndCloseTab();
        // Editing and closing the tab triggers the upload, and the server copy's rotation reaching
        // 90 shows the edit arrived.
        waitFor(() -> OpeningMainActivity.rotation(plan) == 90);
        // the downloaded copy, put back (the upload's dialog closes), goes when the activity ends
        Dialog upload = ShadowDialog.getLatestDialog();
        waitFor(() -> !upload.isShowing());
        // The downloaded copy stays in the cache under gdrive until the activity is destroyed.
        File copy = new File(main.getCacheDir(), "gdrive/plan.pdf");
        assertTrue(copy.exists());
        controller.pause().stop().destroy();
        assertFalse(copy.exists());
    }

    @Test
    public void aMissingFileIdGivesTheErrorResult() {
        GDPickFileSimpleActivity screen = pick(null);
        // A null id ends the screen with an error extra and leaves main without a tab.
        assertNotNull(shadowOf(screen).getResultIntent().getStringExtra("error"));
        assertTrue(main.tab() == null);
    }
}
