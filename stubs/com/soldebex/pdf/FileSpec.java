// Stand-in for the PDF engine's file specification (com.soldebex.pdf.FileSpec): a file a document carries, read through PDFBox.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

public class FileSpec {

    private final PDComplexFileSpecification spec;

    FileSpec(PDComplexFileSpecification spec) {
        this.spec = spec;
    }

    PDEmbeddedFile embedded() {
        return spec.getEmbeddedFileUnicode() != null ? spec.getEmbeddedFileUnicode() : spec.getEmbeddedFile();
    }

    /**
     * The file's name, as the document gives it.
     */
    public String c() {
        return spec.getFileUnicode() != null ? spec.getFileUnicode() : spec.getFilename();
    }

    /**
     * Writes the file's bytes to out, and leaves it open.
     */
    public void writeTo(OutputStream out) throws PDFNetException {
        try (InputStream in = embedded().createInputStream()) {
            in.transferTo(out);
        } catch (IOException e) {
            throw new PDFNetException("writeTo", e);
        }
    }
}
