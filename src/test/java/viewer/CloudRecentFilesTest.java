/*
 * setUp writes three sample PDFs. One sits under the Dropbox app's folder on external storage; the
 * other two sit in temporary folders served by local OneDrive and Google Drive servers, whose URLs
 * are stored in the app's settings before the activity is built. openRecent stores one entry in
 * the recent list, shows the Recent screen and clicks its first row, so each Recent test opens the
 * entry it has just stored. The samples have 1, 2 and 4 pages, so the page count in the tab's text
 * shows which file was opened.
 */
package viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static viewer.OpeningMainActivity.waitFor;
import static viewer.RecordingMainActivity.click;
import static viewer.RecordingMainActivity.show;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.dropbox.chooser.android.DbxChooser;
import com.pelvivik.pdfconverter.pdf.editor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import file.info.CloudFileInfo;
import gdrive.GDPickFileSimpleActivity;
import onedrive.OneDriveManager;
import servers.GoogleDriveServer;
import servers.OneDriveServer;
import util.AppPrefs;
import util.PrefsRecentFiles;

/**
 * Cloud files open in the viewer from the main activity: Dropbox files (the Dropbox app keeps them on
 * the device) by their path, OneDrive and Google Drive entries of Recent downloaded from their servers.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudRecentFilesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File dropboxFile;
    private OneDriveServer oneDrive;
    private GoogleDriveServer googleDrive;
    private OpeningMainActivity activity;

    @Before
    public void setUp() throws IOException {
        // The last argument is the page count: 1 here, against 2 for the OneDrive sample and 4 for
        // the Google Drive one.
        dropboxFile = OpeningMainActivity.pdf(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dropbox.android/files/scratch/Docs/box.pdf"), 1);
        File oneDriveFolder = temp.newFolder("onedrive");
        OpeningMainActivity.pdf(new File(oneDriveFolder, "Docs/one.pdf"), 2);
        File googleDriveFolder = temp.newFolder("gdrive");
        OpeningMainActivity.pdf(new File(googleDriveFolder, "drive.pdf"), 4);
        oneDrive = OneDriveServer.start(oneDriveFolder, 10);
        googleDrive = GoogleDriveServer.start(googleDriveFolder, "user@example.com");
        // Both URLs are stored before the activity is built, so its cloud requests go to the local
        // servers.
        AppPrefs.setOneDriveUrl(RuntimeEnvironment.getApplication(), oneDrive.url);
        AppPrefs.setGoogleDriveUrl(RuntimeEnvironment.getApplication(), googleDrive.url);
        activity = Robolectric.buildActivity(OpeningMainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        oneDrive.stop();
        googleDrive.stop();
    }

    private void openRecent(int type, String path, String name) {
        // Recent files are listed newest first, so the entry stored here is row 0, which the click
        // then opens.
        PrefsRecentFiles.getInstance().d(RuntimeEnvironment.getApplication(), new CloudFileInfo(type, path, name, false, 1));
        show(activity, R.id.nav_recent);
        click(activity, 0);
    }

    @Test
    public void aFileChosenInTheDropboxChooserOpens() {
        activity.chooseMenu(R.id.open_dropbox);
        // Choosing the Dropbox menu item starts the chooser for a result; the test answers it
        // directly with the file's URI instead of running the Dropbox app.
        Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DbxChooser.ACTION_CHOOSE, choose.getAction());
        shadowOf(activity).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dropboxFile)));
        // The tab text joins the file name and the page position, "box.pdf: Page 1 of 1" for the
        // one-page sample.
        assertEquals("box.pdf: Page 1 of 1", activity.shownTab());
    }

    @Test
    public void aDropboxEntryOfRecentOpens() {
        openRecent(CloudFileInfo.FILE_TYPE_DROPBOX, dropboxFile.getPath(), dropboxFile.getName());
        assertEquals("box.pdf: Page 1 of 1", activity.shownTab());
    }

    @Test
    public void aOneDriveEntryOfRecentSignsInAndOpens() {
        // No OneDrive session exists before the click, so opening the entry has to sign in against
        // the local server first.
        assertFalse(OneDriveManager.getInstance().isConnected());
        openRecent(CloudFileInfo.FILE_TYPE_ONEDRIVE_FILE, "Docs/one.pdf", "one.pdf");
        // The file is downloaded before it opens, so the test polls until a tab exists and holds a
        // loaded document.
        waitFor(() -> activity.tab() != null && activity.tab().A().getDoc() != null);
        // Here the tab shows "one" without the .pdf extension, unlike the Dropbox case.
        assertEquals("one: Page 1 of 2", activity.shownTab());
    }

    @Test
    public void aGoogleDriveEntryOfRecentIsDownloadedWithoutThePicker() {
        openRecent(CloudFileInfo.FILE_TYPE_GDRIVE, "drive.pdf", "drive.pdf");
        // Opening the Google Drive entry starts GDPickFileSimpleActivity for a result; the test
        // builds that screen from the same intent and runs it itself.
        Intent screenIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        GDPickFileSimpleActivity screen = Robolectric.buildActivity(GDPickFileSimpleActivity.class, screenIntent).setup().get();
        // The screen finishes without any input from the test, which is the "without the picker"
        // part of this test.
        waitFor(screen::isFinishing);
        // Hands the screen's result code and data back to the main activity, as the system would
        // when the screen returns.
        shadowOf(activity).receiveResult(screenIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFor(() -> activity.tab() != null && activity.tab().A().getDoc() != null);
        // Only the part after ": " is compared, so the page count is checked whatever name the tab
        // shows.
        assertEquals("Page 1 of 4", activity.shownTab().split(": ")[1]);
    }
}
