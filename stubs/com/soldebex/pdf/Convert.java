// Stand-in for the PDF engine's converter (com.soldebex.pdf.Convert): only PDF input, opened through PDFBox.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import com.soldebex.filters.Filter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Convert {

    public static DocumentConversion universalConversion(String path, ConversionSettings settings) throws PDFNetException {
        try {
            return new DocumentConversion(new PDFDoc(path));
        } catch (PDFNetException e) {
            return new DocumentConversion(null);
        }
    }

    public static DocumentConversion universalConversion(Filter filter, ConversionSettings settings) throws PDFNetException {
        try {
            File tmp = File.createTempFile("conversion", ".pdf");
            tmp.deleteOnExit();
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(filter.getData());
            } finally {
                out.close();
            }
            return universalConversion(tmp.getPath(), settings);
        } catch (IOException e) {
            throw new PDFNetException("universalConversion", e);
        }
    }
}
