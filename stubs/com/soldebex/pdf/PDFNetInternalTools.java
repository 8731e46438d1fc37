// Stand-in for the PDF engine's internal tools (com.soldebex.pdf.PDFNetInternalTools): the engine log and a document check.
package com.soldebex.pdf;

import android.util.Log;
import com.soldebex.common.PDFNetException;
import java.io.IOException;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDPage;

public class PDFNetInternalTools {

    public static void log(int level, String message, String file, int line) {
        Log.println(Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level)), "PDFNet", file + ":" + line + " " + message);
    }

    /**
     * True when the content of every page of the document can be read.
     */
    public static boolean a(PDFDoc doc) throws PDFNetException {
        try {
            for (PDPage page : doc.pdDocument().getPages()) {
                new PDFStreamParser(page).parse();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
