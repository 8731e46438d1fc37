// Stand-in for the PDF engine's document conversion (com.soldebex.pdf.DocumentConversion): the document it gives.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DocumentConversion {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, DocumentConversion> conversions = new ConcurrentHashMap<>();

    private final long handle = nextHandle.getAndIncrement();
    private final PDFDoc doc;
    private final String error;

    DocumentConversion(PDFDoc doc, String error) {
        this.doc = doc;
        this.error = error;
        conversions.put(handle, this);
    }

    public static DocumentConversion fromHandle(long handle) {
        return conversions.get(handle);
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

    public String getErrorString() {
        return error;
    }

    public PDFDoc getDoc() {
        return doc;
    }
}
