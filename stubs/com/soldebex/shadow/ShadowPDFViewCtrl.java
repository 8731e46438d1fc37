// Stand-in for the PDF engine behind com.soldebex.pdf.PDFViewCtrl's native methods: a Robolectric shadow
// (named in robolectric.properties). It lays the pages out at their sizes times the zoom, with spacing, keeps
// the scroll position, zoom, view modes, current page and page navigation, and renders nothing. Native
// methods it does not answer return Robolectric's defaults. It converts nothing: a conversion opened in the
// view is reported failed.
package com.soldebex.shadow;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.Rect;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(value = PDFViewCtrl.class, isInAndroidSdk = false)
public class ShadowPDFViewCtrl extends ShadowViewGroup {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Engine> engines = new ConcurrentHashMap<>();

    // view modes and presentation modes, as PDFViewCtrl numbers them
    private static final int FIT_PAGE = 0, FIT_WIDTH = 1, FIT_HEIGHT = 2, ZOOM = 3;
    private static final int FACING = 3, FACING_CONT = 4, FACING_COVER = 5, FACING_COVER_CONT = 6;

    /**
     * One view's layout. Coordinates are pixels on the canvas: the current row of pages, or every row in the
     * continuous modes; the screen shows the canvas from the scroll position on.
     */
    static final class Engine {
        Object callback;
        PDFDoc doc;
        double[] width = new double[0], height = new double[0], x0 = new double[0], y0 = new double[0];
        int viewWidth, viewHeight;
        double zoom = 1;
        int viewMode = FIT_PAGE, refViewMode = FIT_PAGE, presentationMode = 1;
        int current;
        double scrollX, scrollY;
        // gap between pages in a row, gap between rows, margin left and right, margin above and below
        int[] spacing = {10, 10, 5, 5};

        int pageCount() {
            return width.length;
        }

        boolean continuous() {
            return presentationMode % 2 == 0;
        }

        List<int[]> rows() {
            List<int[]> rows = new ArrayList<>();
            int n = pageCount();
            boolean facing = presentationMode == FACING || presentationMode == FACING_CONT;
            boolean cover = presentationMode == FACING_COVER || presentationMode == FACING_COVER_CONT;
            int p = 1;
            if (cover && n > 0) {
                rows.add(new int[]{1});
                p = 2;
            }
            while (p <= n) {
                if ((facing || cover) && p + 1 <= n) {
                    rows.add(new int[]{p, p + 1});
                    p += 2;
                } else {
                    rows.add(new int[]{p});
                    p++;
                }
            }
            return rows;
        }

        int[] rowOf(int page) {
            for (int[] row : rows()) {
                for (int p : row) {
                    if (p == page) {
                        return row;
                    }
                }
            }
            return new int[0];
        }

        // canvas ids as PDFViewCtrl counts them: even in FACING, odd in FACING_COVER, else the page
        int canvasId(int[] row) {
            if (row.length == 0) {
                return 0;
            }
            int p = row[0];
            if (presentationMode == FACING || presentationMode == FACING_CONT) {
                return p % 2 == 0 ? p : p + 1;
            }
            if (presentationMode == FACING_COVER || presentationMode == FACING_COVER_CONT) {
                return p % 2 == 0 ? p + 1 : p;
            }
            return p;
        }

        List<int[]> canvasRows(int canvasId) {
            List<int[]> rows = rows();
            if (continuous()) {
                return rows;
            }
            List<int[]> canvas = new ArrayList<>();
            for (int[] row : rows) {
                if (canvasId(row) == canvasId) {
                    canvas.add(row);
                }
            }
            return canvas;
        }

        int currentCanvas() {
            return canvasId(rowOf(current));
        }

        double rowWidth(int[] row, double z) {
            double w = spacing[0] * (row.length - 1);
            for (int p : row) {
                w += width[p - 1] * z;
            }
            return w;
        }

        double rowHeight(int[] row, double z) {
            double h = 0;
            for (int p : row) {
                h = Math.max(h, height[p - 1] * z);
            }
            return h;
        }

