/*
 * Exercises the recent files list of a recording activity whose entries are set up through
 * PrefsRecentFiles before the activity is built. One test removes the top entry and checks after a
 * pause. One opens entries from row 1 and watches the opened file move to the top. One mixes local
 * and cloud entries and checks how each is handed to the activity to open.
 */
package viewer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static viewer.RecordingMainActivity.click;
import static viewer.RecordingMainActivity.file;
import static viewer.RecordingMainActivity.longClick;
import static viewer.RecordingMainActivity.names;

import android.content.Context;

import com.pelvivik.pdfconverter.pdf.editor.R;
import com.soldebex.pdf.model.e_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import file.info.CloudFileInfo;
import util.PrefsRecentFiles;
import viewer.OpeningMainActivity;
import viewer.RecordingMainActivity;

@RunWith(RobolectricTestRunner.class)
public class RecentFilesFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theFileAddedLastIsOnTopAndCanBeRemoved() throws Exception {
        File older = file(context.getFilesDir(), "older.pdf");
        // newer.pdf is a real one-page PDF because the test opens it in a tab; older.pdf is never
        // opened.
        File newer = OpeningMainActivity.pdf(new File(context.getFilesDir(), "newer.pdf"), 1);
        PrefsRecentFiles.getInstance().d(context, new e_2(2, older));
        PrefsRecentFiles.getInstance().d(context, new e_2(2, newer));

        ActivityController<RecordingMainActivity> controller = Robolectric.buildActivity(RecordingMainActivity.class).setup();
        RecordingMainActivity activity = controller.get();
        // The entry passed second is shown first.
        assertEquals(Arrays.asList("newer.pdf", "older.pdf"), names(activity));

        // removed while its tab is open, it stays removed when the activity pauses
        click(activity, 0);
        activity.onBackPressed();
        // The long click on row 0 selects newer.pdf alone, so the remove leaves only older.pdf.
        longClick(activity, 0);
        activity.act(R.id.action_remove);
        assertEquals(Collections.singletonList("older.pdf"), names(activity));
        controller.pause();
        assertFalse(PrefsRecentFiles.getInstance().a(context, new e_2(2, newer)));
    }

    @Test
    public void theFileOpenedIsOnTopBackFromTheViewer() throws Exception {
        PrefsRecentFiles.getInstance().d(context, new e_2(2, OpeningMainActivity.pdf(new File(context.getFilesDir(), "first.pdf"), 1)));
        PrefsRecentFiles.getInstance().d(context, new e_2(2, OpeningMainActivity.pdf(new File(context.getFilesDir(), "second.pdf"), 1)));
        RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();

        // its tab not open, then open
        for (String name : Arrays.asList("first.pdf", "second.pdf", "first.pdf")) {
            click(activity, 1);
            activity.onBackPressed();
            assertEquals(name, names(activity).get(0));
        }
    }

    @Test
    public void localAndCloudEntriesEachOpenTheirOwnWay() throws Exception {
        File local = file(context.getFilesDir(), "local.pdf");
        PrefsRecentFiles recent = PrefsRecentFiles.getInstance();
        recent.d(context, new CloudFileInfo(3, "/Apps/dropbox.pdf", "dropbox.pdf", false, 1));
        recent.d(context, new CloudFileInfo(4, "drive-id", "drive.pdf", false, 1));
        recent.d(context, new CloudFileInfo(10, "onedrive-id", "onedrive.pdf", false, 1));
        recent.d(context, new e_2(2, local));

        RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        for (int i = 0; i < 4; i++) {
            // Rows are shown newest first, so the clicks run local, onedrive, drive, dropbox, and
            // each is recorded as its kind followed by its path or id.
            click(activity, i);
        }
        assertEquals(Arrays.asList("file " + local.getAbsolutePath(), "onedrive onedrive-id",
                "drive drive-id", "dropbox /Apps/dropbox.pdf"), activity.opened);
    }
}
