// Stand-in for the PDF engine's global settings (com.soldebex.pdf.PDFNet). The stand-in needs no
// initialisation: the view's engine calls are answered by ShadowPDFViewCtrl, the documents by PDFBox.
package com.soldebex.pdf;

public class PDFNet {

    private static boolean javaScriptEnabled = true;

    public static void enableJavaScript(boolean enable) {
        javaScriptEnabled = enable;
    }
}
