// Stand-in for the PDF engine's FDF document (com.soldebex.fdf.FDFDoc): a document's annotations, saved as XFDF by PDFBox.
package com.soldebex.fdf;

import com.soldebex.common.PDFNetException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotation;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class FDFDoc {

    private final FDFDocument fdf = new FDFDocument();

    /**
     * Takes the annotations of every page (those FDF knows), each marked with its page index.
     */
    public FDFDoc(PDDocument document) throws PDFNetException {
        List<FDFAnnotation> annotations = new ArrayList<>();
        try {
            int index = 0;
            for (PDPage page : document.getPages()) {
                for (PDAnnotation annotation : page.getAnnotations()) {
                    COSDictionary dict = new COSDictionary(annotation.getCOSObject());
                    dict.setInt(COSName.PAGE, index);
                    FDFAnnotation fdfAnnotation = FDFAnnotation.create(dict);
                    if (fdfAnnotation != null) {
                        // a type that FDF does not carry stays out
                        annotations.add(fdfAnnotation);
                    }
                }
                index++;
            }
        } catch (IOException e) {
            throw new PDFNetException("FDFDoc", e);
        }
        fdf.getCatalog().getFDF().setAnnotations(annotations);
    }

    /**
     * Saves as XFDF.
     */
    public void a(String path) throws PDFNetException {
        try {
            fdf.saveXFDF(new File(path));
        } catch (IOException e) {
            throw new PDFNetException("saveXFDF", e);
        }
    }

    /**
     * Closes it.
     */
    public void a() throws PDFNetException {
        try {
            fdf.close();
        } catch (IOException e) {
            throw new PDFNetException("close", e);
        }
    }
}
