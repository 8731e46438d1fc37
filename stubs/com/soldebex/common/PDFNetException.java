// Stand-in for the PDF engine's exception type (com.soldebex.common.PDFNetException).
package com.soldebex.common;

public class PDFNetException extends Exception {

    public PDFNetException(String condition, long line, String file, String function, String message) {
        super(message);
    }

    /**
     * Wraps a failure of the library the stand-in hands document work to.
     */
    public PDFNetException(String function, Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
