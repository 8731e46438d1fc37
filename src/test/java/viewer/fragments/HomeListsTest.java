/*
 * Checks the external-storage volume list and the flat all-documents list, each on an activity
 * built with read permission already granted. The volume test finds the volume root from the app's
 * external files directory, adds a file under it and walks down from the volume to that file. The
 * documents test spreads files over nested folders and expects a single list of them, then opens
 * one.
 */
package viewer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static viewer.RecordingMainActivity.click;
import static viewer.RecordingMainActivity.file;
import static viewer.RecordingMainActivity.names;
import static viewer.RecordingMainActivity.show;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.pelvivik.pdfconverter.pdf.editor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import viewer.RecordingMainActivity;

/**
 * The external storage (CloudFileFragment) and all-documents (CloudFileListFragment) screens.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeListsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private RecordingMainActivity activity;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
    }

    @Test
    public void externalStorageListsTheVolumesAndTheirFiles() throws Exception {
        String volume = ContextCompat.getExternalFilesDirs(context, null)[0].getAbsolutePath();
        // Cutting the path at "/Android/data/" gives the volume root, so a files directory of the
        // form <volume>/Android/data/<package>/files yields <volume>.
        File root = new File(volume.substring(0, volume.indexOf("/Android/data/")));
        file(new File(root, "Scans"), "scan.pdf");

        show(activity, R.id.nav_external);
        assertEquals(Collections.singletonList(root.getName()), names(activity));
        click(activity, 0);
        // Android is listed because the app's files directory lies under it, and the entries sort
        // by name, so Scans is index 1.
        assertEquals(Arrays.asList("Android", "Scans"), names(activity));
        click(activity, 1);
        assertEquals(Collections.singletonList("scan.pdf"), names(activity));
    }

    @Test
    public void allDocumentsListsTheDocumentsOfEveryFolder() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        file(root, "top.pdf");
        file(new File(root, "Docs"), "a.pdf");
        file(new File(root, "Docs/Sub"), "c.docx");
        file(new File(root, "Docs"), "skipped.bin");

        show(activity, R.id.nav_documents);
        // Files from the root, Docs and Docs/Sub appear in one list sorted by name, and
        // skipped.bin is left out; index 2 is therefore top.pdf.
        assertEquals(Arrays.asList("a.pdf", "c.docx", "top.pdf"), names(activity));
        assertTrue(activity.opened.isEmpty());
        click(activity, 2);
        assertEquals(Collections.singletonList("file " + new File(root, "top.pdf").getAbsolutePath()), activity.opened);
    }
}
