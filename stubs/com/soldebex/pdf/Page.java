// Stand-in for the PDF engine's page (com.soldebex.pdf.Page), read through PDFBox.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class Page {

    private final PDPage page;

    Page(PDPage page) {
        this.page = page;
    }

    /**
     * The page's own rotation in quarter turns clockwise, 0 to 3.
     */
    public int getRotation() {
        return ((page.getRotation() / 90) % 4 + 4) % 4;
    }

    /**
     * Box types: 0 media, 1 crop, 2 bleed, 3 trim, 4 art.
     */
    public Rect getBox(int type) throws PDFNetException {
        PDRectangle r;
        switch (type) {
            case 1:
                r = page.getCropBox();
                break;
            case 2:
                r = page.getBleedBox();
                break;
            case 3:
                r = page.getTrimBox();
                break;
            case 4:
                r = page.getArtBox();
                break;
            default:
                r = page.getMediaBox();
                break;
        }
        return new Rect(r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY());
    }

    public Rect getMediaBox() throws PDFNetException {
        return getBox(0);
    }

    /**
     * Width of the crop box as shown, after the page's rotation.
     */
    public double getPageWidth() throws PDFNetException {
        Rect r = getBox(1);
        return getRotation() % 2 == 0 ? r.getWidth() : r.getHeight();
    }

    public double getPageHeight() throws PDFNetException {
        Rect r = getBox(1);
        return getRotation() % 2 == 0 ? r.getHeight() : r.getWidth();
    }

    public double g() throws PDFNetException {
        return getPageWidth();
    }

    public double h() throws PDFNetException {
        return getPageHeight();
    }

    /**
     * The number of annotations on the page.
     */
    public int j() throws PDFNetException {
        try {
            return page.getAnnotations().size();
        } catch (IOException e) {
            throw new PDFNetException("annotations", e);
        }
    }

    /**
     * The annotation at the index.
     */
    public Annot c(int index) throws PDFNetException {
        try {
            return new Annot(page.getAnnotations().get(index));
        } catch (IOException e) {
            throw new PDFNetException("annotations", e);
        }
    }

    PDPage getPDPage() {
        return page;
    }

    /**
     * Turns the page to the given quarter turns clockwise.
     */
    public void setRotation(int quarterTurns) {
        page.setRotation((quarterTurns % 4 + 4) % 4 * 90);
    }

    public void setCropBox(Rect box) {
        page.setCropBox(new PDRectangle((float) Math.min(box.getX1(), box.getX2()), (float) Math.min(box.getY1(), box.getY2()),
                (float) box.getWidth(), (float) box.getHeight()));
    }

    /**
     * The box around what the page draws, its visible annotations included, within its crop box;
     * the crop box when it draws nothing.
     */
    public Rect getContentBox() throws PDFNetException {
        PDRectangle crop = page.getCropBox();
        Rectangle2D cropBox = new Rectangle2D.Float(crop.getLowerLeftX(), crop.getLowerLeftY(), crop.getWidth(), crop.getHeight());
        ContentScanner scanner = new ContentScanner(page);
        try {
            scanner.processPage(page);
            for (PDAnnotation annotation : page.getAnnotations()) {
                PDRectangle r = annotation.getRectangle();
                if (r != null && !annotation.isHidden() && !annotation.isNoView()) {
                    scanner.mark(new Rectangle2D.Float(r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight()));
                }
            }
        } catch (IOException e) {
            throw new PDFNetException("getContentBox", e);
        }
        Rectangle2D box = scanner.bounds == null ? cropBox : cropBox.createIntersection(scanner.bounds);
        if (box.isEmpty()) {
            box = cropBox;
        }
        return new Rect(box.getMinX(), box.getMinY(), box.getMaxX(), box.getMaxY());
    }
}
