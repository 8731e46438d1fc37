/*
 * Drives the folders screen of a recording activity over a small tree on external storage: a Docs
 * folder holding a.pdf, b.docx, skipped.bin and a Sub folder with c.pdf, next to an empty folder.
 * The tests click and long-click rows by index, then read the shown names, the empty view, what
 * the activity recorded as opened and the intents it started. folders() grants read permission
 * before building the activity. The permission test builds the activity without it, so its list
 * starts out blocked.
 */
package viewer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static viewer.RecordingMainActivity.click;
import static viewer.RecordingMainActivity.file;
import static viewer.RecordingMainActivity.longClick;
import static viewer.RecordingMainActivity.names;
import static viewer.RecordingMainActivity.show;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.pelvivik.pdfconverter.pdf.editor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import viewer.RecordingMainActivity;

@RunWith(RobolectricTestRunner.class)
public class FileSystemFragmentTest {

    private File root;
    /**
     * Kept so the open test can compare against the absolute path of Docs/a.pdf.
     */
    private File a;

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory();
        a = file(new File(root, "Docs"), "a.pdf");
        file(new File(root, "Docs"), "b.docx");
        // The Docs listing is expected to read Sub, a.pdf, b.docx, so skipped.bin must be left out
        // and the subfolder must come before the files.
        file(new File(root, "Docs"), "skipped.bin");
        file(new File(root, "Docs/Sub"), "c.pdf");
        new File(root, "Empty").mkdirs();
    }

    private RecordingMainActivity folders() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting before the activity is built lets the folders screen list at once instead of
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        show(activity, R.id.nav_folders);
        return activity;
    }

    @Test
    public void listsAFoldersEntriesGoesIntoASubfolderAndBack() {
        RecordingMainActivity activity = folders();
        assertEquals(Arrays.asList("Docs", "Empty"), names(activity));

        click(activity, 0);
        // Index 0 of the root is Docs, and inside it index 0 is Sub, which is how the next click
        // goes one level deeper.
        assertEquals(Arrays.asList("Sub", "a.pdf", "b.docx"), names(activity));
        click(activity, 0);
        assertEquals(Collections.singletonList("c.pdf"), names(activity));

        // Each back press climbs one folder, so two presses end at the root listing.
        activity.onBackPressed();
        assertEquals(Arrays.asList("Sub", "a.pdf", "b.docx"), names(activity));
        activity.onBackPressed();
        assertEquals(Arrays.asList("Docs", "Empty"), names(activity));
    }

    @Test
    public void anEmptyFolderShowsItsEmptyText() {
        RecordingMainActivity activity = folders();
        // Index 1 of the root listing is Empty.
        click(activity, 1);

        TextView empty = activity.findViewById(android.R.id.empty);
        assertEquals(0, names(activity).size());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.folder_empty), empty.getText().toString());
    }

    @Test
    public void aFileIsHandedToTheActivityToOpen() {
        RecordingMainActivity activity = folders();
        click(activity, 0);
        // With Sub at index 0 inside Docs, index 1 is a.pdf; the activity records it as "file "
        // plus its absolute path.
        click(activity, 1);

        assertEquals(Collections.singletonList("file " + a.getAbsolutePath()), activity.opened);
    }

    @Test
    public void twoChosenFilesGoToTheShareDialog() {
        RecordingMainActivity activity = folders();
        click(activity, 0);
        // The long click starts a selection on a.pdf and the plain click on index 2 adds b.docx,
        // giving the two shared files.
        longClick(activity, 1);
        click(activity, 2);
        activity.act(R.id.action_share);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The confirm dialog lists the chosen names one per line, in row order.
        assertEquals("a.pdf\nb.docx", message);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecordingMainActivity.idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the real send intent in EXTRA_INTENT, and that intent holds both
        // files as stream URIs.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertTrue(streams.get(1).toString().endsWith("/Docs/b.docx"));
    }

    @Test
    public void withoutStoragePermissionTheListAsksAndListsOnceGranted() {
        RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        show(activity, R.id.nav_folders);
        TextView empty = activity.findViewById(android.R.id.empty);
        assertEquals(activity.getString(R.string.storage_permission_needed), empty.getText().toString());
        assertEquals(20005, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The request code handed back here must equal the one the screen asked with.
        activity.onRequestPermissionsResult(20005, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("Docs", "Empty"), names(activity));
    }
}
