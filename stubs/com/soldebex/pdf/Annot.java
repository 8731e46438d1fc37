// Stand-in for the PDF engine's annotation (com.soldebex.pdf.Annot): a handle the viewer passes back to the engine.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import com.soldebex.sdf.Obj;
import com.soldebex.sdf.ObjSet;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class Annot {

    long handle;
    private final Object owner;
    private PDAnnotation annotation;

    /**
     * The annotation types as the engine numbers them (12 is a stamp).
     */
    private static final List<String> TYPES = Arrays.asList("Text", "Link", "FreeText", "Line", "Square",
            "Circle", "Polygon", "PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret",
            "Ink", "Popup", "FileAttachment", "Sound", "Movie", "Widget", "Screen", "PrinterMark", "TrapNet",
            "Watermark", "3D", "Redact");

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

    Annot(PDAnnotation annotation) {
        this(0, null);
        this.annotation = annotation;
    }

    /**
     * Whether the annotation is there.
     */
    public boolean a() {
        return annotation != null;
    }

    /**
     * Its type number; -1 for a type not in the list.
     */
    public int c() {
        return TYPES.indexOf(annotation.getSubtype());
    }

    /**
     * Its dictionary: each key with its value as a string.
     */
    public Obj b() throws PDFNetException {
        Obj dict = new ObjSet().createDict();
        for (COSName key : annotation.getCOSObject().keySet()) {
            dict.putString(key.getName(), String.valueOf(annotation.getCOSObject().getDictionaryObject(key)));
        }
        return dict;
    }

    /**
     * Removes the annotation from the page.
     */
    public void a(Page page) throws PDFNetException {
        try {
            List<PDAnnotation> annotations = page.getPDPage().getAnnotations();
            annotations.removeIf(a -> a.getCOSObject() == annotation.getCOSObject());
            page.getPDPage().setAnnotations(annotations);
        } catch (IOException e) {
            throw new PDFNetException("annotations", e);
        }
    }

    /**
     * The annotation's type as the PDF names it ("Text", "Square", "FileAttachment", ...).
     */
    public String getSubtype() {
        return annotation.getSubtype();
    }

    /**
     * Its text; null when it has none.
     */
    public String getContents() {
        return annotation.getContents();
    }
}
