// Stand-in for the PDF engine's rectangle (com.soldebex.pdf.Rect), in PDF units.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Rect {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Rect> rects = new ConcurrentHashMap<>();

    long handle;
    private double x1, y1, x2, y2;

    public Rect() {
        handle = register(this);
    }

    /**
     * Copies the rectangle a handle stands for; an unknown handle gives an empty rectangle.
     */
    public Rect(long handle) {
        Rect r = rects.get(handle);
        if (r != null) {
            set(r.x1, r.y1, r.x2, r.y2);
        }
        this.handle = register(this);
    }

    public Rect(double x1, double y1, double x2, double y2) throws PDFNetException {
        set(x1, y1, x2, y2);
        handle = register(this);
    }

    private static long register(Rect r) {
        long h = nextHandle.getAndIncrement();
        rects.put(h, r);
        return h;
    }

    public void set(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public double getX1() {
        return x1;
    }

    public double getY1() {
        return y1;
    }

    public double getX2() {
        return x2;
    }

    public double getY2() {
        return y2;
    }

    public double getWidth() {
        return Math.abs(x2 - x1);
    }

    public double getHeight() {
        return Math.abs(y2 - y1);
    }
}
