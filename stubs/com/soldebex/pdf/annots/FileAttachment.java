// Stand-in for the PDF engine's file attachment (com.soldebex.pdf.annots.FileAttachment): a file a
// document carries, by an attachment annotation or in its embedded-files list.
package com.soldebex.pdf.annots;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.FileSpec;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileAttachment {

    private final FileSpec spec;

    public FileAttachment(FileSpec spec) {
        this.spec = spec;
    }

    public FileSpec s() {
        return spec;
    }

    /**
     * Writes the file to the path.
     */
    public void c(String path) throws PDFNetException {
        try (OutputStream out = new FileOutputStream(path)) {
            spec.writeTo(out);
        } catch (IOException e) {
            throw new PDFNetException("export", e);
        }
    }
}
