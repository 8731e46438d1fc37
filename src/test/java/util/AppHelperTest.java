/*
 * Covers the app helper's checks and UI helpers under Robolectric. These are email validation,
 * network state from the connectivity service, the rules for when to ask for a rating, the rating
 * dialog and its never button, and shortcut icons built from page thumbnails. The rating tests
 * work through preferences: counters and dates are set in AppPrefs and shouldShowRatingDialog is
 * read after each change. Each step in ratingPromptRules therefore depends on the state left by
 * the earlier ones. The icon test runs with native graphics so that real pixels can be read back.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.pelvivik.pdfconverter.pdf.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import viewer.CompleteReaderMainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void emailCheck() {
        assertTrue(AppHelper.isValidEmail("name@example.com"));
        // An address fails both with a missing dot-separated domain part and with a missing @.
        assertFalse(AppHelper.isValidEmail("name@example"));
        assertFalse(AppHelper.isValidEmail("name.example.com"));
    }

    @Test
    public void networkState() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A connected Wi-Fi network counts as connected.
        assertTrue(AppHelper.isNetworkConnected(context));
        shadowOf(manager).setActiveNetworkInfo(null);
        // No active network, or a null context, gives false rather than an exception.
        assertFalse(AppHelper.isNetworkConnected(context));
        assertFalse(AppHelper.isNetworkConnected(null));
    }

    @Test
    public void ratingPromptRules() {
        // By count: more openings than the interval (5).
        for (int i = 0; i < 5; i++) {
            AppPrefs.incrementNagOpenAppCount(context);
        }
        // Five openings only equal the interval of 5, so no prompt; the sixth passes it.
        assertFalse(AppHelper.shouldShowRatingDialog(context));
        AppPrefs.incrementNagOpenAppCount(context);
        assertTrue(AppHelper.shouldShowRatingDialog(context));

        // Asked later: the long interval must have passed and the use be above its minimum (10).
        AppPrefs.setNagShouldNagWayLater(context, true);
        // The mode is now later prompting with the last prompt 92 days back, but the count so far
        // of 6 is not above 10, so the answer is false.
        AppPrefs.setNagDateLastNag(context, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(92));
        assertFalse(AppHelper.shouldShowRatingDialog(context));
        for (int i = 0; i < 5; i++) {
            AppPrefs.incrementNagOpenAppCount(context);
        }
        // Five more openings make 11, which is above 10, so the prompt is due.
        assertTrue(AppHelper.shouldShowRatingDialog(context));
        AppPrefs.setNagDateLastNag(context, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(90));
        // At 90 days back the long interval has not passed, while 92 days had, so the answer turns
        // false again despite the count.
        assertFalse(AppHelper.shouldShowRatingDialog(context));

        // By date: days since the last prompt.
        AppPrefs.setNagShouldNagWayLater(context, false);
        // In date mode, 5 days since the last prompt is too few and 6 are enough.
        AppPrefs.setNagDialogFrequencyType(context, true);
        AppPrefs.setNagDateLastNag(context, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(5));
        assertFalse(AppHelper.shouldShowRatingDialog(context));
        AppPrefs.setNagDateLastNag(context, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6));
        assertTrue(AppHelper.shouldShowRatingDialog(context));

        AppPrefs.setNagShouldNag(context, false);
        // Turning prompting off makes the answer false regardless of the counters and dates set
        // above.
        assertFalse(AppHelper.shouldShowRatingDialog(context));
    }

    @Test
    public void ratingPromptShowsAndNeverStopsIt() {
        FragmentActivity activity = Robolectric.buildActivity(CompleteReaderMainActivity.class).setup().get();
        // No openings have been counted yet, so the helper adds no dialog.
        AppHelper.showRateDialogIfNeeded(activity, false);
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("rate_and_review_dialog"));

        // Six openings, one past the interval, make the dialog show, and one showing is recorded.
        for (int i = 0; i < 6; i++) {
            AppPrefs.incrementNagOpenAppCount(activity);
        }
        AppHelper.showRateDialogIfNeeded(activity, false);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rate_and_review_dialog");
        assertNotNull(dialog);
        assertEquals(1, AppPrefs.getNagDialogShownTimes(activity));

        // The never button turns prompting off and resets the open counter to 0, so the check
        // stays false afterwards.
        dialog.getDialog().findViewById(R.id.dialog_rate_and_review_button_never).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(AppPrefs.getNagShouldNag(activity));
        assertEquals(0, AppPrefs.getNagOpenAppCount(activity));
        assertFalse(AppHelper.shouldShowRatingDialog(activity));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shortcutIconCentresTheThumbnailOnATransparentSquare() throws Exception {
        // A 60 by 80 red thumbnail, taller than wide, saved as PNG for the helper to read.
        Bitmap thumb = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(Color.RED);
        File png = new File(context.getCacheDir(), "thumb.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The expected icon side is 48 dp converted to pixels for the current density.
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);

        Bitmap icon = bitmap(AppHelper.createShortcutIcon(context, png.getPath()).loadDrawable(context));
        assertEquals(size, icon.getWidth());
        assertEquals(size, icon.getHeight());
        // The thumbnail covers the centre while opposite corners stay fully transparent, so it
        // does not fill the whole square.
        assertEquals(Color.RED, icon.getPixel(size / 2, size / 2));
        assertEquals(0, Color.alpha(icon.getPixel(0, 0)));
        assertEquals(0, Color.alpha(icon.getPixel(size - 1, size - 1)));

        // Without a thumbnail the app's default icon stands in.
        Bitmap fallback = bitmap(AppHelper.createShortcutIcon(context, new File(context.getCacheDir(), "none.png").getPath())
                .loadDrawable(context));
        // A path with no file still yields a square of the same size, and its centre pixel is
        // checked against a fixed value.
        assertEquals(size, fallback.getWidth());
        assertEquals(0xFF3F6FB5, fallback.getPixel(size / 2, size / 2));
    }

    /**
     * Expects the loaded drawable to be a BitmapDrawable; any other kind would throw
     * ClassCastException.
     */
    private static Bitmap bitmap(android.graphics.drawable.Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap();
    }
}
