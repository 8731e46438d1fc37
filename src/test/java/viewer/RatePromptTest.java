/*
 * Counts app starts through repeated activity builds sharing one application, then opens a
 * document through a view intent and checks whether the rate dialog fragment appears. The count
 * persists between starts within a test, so a second startThenOpen call adds to the first. Rate
 * and never both dismiss the dialog, and never keeps it away on later starts.
 */
package viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static viewer.RecordingMainActivity.idle;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;

import com.pelvivik.pdfconverter.pdf.editor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import util.AppPrefs;

/**
 * The rate prompt: the app's starts are counted, and after enough of them opening a document shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    private File pdf;

    @Before
    public void setUp() throws Exception {
        // Starts go to the home screen, skipping onboarding.
        AppPrefs.setOnboardingShown(RuntimeEnvironment.getApplication(), true);
        pdf = ViewerTest.pdf(RuntimeEnvironment.getApplication().getFilesDir(), "a.pdf", 1);
    }

    /**
     * The app started the times, the last time to open the document (the home-screen shortcut's intent).
     */
    private CompleteReaderMainActivity startThenOpen(int starts) {
        // Builds starts minus one plain activities, and the last start carries the view intent, so
        // starts counts every launch; startThenOpen(1) adds a single one.
        for (int i = 1; i < starts; i++) {
            Robolectric.buildActivity(CompleteReaderMainActivity.class).setup();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(pdf.getAbsolutePath()), "application/pdf");
        CompleteReaderMainActivity activity = Robolectric.buildActivity(CompleteReaderMainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static DialogFragment prompt(CompleteReaderMainActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rate_and_review_dialog");
    }

    @Test
    public void afterEnoughOpeningsTheViewerPromptsAndRateOpensTheStore() {
        // Five starts are not enough; one more makes six, and the prompt shows.
        assertNull(prompt(startThenOpen(5)));
        CompleteReaderMainActivity activity = startThenOpen(1);
        assertNotNull(prompt(activity));

        prompt(activity).getDialog().findViewById(R.id.dialog_rate_and_review_button_rate).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link uses the market: scheme with the app's package name, and the click also
        // dismisses the prompt.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertNull(prompt(activity));
    }

    @Test
    public void neverStopsThePrompts() {
        CompleteReaderMainActivity activity = startThenOpen(6);
        prompt(activity).getDialog().findViewById(R.id.dialog_rate_and_review_button_never).performClick();
        idle();
        assertNull(prompt(activity));

        // Six further starts, twelve in all, still show nothing once never was chosen.
        assertNull(prompt(startThenOpen(6)));
    }
}