        /**
         * Page rectangles of a canvas, five values a page (page, x1, y1, x2, y2), then its width and height.
         */
        double[] layout(int canvasId) {
            List<int[]> rows = canvasRows(canvasId);
            double contentW = 0, contentH = spacing[1] * Math.max(0, rows.size() - 1);
            for (int[] row : rows) {
                contentW = Math.max(contentW, rowWidth(row, zoom));
                contentH += rowHeight(row, zoom);
            }
            contentW += 2 * spacing[2];
            contentH += 2 * spacing[3];
            double canvasW = Math.max(contentW, viewWidth), canvasH = Math.max(contentH, viewHeight);
            List<Double> out = new ArrayList<>();
            double y = (canvasH - contentH) / 2 + spacing[3];
            for (int[] row : rows) {
                double rh = rowHeight(row, zoom);
                double x = (canvasW - rowWidth(row, zoom)) / 2;
                for (int p : row) {
                    double w = width[p - 1] * zoom, h = height[p - 1] * zoom;
                    double top = y + (rh - h) / 2;
                    out.add((double) p);
                    out.add(x);
                    out.add(top);
                    out.add(x + w);
                    out.add(top + h);
                    x += w + spacing[0];
                }
                y += rh + spacing[1];
            }
            double[] r = new double[out.size() + 2];
            for (int i = 0; i < out.size(); i++) {
                r[i] = out.get(i);
            }
            r[r.length - 2] = (int) Math.ceil(canvasW);
            r[r.length - 1] = (int) Math.ceil(canvasH);
            return r;
        }

        double[] rectOf(int page) {
            double[] l = layout(currentCanvas());
            for (int i = 0; i + 5 <= l.length - 2; i += 5) {
                if ((int) l[i] == page) {
                    return new double[]{l[i + 1], l[i + 2], l[i + 3], l[i + 4]};
                }
            }
            return null;
        }

        /**
         * The zoom that shows the page's row in the given mode; other modes keep the zoom.
         */
        double refZoom(int mode, int page) {
            int[] row = rowOf(page);
            if (row.length == 0 || viewWidth <= 0 || viewHeight <= 0) {
                return zoom;
            }
            double gaps = spacing[0] * (row.length - 1);
            double fitW = (viewWidth - 2.0 * spacing[2] - gaps) / (rowWidth(row, 1) - gaps);
            double fitH = (viewHeight - 2.0 * spacing[3]) / rowHeight(row, 1);
            switch (mode) {
                case FIT_PAGE:
                    return Math.min(fitW, fitH);
                case FIT_WIDTH:
                    return fitW;
                case FIT_HEIGHT:
                    return fitH;
                default:
                    return zoom;
            }
        }

        void clampScroll() {
            double[] l = layout(currentCanvas());
            scrollX = Math.max(0, Math.min(scrollX, l[l.length - 2] - viewWidth));
            scrollY = Math.max(0, Math.min(scrollY, l[l.length - 1] - viewHeight));
        }

        void fit() {
            if (viewMode != ZOOM && current > 0) {
                zoom = refZoom(viewMode, current);
            }
            clampScroll();
        }

        /**
         * In the continuous modes the current page is the one at the middle of the screen.
         */
        void followScroll() {
            if (!continuous()) {
                return;
            }
            double[] l = layout(currentCanvas());
            double mid = scrollY + viewHeight / 2.0;
            double best = Double.MAX_VALUE;
            for (int i = 0; i + 5 <= l.length - 2; i += 5) {
                double d = mid < l[i + 2] ? l[i + 2] - mid : mid > l[i + 4] ? mid - l[i + 4] : 0;
                if (d < best) {
                    best = d;
                    current = (int) l[i];
                }
            }
        }

        boolean goTo(int page) {
            if (page < 1 || page > pageCount()) {
                return false;
            }
            current = page;
            if (continuous()) {
                double[] r = rectOf(page);
                scrollY = r[1] - spacing[3];
            } else {
                scrollX = 0;
                scrollY = 0;
            }
            fit();
            return true;
        }

        boolean goToRow(int delta) {
            List<int[]> rows = rows();
            for (int i = 0; i < rows.size(); i++) {
                if (contains(rows.get(i), current)) {
                    int j = i + delta;
                    return j >= 0 && j < rows.size() && goTo(rows.get(j)[0]);
                }
            }
            return false;
        }

        private static boolean contains(int[] row, int page) {
            for (int p : row) {
                if (p == page) {
                    return true;
                }
            }
            return false;
        }

        int pageAt(double cx, double cy) {
            double[] l = layout(currentCanvas());
            for (int i = 0; i + 5 <= l.length - 2; i += 5) {
                if (cx >= l[i + 1] && cx <= l[i + 3] && cy >= l[i + 2] && cy <= l[i + 4]) {
                    return (int) l[i];
                }
            }
            return -1;
        }

