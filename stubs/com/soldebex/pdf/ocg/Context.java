// Stand-in for the PDF engine's optional-content context (com.soldebex.pdf.ocg.Context): a handle.
package com.soldebex.pdf.ocg;

public class Context {

    private final long handle;

    private Context(long handle) {
        this.handle = handle;
    }

    public static Context create(long handle, Object owner) {
        return new Context(handle);
    }

    public long getHandle() {
        return handle;
    }
}
