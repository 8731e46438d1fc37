/*
 * Builds a selection of files and grows it through the picker, which lists a recent cloud file and
 * the local Docs folder. Two files and one recent-files entry are set up before the activity is
 * built. The test then selects a file in Folders, opens the file_selection dialog, and adds to it
 * twice through file_picker_dialog, reading each list's rows after laying it out.
 */
package viewer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static viewer.RecordingMainActivity.click;
import static viewer.RecordingMainActivity.file;
import static viewer.RecordingMainActivity.idle;
import static viewer.RecordingMainActivity.longClick;
import static viewer.RecordingMainActivity.show;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelvivik.pdfconverter.pdf.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import file.info.CloudFileInfo;
import util.PrefsRecentFiles;
import viewer.RecordingMainActivity;

@RunWith(RobolectricTestRunner.class)
public class FileSelectionFragmentTest {

    @Test
    public void chosenFilesGetMoreFromThePickerLocalAndCloud() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        // The file() helper puts a.pdf and c.pdf under Docs, and the picker is later expected to
        // show them in that order.
        file(docs, "a.pdf");
        file(docs, "c.pdf");
        // A cloud entry stored in recent files. The picker is expected to show it at position 0,
        // above Docs.
        PrefsRecentFiles.getInstance().d(context, new CloudFileInfo(10, "onedrive-id", "onedrive.pdf", false, 1));

        RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        show(activity, R.id.nav_folders);
        // Row 0 of Folders opens Docs. A long click on its row 0, a.pdf, then selects that file
        // before the selection action runs.
        click(activity, 0);
        longClick(activity, 0);
        activity.act(R.id.action_file_selection);
        DialogFragment selection = dialog(activity, "file_selection");
        assertEquals(Arrays.asList("a.pdf"), names(selection, R.id.selection_list));

        selection.getView().findViewById(R.id.selection_add).performClick();
        idle();
        DialogFragment picker = dialog(activity, "file_picker_dialog");
        assertEquals(Arrays.asList("onedrive.pdf", "Docs"), names(picker, R.id.picker_list));
        // Position 1 is Docs, which the picker enters. Position 1 inside Docs is c.pdf, and
        // clicking it adds the file, so the selection holds two files.
        pick(picker, 1);
        assertEquals(Arrays.asList("a.pdf", "c.pdf"), names(picker, R.id.picker_list));
        pick(picker, 1);
        assertEquals(Arrays.asList("a.pdf", "c.pdf"), names(selection, R.id.selection_list));

        selection.getView().findViewById(R.id.selection_add).performClick();
        idle();
        // A fresh picker is opened, and its position 0, the cloud file, is appended after the two
        // local files.
        pick(dialog(activity, "file_picker_dialog"), 0);
        assertEquals(Arrays.asList("a.pdf", "c.pdf", "onedrive.pdf"), names(selection, R.id.selection_list));
    }

    private static DialogFragment dialog(RecordingMainActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static RecyclerView list(DialogFragment dialog, int id) {
        RecyclerView list = dialog.getView().findViewById(id);
        // Measured and laid out at 480 by 2000 so every row gets a view holder. Without layout,
        // findViewHolderForAdapterPosition gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static List<String> names(DialogFragment dialog, int id) {
        RecyclerView list = list(dialog, id);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row's name is read from its file_name TextView.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            names.add(((TextView) row.findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    private static void pick(DialogFragment picker, int position) {
        list(picker, R.id.picker_list).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }
}