        double[] canvasToPage(double cx, double cy, int page) {
            double[] r = rectOf(page);
            if (r == null) {
                return new double[]{cx / zoom, cy / zoom};
            }
            return new double[]{x0[page - 1] + (cx - r[0]) / zoom, y0[page - 1] + (r[3] - cy) / zoom};
        }

        double[] pageToCanvas(double px, double py, int page) {
            double[] r = rectOf(page);
            if (r == null) {
                return new double[]{px * zoom, py * zoom};
            }
            return new double[]{r[0] + (px - x0[page - 1]) * zoom, r[3] - (py - y0[page - 1]) * zoom};
        }
    }

    /**
     * An unknown or destroyed handle gets a fresh Engine that is not stored, so setters called on
     * it are lost and getters see the defaults.
     */
    private static Engine engine(long handle) {
        Engine e = engines.get(handle);
        return e != null ? e : new Engine();
    }

    @Implementation
    protected long[] PDFViewCtrlCreate(@ClassName("com.soldebex.pdf.PDFViewCtrl$RenderCallback") Object callback) {
        long handle = nextHandle.getAndIncrement();
        Engine e = new Engine();
        e.callback = callback;
        engines.put(handle, e);
        // The second handle is only the next number from the counter; nothing in this shadow looks
        // it up again.
        return new long[]{handle, nextHandle.getAndIncrement()};
    }

    /**
     * The engine cannot convert: it reports the conversion failed, as the engine's thread does, through the
     * view's callback.
     */
    @Implementation
    protected static void OpenUniversalDocumentNoDoc(long view, long conversion) throws ReflectiveOperationException {
        Object callback = engine(view).callback;
        java.lang.reflect.Method event = callback.getClass().getDeclaredMethod("PartDownloadedProcCallback",
                int.class, long.class, int.class, int.class, String.class, PDFViewCtrl.class);
        event.setAccessible(true);
        // Here the failure is reported at once, on the caller's thread and before this method
        // returns, with zero sizes, an empty message and no view.
        event.invoke(callback, PDFViewCtrl.ConversionEventType.FAILED.ordinal(), conversion, 0, 0, "", null);
    }

    @Implementation
    protected static void Destroy(long view) {
        engines.remove(view);
    }

    @Implementation
    protected static void SetDoc(long view, long docHandle) throws PDFNetException {
        Engine e = engine(view);
        PDFDoc doc = PDFDoc.__Create(docHandle);
        if (doc == null) {
            throw new PDFNetException("", 0, "ShadowPDFViewCtrl.java", "SetDoc", "No such document");
        }
        e.doc = doc;
        readPages(e);
        e.current = e.pageCount() > 0 ? 1 : 0;
        e.scrollX = 0;
        e.scrollY = 0;
        e.fit();
    }

    /**
     * Takes the sizes of the document's pages.
     */
    private static void readPages(Engine e) throws PDFNetException {
        int n = e.doc.getPageCount();
        double[] w = new double[n], h = new double[n], x = new double[n], y = new double[n];
        for (int i = 0; i < n; i++) {
            Page page = e.doc.getPage(i + 1);
            Rect crop = page.getBox(1);
            w[i] = page.getPageWidth();
            h[i] = page.getPageHeight();
            x[i] = crop.getX1();
            y[i] = crop.getY1();
        }
        e.width = w;
        e.height = h;
        e.x0 = x;
        e.y0 = y;
    }

    @Implementation
    protected static long GetDoc(long view) {
        PDFDoc doc = engine(view).doc;
        return doc != null ? doc.getHandle() : 0;
    }

    @Implementation
    protected static void CloseDoc(long view) {
        Engine e = engine(view);
        e.doc = null;
        e.width = e.height = e.x0 = e.y0 = new double[0];
        e.current = 0;
        e.scrollX = e.scrollY = 0;
    }

    @Implementation
    protected static void OnSize(long view, int width, int height, int cellWidth, boolean useCellWidth) {
        Engine e = engine(view);
        e.viewWidth = width;
        e.viewHeight = height;
        e.fit();
    }

    @Implementation
    protected static void OnScroll(long view, int dx, int dy, boolean programScroll) {
        Engine e = engine(view);
        e.scrollX += dx;
        e.scrollY += dy;
        e.clampScroll();
        e.followScroll();
    }

    @Implementation
    protected static double GetHScrollPos(long view) {
        return engine(view).scrollX;
    }

    @Implementation
    protected static double GetVScrollPos(long view) {
        return engine(view).scrollY;
    }

