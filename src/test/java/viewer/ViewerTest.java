package viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static viewer.RecordingMainActivity.click;
import static viewer.RecordingMainActivity.idle;
import static viewer.RecordingMainActivity.names;
import static viewer.RecordingMainActivity.show;

import android.Manifest;
import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivik.pdfconverter.pdf.editor.R;
import com.soldebex.pdf.PDFViewCtrl;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import util.AppPrefs;

/**
 * The viewer's jobs, from the app's start: a file clicked in Folders opens in a tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    private File docs;

    @Before
    public void setUp() {
        AppPrefs.setOnboardingShown(RuntimeEnvironment.getApplication(), true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        docs = new File(android.os.Environment.getExternalStorageDirectory(), "Docs");
        docs.mkdirs();
    }

    static File pdf(File folder, String name, int pages) throws Exception {
        File file = new File(folder, name);
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage(PDRectangle.A4));
            }
            document.save(file);
        }
        return file;
    }

    /**
     * The app started, Folders shown, in the folder of the test's files.
     */
    private RecordingMainActivity folders() {
        RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        show(activity, R.id.nav_folders);
        click(activity, names(activity).indexOf("Docs"));
        return activity;
    }

    static TabbedHostFragment viewer(RecordingMainActivity activity) {
        return (TabbedHostFragment) activity.getSupportFragmentManager().findFragmentByTag("viewer");
    }

    /**
     * The current tab's "page n of m".
     */
    static String pageIndicator(RecordingMainActivity activity) {
        return ((TextView) viewer(activity).E().getView().findViewById(R.id.page_number_indicator)).getText().toString();
    }

    private static TabLayout tabs(Activity activity) {
        return activity.findViewById(R.id.doc_tabs);
    }

    private static String tabTitle(Activity activity, int index) {
        return ((TextView) tabs(activity).getTabAt(index).getCustomView().findViewById(R.id.tab_title)).getText().toString();
    }

    private static void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    @Test
    public void opensAThreePageFileInTabsAndMovesThroughItsPages() throws Exception {
        pdf(docs, "three.pdf", 3);
        pdf(docs, "two.pdf", 2);
        RecordingMainActivity activity = folders();

        click(activity, names(activity).indexOf("three.pdf"));
        assertEquals("three.pdf", tabTitle(activity, 0));
        assertEquals("Page 1 of 3", pageIndicator(activity));

        menu(activity, R.id.action_next_page);
        assertEquals("Page 2 of 3", pageIndicator(activity));
        menu(activity, R.id.action_previous_page);
        assertEquals("Page 1 of 3", pageIndicator(activity));
        menu(activity, R.id.action_go_to_page);
        AlertDialog goTo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) goTo.findViewById(android.R.id.edit)).setText("3");
        goTo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Page 3 of 3", pageIndicator(activity));

        PDFViewCtrl view = viewer(activity).E().A();
        double zoom = view.getZoom();
        menu(activity, R.id.action_zoom_in);
        assertTrue(view.getZoom() > zoom);

        activity.onBackPressed();
        click(activity, names(activity).indexOf("two.pdf"));
        assertEquals(2, tabs(activity).getTabCount());
        assertEquals("two.pdf", tabTitle(activity, 1));
        assertEquals("Page 1 of 2", pageIndicator(activity));

        tabs(activity).getTabAt(1).getCustomView().findViewById(R.id.tab_close).performClick();
        idle();
        assertEquals(1, tabs(activity).getTabCount());
        assertEquals("Page 3 of 3", pageIndicator(activity));

        activity.onBackPressed();
        show(activity, R.id.nav_recent);
        assertEquals(Arrays.asList("two.pdf", "three.pdf"), names(activity));
    }
}
