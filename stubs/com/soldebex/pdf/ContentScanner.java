// Part of the PDF engine stand-in: measures what a page's content draws (no pixels), with PDFBox.
package com.soldebex.pdf;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

class ContentScanner extends PDFGraphicsStreamEngine {

    /**
     * The largest width and height (PDF units) each image is drawn at.
     */
    final Map<COSBase, float[]> imageSizes = new HashMap<>();
    /**
     * The box around all that is drawn, in the page's units; null while nothing is.
     */
    Rectangle2D bounds;

    private Rectangle2D path;
    private final Point2D.Float current = new Point2D.Float();

    ContentScanner(PDPage page) {
        super(page);
    }

    void mark(Rectangle2D r) {
        if (r != null) {
            bounds = bounds == null ? r.getBounds2D() : bounds.createUnion(r);
        }
    }

    private void addToPath(double x, double y) {
        if (path == null) {
            path = new Rectangle2D.Double(x, y, 0, 0);
        } else {
            path.add(x, y);
        }
    }

    private void drawPath() {
        mark(path);
        path = null;
    }

    /**
     * Marks the box (x1, y1)-(x2, y2) of a space that m takes to the page's.
     */
    private void markBox(Matrix m, float x1, float y1, float x2, float y2) {
        Rectangle2D r = new Rectangle2D.Double();
        r.setFrameFromDiagonal(m.transformPoint(x1, y1), m.transformPoint(x2, y2));
        r.add(m.transformPoint(x1, y2));
        r.add(m.transformPoint(x2, y1));
        mark(r);
    }

    @Override
    public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
        for (Point2D p : new Point2D[] {p0, p1, p2, p3}) {
            addToPath(p.getX(), p.getY());
        }
        current.setLocation(p0);
    }

    @Override
    public void drawImage(PDImage image) {
        Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
        markBox(ctm, 0, 0, 1, 1);
        if (image instanceof PDImageXObject) {
            float[] size = imageSizes.computeIfAbsent(((PDImageXObject) image).getCOSObject(), k -> new float[2]);
            size[0] = Math.max(size[0], ctm.getScalingFactorX());
            size[1] = Math.max(size[1], ctm.getScalingFactorY());
        }
    }

    @Override
    public void clip(int windingRule) {
    }

    @Override
    public void moveTo(float x, float y) {
        addToPath(x, y);
        current.setLocation(x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        moveTo(x, y);
    }

    @Override
    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        addToPath(x1, y1);
        addToPath(x2, y2);
        moveTo(x3, y3);
    }

    @Override
    public Point2D getCurrentPoint() {
        return current;
    }

    @Override
    public void closePath() {
    }

    @Override
    public void endPath() {
        path = null;
    }

    @Override
    public void strokePath() {
        drawPath();
    }

    @Override
    public void fillPath(int windingRule) {
        drawPath();
    }

    @Override
    public void fillAndStrokePath(int windingRule) {
        drawPath();
    }

    @Override
    public void shadingFill(COSName shadingName) {
        mark(getGraphicsState().getCurrentClippingPath().getBounds2D());
    }

    /**
     * A glyph takes its advance across and, up, from a fifth of the font size below the baseline
     * to the font size above it.
     */
    @Override
    protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement) throws IOException {
        markBox(textRenderingMatrix, 0, -0.2f, displacement.getX(), 1);
    }
}
