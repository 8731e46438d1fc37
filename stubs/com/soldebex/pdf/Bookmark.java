// Stand-in for the PDF engine's bookmark (com.soldebex.pdf.Bookmark): an item of the document's outline,
// read through PDFBox.
package com.soldebex.pdf;

import java.io.IOException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

public class Bookmark {

    private final PDDocument document;
    private final PDOutlineItem item;

    Bookmark(PDDocument document, PDOutlineItem item) {
        this.document = document;
        this.item = item;
    }

    static Bookmark of(PDDocument document, PDOutlineItem item) {
        return item == null ? null : new Bookmark(document, item);
    }

    public String getTitle() {
        return item.getTitle();
    }

    /**
     * The page the bookmark goes to, from 1; 0 for none.
     */
    public int getPageNumber() {
        try {
            PDPage page = item.findDestinationPage(document);
            return page == null ? 0 : document.getPages().indexOf(page) + 1;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The next bookmark at the same level; null after the last.
     */
    public Bookmark getNext() {
        return of(document, item.getNextSibling());
    }

    public Bookmark getFirstChild() {
        return of(document, item.getFirstChild());
    }
}
