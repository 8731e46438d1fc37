/*
 * Checks the main activity as it starts. The package's launcher intent must resolve to
 * CompleteReaderMainActivity and show its fragment container. The title must follow the shown
 * screen across a recreation. A favourite folder must open in the Folders screen listing its file.
 * The last two tests build RecordingMainActivity after marking onboarding as shown.
 */
package viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.pelvivik.pdfconverter.pdf.editor.R;
import com.soldebex.pdf.model.e_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Collections;

import util.AppPrefs;
import util.FavoriteFilesPrefs;

@RunWith(RobolectricTestRunner.class)
public class CompleteReaderMainActivityTest {

    @Test
    public void launcherIntentStartsTheMainActivityWithItsLayout() {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager resolves the launcher intent from the manifest; null would mean no
        // launcher activity is declared.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        assertEquals(CompleteReaderMainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(CompleteReaderMainActivity.class, launch).setup().get();
        View container = activity.findViewById(R.id.fragment_container);
        assertNotNull(container);
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    @Test
    public void afterARecreationTheTitleIsTheScreenShown() {
        AppPrefs.setOnboardingShown(RuntimeEnvironment.getApplication(), true);
        ActivityController<RecordingMainActivity> controller = Robolectric.buildActivity(RecordingMainActivity.class).setup();
        RecordingMainActivity.show(controller.get(), R.id.nav_favorites);
        // recreate destroys and rebuilds the activity, so the title below is read from the new
        // instance after it restored its state.
        controller.recreate();
        assertEquals("Favourites", controller.get().getTitle().toString());
    }

    @Test
    public void aFavouriteFolderOpensInFolders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppPrefs.setOnboardingShown(context, true);
        // Granted before the activity is built, so the folder's contents can be listed once it
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStorageDirectory(), "Kept");
        // Puts kept.pdf inside Kept, so the folder listing has exactly one known entry.
        RecordingMainActivity.file(folder, "kept.pdf");
        // Stored before the activity starts, so the favourites screen lists the folder as row 0.
        FavoriteFilesPrefs.getInstance().d(context, new e_2(1, folder));
        RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        RecordingMainActivity.show(activity, R.id.nav_favorites);

        // Clicking a folder row switches to the Folders screen showing that folder rather than
        // opening a document.
        RecordingMainActivity.click(activity, 0);
        assertEquals("Folders", activity.getTitle().toString());
        assertEquals(Collections.singletonList("kept.pdf"), RecordingMainActivity.names(activity));
    }
}
