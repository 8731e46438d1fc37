package viewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.pelvivik.pdfconverter.pdf.editor.R;
import com.soldebex.pdf.controls.q;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The main activity, with the helpers the cloud tests drive it and its viewer with, and the wait of the tests
 * against the local servers.
 */
public class OpeningMainActivity extends CompleteReaderMainActivity {

    /**
     * Picks the item of the options menu (the screen's items are in it too).
     */
    public void chooseMenu(int itemId) {
        idle();
        Toolbar bar = findViewById(android.support.v7.appcompat.R.id.action_bar);
        bar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /**
     * The viewer's current tab; null while there is none.
     */
    public q tab() {
        TabbedHostFragment viewer = (TabbedHostFragment) getSupportFragmentManager().findFragmentByTag("viewer");
        return viewer != null ? viewer.E() : null;
    }

    /**
     * The current tab's title and "page n of m".
     */
    public String shownTab() {
        TabLayout tabs = findViewById(R.id.doc_tabs);
        TabLayout.Tab tab = tabs.getTabAt(tabs.getSelectedTabPosition());
        return ((TextView) tab.getCustomView().findViewById(R.id.tab_title)).getText() + ": "
                + ((TextView) tab().getView().findViewById(R.id.page_number_indicator)).getText();
    }

    /**
     * Turns the current tab's first page (an edit) and closes the tab, which saves it.
     */
    public void editAndCloseTab() throws Exception {
        tab().A().getDoc().getPage(1).setRotation(1);
        tab().ab();
        TabLayout tabs = findViewById(R.id.doc_tabs);
        tabs.getTabAt(tabs.getSelectedTabPosition()).getCustomView().findViewById(R.id.tab_close).performClick();
        idle();
    }

    /**
     * Writes a PDF of blank pages.
     */
    public static File pdf(File file, int pages) throws IOException {
        file.getParentFile().mkdirs();
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage(PDRectangle.A4));
            }
            document.save(file);
        }
        return file;
    }

    /**
     * The rotation of the PDF's first page, in degrees; -1 while it can't be read.
     */
    public static int rotation(File file) {
        try (PDDocument document = org.apache.pdfbox.Loader.loadPDF(file)) {
            return document.getPage(0).getRotation();
        } catch (IOException e) {
            return -1;
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper run (the servers answer on other threads) until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