    @Implementation
    protected static int GetTilingRegionWidth(long view) {
        double[] l = engine(view).layout(engine(view).currentCanvas());
        return (int) l[l.length - 2];
    }

    @Implementation
    protected static int GetTilingRegionHeight(long view) {
        double[] l = engine(view).layout(engine(view).currentCanvas());
        return (int) l[l.length - 1];
    }

    @Implementation
    protected static double GetCanvasWidth(long view) {
        return GetTilingRegionWidth(view);
    }

    @Implementation
    protected static double GetCanvasHeight(long view) {
        return GetTilingRegionHeight(view);
    }

    @Implementation
    protected static int GetCurCanvasId(long view) {
        return engine(view).currentCanvas();
    }

    @Implementation
    protected static long[] GetAllCanvasPixelSizes(long view) {
        Engine e = engine(view);
        List<int[]> rows = e.rows();
        List<Integer> ids = new ArrayList<>();
        for (int[] row : rows) {
            int id = e.canvasId(row);
            if (!ids.contains(id) && !(e.continuous() && !ids.isEmpty())) {
                ids.add(id);
            }
        }
        long[] sizes = new long[ids.size() * 3];
        for (int i = 0; i < ids.size(); i++) {
            double[] l = e.layout(ids.get(i));
            sizes[3 * i] = ids.get(i);
            sizes[3 * i + 1] = (long) l[l.length - 2];
            sizes[3 * i + 2] = (long) l[l.length - 1];
        }
        return sizes;
    }

    private static double[] rects(Engine e, int canvasId, double x1, double y1, double x2, double y2, boolean all) {
        double[] l = e.layout(canvasId);
        List<Double> out = new ArrayList<>();
        for (int i = 0; i + 5 <= l.length - 2; i += 5) {
            if (all || (l[i + 1] < x2 && l[i + 3] > x1 && l[i + 2] < y2 && l[i + 4] > y1)) {
                for (int k = 0; k < 5; k++) {
                    out.add(l[i + k]);
                }
            }
        }
        double[] r = new double[out.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = out.get(i);
        }
        return r;
    }

