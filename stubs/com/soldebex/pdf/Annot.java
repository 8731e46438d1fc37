// Stand-in for the PDF engine's annotation (com.soldebex.pdf.Annot): a handle the viewer passes back to the engine.
package com.soldebex.pdf;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class Annot {

    long handle;
    private final Object owner;
    private final PDAnnotation annotation;

    public Annot(long handle, Object owner) {
        this.handle = handle;
        this.owner = owner;
        this.annotation = null;
    }

    /**
     * An annotation read from a page.
     */
    Annot(PDAnnotation annotation) {
        this.owner = null;
        this.annotation = annotation;
    }

    /**
     * Annotations are identified by their handle.
     */
    public long getId() {
        return handle;
    }

    /**
     * The annotation's type as the PDF names it ("Text", "Square", "FileAttachment", ...); null for
     * one known only by its handle.
     */
    public String getSubtype() {
        return annotation != null ? annotation.getSubtype() : null;
    }

    /**
     * Its text; null when it has none.
     */
    public String getContents() {
        return annotation != null ? annotation.getContents() : null;
    }
}
