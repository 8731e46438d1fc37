// Stand-in for the PDF engine's annotation (com.soldebex.pdf.Annot): a handle the viewer passes back to the engine.
package com.soldebex.pdf;

public class Annot {

    long handle;
    private final Object owner;

    public Annot(long handle, Object owner) {
        this.handle = handle;
        this.owner = owner;
    }

    /**
     * Annotations are identified by their handle.
     */
    public long getId() {
        return handle;
    }
}
