package viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static viewer.RecordingMainActivity.click;
import static viewer.RecordingMainActivity.show;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.dropbox.chooser.android.DbxChooser;
import com.pelvivik.pdfconverter.pdf.editor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import file.info.CloudFileInfo;
import util.PrefsRecentFiles;

/**
 * Dropbox files (the Dropbox app keeps them on the device) open in the viewer by their path.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxFilesTest {

    private File file;
    private OpeningMainActivity activity;

    @Before
    public void setUp() throws IOException {
        file = OpeningMainActivity.pdf(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dropbox.android/files/scratch/Docs/box.pdf"), 1);
        activity = Robolectric.buildActivity(OpeningMainActivity.class).setup().get();
    }

    @Test
    public void aFileChosenInTheChooserOpens() {
        activity.chooseMenu(R.id.open_dropbox);
        Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DbxChooser.ACTION_CHOOSE, choose.getAction());
        shadowOf(activity).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("box.pdf: Page 1 of 1", activity.shownTab());
    }

    @Test
    public void aDropboxEntryOfRecentOpens() {
        PrefsRecentFiles.getInstance().d(RuntimeEnvironment.getApplication(),
                new CloudFileInfo(CloudFileInfo.FILE_TYPE_DROPBOX, file.getPath(), file.getName(), false, 1));
        show(activity, R.id.nav_recent);
        click(activity, 0);
        assertEquals("box.pdf: Page 1 of 1", activity.shownTab());
    }
}
