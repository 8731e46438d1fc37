/*
 * Checks the PDF view control against a real three-page file that PDFBox writes into a JUnit
 * temporary folder. One test lays the view out in a plain activity, loads the document and steps
 * through its pages. The other expects the library's PDF exception when a text file is opened as a
 * document. threePages creates a fixed file name, so it can be called only once per test.
 */
package com.soldebex.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.soldebex.common.PDFNetException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PDFViewCtrlTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Saves three empty A4 pages and returns the path; try-with-resources closes the document
     * after saving.
     */
    private String threePages() throws IOException {
        File file = folder.newFile("three.pdf");
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                document.addPage(new PDPage(PDRectangle.A4));
            }
            document.save(file);
        }
        return file.getPath();
    }

    @Test
    public void showsADocumentAndGoesToItsPages() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PDFViewCtrl view = new PDFViewCtrl(activity, null);
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        view.setDoc(new PDFDoc(threePages()));
        // Runs the queued main-looper work so that layout and document loading finish before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(view.getWidth() > 0);
        assertEquals(3, view.getPageCount());
        // Pages are numbered from 1, and a newly set document starts on the first one.
        assertEquals(1, view.getCurrentPage());
        // getPageRect(2) returns true and also moves the current page to 2, as the next assertion
        // shows.
        assertTrue(view.getPageRect(2));
        assertEquals(2, view.getCurrentPage());
        // From page 2, goToNextPage reports true and reaches page 3.
        assertTrue(view.goToNextPage());
        assertEquals(3, view.getCurrentPage());
    }

    @Test(expected = PDFNetException.class)
    public void aFileThatIsNotAPdfIsRefused() throws Exception {
        // The .pdf name alone does not get a file accepted; the plain-text content is what makes
        // the constructor throw.
        File file = folder.newFile("notes.pdf");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("plain text, not a PDF");
        }
        new PDFDoc(file.getPath());
    }
}
