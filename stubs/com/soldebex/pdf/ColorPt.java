// Stand-in for the PDF engine's colour point (com.soldebex.pdf.ColorPt): a handle the viewer passes on.
package com.soldebex.pdf;

public class ColorPt {

    private final long handle;

    public ColorPt(long handle) {
        this.handle = handle;
    }

    public long getHandle() {
        return handle;
    }
}