    @Implementation
    protected static double[] GetPageRects(long view, double x1, double y1, double x2, double y2) {
        Engine e = engine(view);
        return rects(e, e.currentCanvas(), Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), false);
    }

    @Implementation
    protected static double[] GetPageRectsOnCanvas(long view, int canvasId) {
        return rects(engine(view), canvasId, 0, 0, 0, 0, true);
    }

    @Implementation
    protected static int[] GetVisiblePages(long view) {
        Engine e = engine(view);
        double[] r = rects(e, e.currentCanvas(), e.scrollX, e.scrollY, e.scrollX + e.viewWidth, e.scrollY + e.viewHeight, false);
        int[] pages = new int[r.length / 5];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = (int) r[5 * i];
        }
        return pages;
    }

    @Implementation
    protected static void SetPageSpacing(long view, int horizontal, int vertical, int marginX, int marginY) {
        Engine e = engine(view);
        e.spacing = new int[]{horizontal, vertical, marginX, marginY};
        e.fit();
    }

    @Implementation
    protected static int[] GetPageSpacing(long view) {
        return engine(view).spacing.clone();
    }

    @Implementation
    protected static void UpdatePageLayout(long view) throws PDFNetException {
        // the document's pages may have been added, deleted or turned
        Engine e = engine(view);
        if (e.doc != null) {
            readPages(e);
            e.current = Math.min(Math.max(e.current, 1), e.pageCount());
        }
        e.fit();
    }

    @Implementation
    protected static void SetPageViewMode(long view, int mode) {
        Engine e = engine(view);
        e.viewMode = mode;
        e.fit();
    }

    @Implementation
    protected static int GetPageViewMode(long view) {
        return engine(view).viewMode;
    }

    @Implementation
    protected static void SetPageRefViewMode(long view, int mode) {
        engine(view).refViewMode = mode;
    }

    @Implementation
    protected static int GetPageRefViewMode(long view) {
        return engine(view).refViewMode;
    }

    @Implementation
    protected static void SetPagePresentationMode(long view, int mode) {
        Engine e = engine(view);
        e.presentationMode = mode;
        if (e.current > 0) {
            e.goTo(e.current);
        }
    }

    @Implementation
    protected static int GetPagePresentationMode(long view) {
        return engine(view).presentationMode;
    }

    @Implementation
    protected static double GetZoom(long view) {
        return engine(view).zoom;
    }

    private static boolean zoomAt(Engine e, double x, double y, double zoom) {
        if (zoom <= 0) {
            return false;
        }
        double ratio = zoom / e.zoom;
        e.zoom = zoom;
        e.viewMode = ZOOM;
        e.scrollX = (e.scrollX + x) * ratio - x;
        e.scrollY = (e.scrollY + y) * ratio - y;
        e.clampScroll();
        e.followScroll();
        return true;
    }

    @Implementation
    protected static boolean SetZoom(long view, double zoom, boolean refreshLayout) {
        Engine e = engine(view);
        return zoomAt(e, e.viewWidth / 2.0, e.viewHeight / 2.0, zoom);
    }

    @Implementation
    protected static boolean SetZoom(long view, int x, int y, double zoom, boolean refreshLayout) {
        return zoomAt(engine(view), x, y, zoom);
    }

    @Implementation
    protected static double GetRefZoom(long view, int mode) {
        Engine e = engine(view);
        return e.refZoom(mode, e.current);
    }

    @Implementation
    protected static double GetRefZoomForPage(long view, int mode, int page) {
        return engine(view).refZoom(mode, page);
    }

    @Implementation
    protected static int GetPagesCount(long view) {
        return engine(view).pageCount();
    }

    @Implementation
    protected static int GetCurrentPage(long view) {
        return engine(view).current;
    }

    @Implementation
    protected static boolean SetCurrentPage(long view, int page) {
        return engine(view).goTo(page);
    }

    @Implementation
    protected static boolean GotoFirstPage(long view) {
        return engine(view).goTo(1);
    }

    @Implementation
    protected static boolean GotoLastPage(long view) {
        Engine e = engine(view);
        List<int[]> rows = e.rows();
        return !rows.isEmpty() && e.goTo(rows.get(rows.size() - 1)[0]);
    }

    @Implementation
    protected static boolean GotoNextPage(long view) {
        return engine(view).goToRow(1);
    }

    @Implementation
    protected static boolean GotoPreviousPage(long view) {
        return engine(view).goToRow(-1);
    }

    @Implementation
    protected static int GetPageNumberFromScreenPt(long view, double x, double y) {
        Engine e = engine(view);
        return e.pageAt(x + e.scrollX, y + e.scrollY);
    }

    @Implementation
    protected static double[] ConvScreenPtToCanvasPt(long view, double x, double y) {
        Engine e = engine(view);
        return new double[]{x + e.scrollX, y + e.scrollY};
    }

    @Implementation
    protected static double[] ConvCanvasPtToScreenPt(long view, double x, double y) {
        Engine e = engine(view);
        return new double[]{x - e.scrollX, y - e.scrollY};
    }

    /**
     * The canvas id is ignored: the point is shifted by the one scroll position this shadow keeps,
     * whichever canvas is named.
     */
    @Implementation
    protected static double[] ConvScreenPtToCanvasPt(long view, double x, double y, int canvasId) {
        return ConvScreenPtToCanvasPt(view, x, y);
    }

    /**
     * The canvas id is ignored, as in the screen-to-canvas conversion above.
     */
    @Implementation
    protected static double[] ConvCanvasPtToScreenPt(long view, double x, double y, int canvasId) {
        return ConvCanvasPtToScreenPt(view, x, y);
    }

    @Implementation
    protected static double[] ConvCanvasPtToPagePt(long view, double x, double y, int page) {
        return engine(view).canvasToPage(x, y, page);
    }

    @Implementation
    protected static double[] ConvPagePtToCanvasPt(long view, double x, double y, int page) {
        return engine(view).pageToCanvas(x, y, page);
    }

    @Implementation
    protected static double[] ConvScreenPtToPagePt(long view, double x, double y, int page) {
        Engine e = engine(view);
        return e.canvasToPage(x + e.scrollX, y + e.scrollY, page);
    }

    @Implementation
    protected static double[] ConvPagePtToScreenPt(long view, double x, double y, int page) {
        Engine e = engine(view);
        double[] c = e.pageToCanvas(x, y, page);
        return new double[]{c[0] - e.scrollX, c[1] - e.scrollY};
    }

    /**
     * Nothing is ever being rendered.
     */
    @Implementation
    protected static boolean IsFinishedRendering(long view, boolean followProgressiveRender) {
        return true;
    }

    @Implementation
    protected static boolean DocTryLock(long view, int millis) {
        return true;
    }

    @Implementation
    protected static boolean DocTryLockRead(long view, int millis) {
        return true;
    }
}
