// Stand-in for the PDF engine's page iterator (com.soldebex.pdf.k), over a PDFBox document's pages.
package com.soldebex.pdf;

import java.util.Iterator;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

public class k {

    private final Iterator<PDPage> pages;

    k(PDDocument document) {
        pages = document.getPages().iterator();
    }

    public boolean hasNext() {
        return pages.hasNext();
    }

    /**
     * The next page.
     */
    public Page a() {
        return new Page(pages.next());
    }
}
