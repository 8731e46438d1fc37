/*
 * Starts the app with fresh preferences and walks the onboarding fragment: next moves one page,
 * skip jumps to the last page, and grant closes onboarding, requests the write-storage permission
 * and leaves the recent-files screen in the container. A second activity built in the same test
 * shares the application's saved state, so it opens straight on recent files.
 */
package viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pelvivik.pdfconverter.pdf.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import viewer.fragments.RecentFilesFragment;

/**
 * The first start shows the onboarding pages over the home screen; the second goes straight home.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void onboardingPagesThenGrantAsksForStorageAndTheSecondStartGoesHome() {
        CompleteReaderMainActivity activity = Robolectric.buildActivity(CompleteReaderMainActivity.class).setup().get();
        Fragment onboarding = activity.getSupportFragmentManager().findFragmentByTag("onboarding");
        assertNotNull(onboarding);
        View page = onboarding.getView();
        ViewPager pager = page.findViewById(R.id.view_pager);

        page.findViewById(R.id.next_button).performClick();
        // From page 0, next moves to index 1.
        assertEquals(1, pager.getCurrentItem());
        page.findViewById(R.id.skip_button).performClick();
        // On Marshmallow and later the last page asks for the storage permission.
        assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
        // The last page has no skip button in its view hierarchy.
        assertNull(page.findViewById(R.id.skip_button));
        page.findViewById(R.id.grant_button).performClick();
        // Idling lets the fragment removal and permission request posted by the grant click
        // complete.
        RecordingMainActivity.idle();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("onboarding"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RecentFilesFragment);

        // The first start already marked onboarding as done, so this start shows no onboarding.
        CompleteReaderMainActivity second = Robolectric.buildActivity(CompleteReaderMainActivity.class).setup().get();
        assertNull(second.getSupportFragmentManager().findFragmentByTag("onboarding"));
        assertTrue(second.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RecentFilesFragment);
    }
}
