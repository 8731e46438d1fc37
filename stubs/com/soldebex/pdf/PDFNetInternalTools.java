// Stand-in for the PDF engine's internal tools (com.soldebex.pdf.PDFNetInternalTools): the engine log.
package com.soldebex.pdf;

import android.util.Log;

public class PDFNetInternalTools {

    public static void log(int level, String message, String file, int line) {
        Log.println(Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level)), "PDFNet", file + ":" + line + " " + message);
    }
}
