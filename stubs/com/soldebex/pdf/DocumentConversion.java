// Stand-in for the PDF engine's document conversion (com.soldebex.pdf.DocumentConversion): the document it gives.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import java.util.concurrent.atomic.AtomicLong;

public class DocumentConversion {

    private static final AtomicLong nextHandle = new AtomicLong(1);

    private final long handle = nextHandle.getAndIncrement();
    private final PDFDoc doc;

    DocumentConversion(PDFDoc doc) {
        this.doc = doc;
    }

    public long __GetHandle() {
        return handle;
    }

    /**
     * 0 success, 2 failure: the stand-in converts at once, so it is never 1 (in progress).
     */
    public int getConversionStatus() throws PDFNetException {
        return doc != null ? 0 : 2;
    }
}
