/*
 * Checks that favourites picked on the folders screen outlive the activity and can be removed
 * together. Two files are made on external storage and each is long-clicked and added from the
 * folders list. The first activity is then taken through pause, stop and destroy, and a second
 * activity opened on the favourites screen must list both. Selecting both and removing them leaves
 * the empty view showing its no-favourites text.
 */
package viewer.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static viewer.RecordingMainActivity.click;
import static viewer.RecordingMainActivity.file;
import static viewer.RecordingMainActivity.longClick;
import static viewer.RecordingMainActivity.names;
import static viewer.RecordingMainActivity.show;

import android.Manifest;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.pelvivik.pdfconverter.pdf.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import viewer.RecordingMainActivity;

@RunWith(RobolectricTestRunner.class)
public class FavoriteFilesFragmentTest {

    @Test
    public void favouritesAddedFromTheFoldersKeepAcrossARestartAndCanBeRemoved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File root = Environment.getExternalStorageDirectory();
        file(root, "a.pdf");
        file(root, "b.pdf");

        ActivityController<RecordingMainActivity> first = Robolectric.buildActivity(RecordingMainActivity.class).setup();
        show(first.get(), R.id.nav_folders);
        // Index 1 is b.pdf, so b.pdf is added before a.pdf; the later check that the list reads
        // a.pdf, b.pdf shows favourites do not come back in the order they were added.
        longClick(first.get(), 1);
        first.get().act(R.id.action_add_to_favorites);
        longClick(first.get(), 0);
        first.get().act(R.id.action_add_to_favorites);
        // The first activity is ended in full before the second is built, so the favourites must
        // be kept outside it.
        first.pause().stop().destroy();

        RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        show(activity, R.id.nav_favorites);
        assertEquals(Arrays.asList("a.pdf", "b.pdf"), names(activity));

        longClick(activity, 0);
        click(activity, 1);
        activity.act(R.id.action_remove);
        assertEquals(Collections.emptyList(), names(activity));
        TextView empty = activity.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.no_favorite_files), empty.getText().toString());
    }
}
