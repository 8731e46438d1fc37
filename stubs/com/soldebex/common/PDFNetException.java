// Stand-in for the PDF engine's exception type (com.soldebex.common.PDFNetException).
package com.soldebex.common;

public class PDFNetException extends Exception {

    private final long code;
    private final String file;
    private final String function;

    public PDFNetException(String condition, long line, String file, String function, String message) {
        super(message);
        this.code = line;
        this.file = file;
        this.function = function;
    }

    /**
     * Wraps a failure of the library the stand-in hands document work to.
     */
    public PDFNetException(String function, Throwable cause) {
        super(cause.getMessage(), cause);
        this.code = 0;
        this.file = null;
        this.function = function;
    }

    public String getFunction() {
        return function;
    }
}
