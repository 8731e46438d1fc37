package com.soldebex.pdf;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.OverScroller;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PDFViewCtrl extends ViewGroup {
    static boolean debugLogging;
    static boolean debugLogging2;
    static boolean canvasCacheEnabled;

    private boolean canScroll;

    private int mLastPage;

    private Paint blueFillPaint;

    private Paint debugPaintDefault;
    private Paint debugPaintRed;
    private Paint debugPaintGreen;
    private Paint debugPaintBlue;

    private GestureKind gestureMode;
    private float startZoom;
    private float downX;
    private float downY;
    private float startDocX;
    private boolean mScrolling;
    private Paint bitmapPaint;

    private ViewListener listener;

    protected PDFDoc doc;
    protected com.soldebex.filters.BitmapFilter pdfFilter;

    public static enum PdfxMode {
        OFF(0),
        ON(1),
        PDFX(2);

        private final int value;

        PdfxMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private boolean builtInPageSliding;
    private PageZoomMode pageViewMode;

    private float startDocY;

    private PagePresentationMode pagePresentationMode;
    private PageSwipeTracker scrollState;
    private int startPage;
    private int pivotPage;
    private float pivotDocX;
    private float pivotDocY;
    private boolean mRightToLeft;

    private DocumentLoader canvasOverlay;

    private SparseArray<double[]> pageRects2;
    float accumX;
    float accumY;
    float pinchScale;
    private OverScroller scroller;
    private OverScroller scroller2;
    private PageSource changeCollection;
    private TileCache tileCache;
    private Bitmap backBitmap;
    private final Lock bitmapLock = new ReentrantLock();
    private final Lock tileLock = new ReentrantLock();
    private int mPageSpacingTop = 3;

    private SparseArray<android.graphics.Rect> pageRects = new SparseArray<>();
    private Set<Long> loadingPages = new HashSet<>();
    private Paint mBackgroundPaint;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int tilingRegionWidth = 0;
    private int tilingRegionHeight = 0;
    private int layoutOffsetX = 0;

    private int currentCanvasOffset = 0;
    private RectF mRefBounds = new RectF();
    private RectF mClipBounds = new RectF();
    private SparseArray<RectF> mPageRects = new SparseArray<>();
    private SparseArray<RectF> mPageRectsScrolled = new SparseArray<>();

    private boolean continuousMode = false;
    private SparseIntArray savedVScroll = new SparseIntArray();

    private RectF pageBoundsF;
    private RectF destRect;
    private Matrix scaleMatrix;
    private Matrix bitmapMatrix;

    private android.graphics.Rect viewRect = new android.graphics.Rect();
    private android.graphics.Rect tileRect = new android.graphics.Rect();
    private android.graphics.Rect tileRectCopy = new android.graphics.Rect();
    private android.graphics.Rect tileLocalRect = new android.graphics.Rect();
    private android.graphics.Rect tileDrawRect = new android.graphics.Rect();
    private android.graphics.Rect visibleRect = new android.graphics.Rect();
    private android.graphics.Rect clipRect2 = new android.graphics.Rect();
    private RectF pageRectF = new RectF();
    private RectF viewRectF = new RectF();
    private RectF scrollRectF = new RectF();

    private boolean scaling;

    float minZoom = 1.7014117E38F;

    public static interface ScrollListener
    {

        public abstract void onScrollStart();

        public abstract void onScrollEnd();
    }

    public interface PageChangeListener {
        void onPageChange(int first, int second, PageChangeType type);
    }

    /**
     * Keeps only a weak reference, so a pending message never keeps the view alive. The
     * self-rescheduling loop ends only once the view has been collected.
     */
    private static class AutoScrollHandler extends Handler {

        private final WeakReference<PDFViewCtrl> weakReference;

        AutoScrollHandler(PDFViewCtrl pdfViewCtrl) {
            weakReference = new WeakReference<>(pdfViewCtrl);
        }

        @Override
        public void handleMessage(Message message) {
            PDFViewCtrl parent = weakReference.get();
            if(parent != null) {
                parent.performPeriodicUpdate();
                // Schedules the next tick every mPeriodicDelay milliseconds for as long as the
                // view is still reachable.
                sendEmptyMessageDelayed(0, parent.mPeriodicDelay);
            }
        }
    }

    private static class ListenerHandler extends Handler {

        private final WeakReference<PDFViewCtrl> ref;

        ListenerHandler(PDFViewCtrl pdfViewCtrl) {
            ref = new WeakReference<>(pdfViewCtrl);
        }

        @Override
        public void handleMessage(Message message) {
            PDFViewCtrl pdfViewCtrl = ref.get();
            if(pdfViewCtrl != null && pdfViewCtrl.annotationListeners != null) {
                // Expects a Vector holding, in order, an Integer page number, an int[] buffer, an
                // Integer width and an Integer height. Any other layout throws on the casts.
                if(message.obj instanceof Vector) {
                    Vector vec = (Vector)message.obj;
                    int pageNum = (Integer)vec.elementAt(0);
                    int[] colorify = (int[])vec.elementAt(1);
                    int width = (Integer)vec.elementAt(2);
                    int height = (Integer)vec.elementAt(3);
                    RenderListener listener;
                    // The update clause calls onRender after each assignment, so every registered
                    // listener receives the same four values.
                    for(Iterator iterator = pdfViewCtrl.annotationListeners.iterator(); iterator.hasNext(); listener.onRender(pageNum, colorify, width, height))
                        listener = (RenderListener)iterator.next();

                }
            }
        }
    }

    private static class StringHandler extends Handler {

        private final WeakReference<PDFViewCtrl> weakReference;

        StringHandler(PDFViewCtrl pdfViewCtrl) {
            weakReference = new WeakReference<>(pdfViewCtrl);
        }

        @Override
        public void handleMessage(Message message) {
            PDFViewCtrl pdfViewCtrl = weakReference.get();
            // Expects a Vector whose first element is the String to report. Messages of any other
            // kind are dropped.
            if(pdfViewCtrl != null && pdfViewCtrl.errorReportListener != null && (message.obj instanceof Vector)) {
                String s = (String)((Vector)message.obj).elementAt(0);
                pdfViewCtrl.errorReportListener.onMessage(s);
            }
        }
    }

    enum GestureKind
    {
        SCALE, VERTICAL_SCROLL, HORIZONTAL_SCROLL, UNKNOWN;
    }

    private boolean drawThumbnail(Canvas canvas1, int canvasId, boolean flag) {
        try {
            int id = canvasId;

            int offset = getCanvasOffsetForPage(id);
            double d2[] = pageRects2.get(id);
            if(d2 == null) {
                return false;
            }
            // Records are five doubles each: id, left, top, right and bottom. A trailing partial
            // record is ignored by the integer division.
            int count = d2.length / 5;
            boolean flag3 = false;
            int savedCnavas = scrollState.startCanvas;

            int savedX;
            int savedY;

            if(continuousMode) {
                if(id == savedCnavas) {
                    savedX = scrollState.scrollOffset + scrollState.savedScrollX - offset;
                    savedY = scrollState.savedScrollY;
                } else
                if(id < savedCnavas && !mRightToLeft || id > savedCnavas && mRightToLeft) {
                    savedX = scrollState.scrollOffset + scrollState.savedScrollX - offset;
                    savedY = 0;
                } else {
                    savedX = 0;
                    savedY = 0;
                }
                // Canvases before the start canvas are shown scrolled to their bottom. The value
                // is clamped at 0, so a canvas of 600 with a view height of 1000 gets 0 rather
                // than -400.
                if(id < savedCnavas) {
                    savedY = Math.max(0, getRectScrollOffset(d2) - viewHeight);
                }
                if(id != savedCnavas) {
                   // Integer.MIN_VALUE marks "no saved scroll", so a saved offset of 0 still
                   // overrides the default.
                   int scroll = savedVScroll.get(id, 0x80000000);
                    if(scroll != 0x80000000) {
                        savedY = scroll;
                    }
                }
            } else
            if((scrollState.isWrapped || scrollState.wrapped) && id == savedCnavas)
            {
                savedX = scrollState.savedScrollX;
                savedY = scrollState.savedScrollY;
            } else
            {
                savedX = 0;
                savedY = 0;
            }

            for(int i = 0; i < count; i++) {
                int docOffset = i * 5;
                int digit = (int)d2[docOffset];
                Bitmap bitmap;
                boolean flag4 = false;
                // Falls through to the placeholder rectangle when thumbnails are disabled by the
                // flag or none is available.
                if(flag && (bitmap = getThumbnailForPage(digit, pageRectF)) != null)
                {
                    float bmpWidth = bitmap.getWidth();
                    float bmpHeight = bitmap.getHeight();
                    float minX = (float)d2[docOffset + 1];
                    float minY = (float)d2[docOffset + 2];
                    float maxX = (float)d2[docOffset + 3];
                    float maxY = (float)d2[docOffset + 4];
                    float w = maxX - minX;
                    float h = maxY - minY;
                    canvas1.save();
                    try
                    {
                        // Outside continuous mode the clip also moves by the saved scroll. In both
                        // modes it is shifted by the canvas offset.
                        canvas1.clipRect(minX + offset - (continuousMode ? 0 : savedX), minY - (continuousMode ? 0 : savedY),
                                maxX + offset - (continuousMode ? 0 : savedX), maxY - (continuousMode ? 0 : savedY),
                                Region.Op.INTERSECT);
                        // Page area covered by the thumbnail, including its margins
                        float contentWidth = bmpWidth - pageRectF.left - pageRectF.right;
                        float contentHeight = bmpHeight - pageRectF.top - pageRectF.bottom;
                        // pageRectF holds the thumbnail's margins in bitmap pixels. Example: a 120
                        // px bitmap with 10 px margins has 100 px of content; on a 200 px page
                        // scaleX is 2, so the drawn area extends 20 px past each side and is 240
                        // wide.
                        float scaleX = w / contentWidth;
                        float drawX = minX - pageRectF.left * scaleX;
                        float destX = maxX + pageRectF.right * scaleX;
                        float scaleY = h / contentHeight;
                        float drawY = minY - pageRectF.top * scaleY;
                        float destY = maxY + pageRectF.bottom * scaleY;
                        float drawW = destX - drawX;
                        float drawH = destY - drawY;
                        // Visible part of it
                        float visLeft = Math.max(savedX, drawX);
                        float visTop = Math.max(savedY, drawY);
                        float visRight = Math.min(viewWidth + savedX, destX);
                        float visBottom = Math.min(viewHeight + savedY, destY);
                        // Maps the visible span back into bitmap pixels proportionally. Continuing
                        // the example with drawX 0 and visLeft 60, srcLeft is 60 / 240 * 120 = 30.
                        float srcLeft = (visLeft - drawX) / drawW * bmpWidth;
                        float srcTop = bmpHeight * ((visTop - drawY) / drawH);
                        float srcRight = bmpWidth * ((visRight - drawX) / drawW);
                        float srcBottom = (visBottom - drawY) / drawH * bmpHeight;
                        float dstLeft = visLeft + offset - (continuousMode ? 0 : savedX);
                        float dstTop = visTop - savedY;
                        float dstRight = visRight + offset - (continuousMode ? 0 : savedX);
                        float dstBottom = visBottom - savedY;
                        pageBoundsF.set(srcLeft, srcTop, srcRight, srcBottom);
                        destRect.set(dstLeft, dstTop, dstRight, dstBottom);
                        // setRectToRect returns false for an empty source. That happens when
                        // nothing of the page is visible, and the placeholder is drawn instead.
                        if(bitmapMatrix.setRectToRect(pageBoundsF, destRect, Matrix.ScaleToFit.CENTER)) {
                            // Filtering is enabled only for this scaled draw. bitmapPaint is
                            // shared with placeholders and tiles, so it is turned off again
                            // straight after.
                            bitmapPaint.setFilterBitmap(true);
                            canvas1.drawBitmap(bitmap, bitmapMatrix, bitmapPaint);
                            bitmapPaint.setFilterBitmap(false);
                            if(debugLogging)
                            {
                                canvas1.drawRect(destRect, blueFillPaint);
                            }
                            flag4 = true;
                        }
                    } finally {
                        canvas1.restore();
                    }
                }

                if(!flag4) {
                    float minX = (float)d2[docOffset + 1] + offset - (continuousMode ? 0 : savedX);
                    float minY = (float)d2[docOffset + 2] - savedY;
                    float rightSide = (float)d2[docOffset + 3] + offset - (continuousMode ? 0 : savedX);
                    float bottomSide = (float)d2[docOffset + 4] - savedY;
                    canvas1.drawRect(minX, minY, rightSide, bottomSide, bitmapPaint);
                    // If the placeholder belongs to the overlay's current page, the overlay is
                    // placed over it. The method then returns true.
                    if(digit == canvasOverlay.currentPage) {
                        canvasOverlay.setRunning(true);
                        canvasOverlay.updateRect(minX, minY, rightSide, bottomSide);
                        flag3 = true;
                    }
                }
            }

            if(continuousMode)
                return flag3;
            // On a wrapped canvas that has not yet scrolled, this paints one view-width of
            // background on each side. With offset 0 and width 1080 those strips are 1080..2160
            // and -1080..0.
            if(id == scrollState.startCanvas && scrollState.isWrapped && !scrollState.scrolled) {
                clipRect2.set(viewWidth + offset, 0, viewWidth * 2 + offset, viewHeight);
                canvas1.drawRect(clipRect2, mBackgroundPaint);
                clipRect2.set(offset - viewWidth, 0, offset, viewHeight);
                canvas1.drawRect(clipRect2, mBackgroundPaint);
            }
            return flag3;
        }
        catch(Exception exception)
        {
            // Any failure is logged and reported as false, exactly like the case where no overlay
            // was positioned.
            Log.e("PDFNet", (new StringBuilder()).append("drawThumbnailForCanvas error for canvas ").append(canvasId).append(": ").append(exception.toString()).toString());
        }
        return false;
    }

    /**
     * Draws cached tiles for the page rects of docPage, limited to those intersecting the current
     * viewport.
     */
    private void drawFullResTiles(Canvas cvs, final int docPage) {
        try {
            int scrollX = this.getScrollX();
            int scrollY = this.getScrollY();
            this.viewRect.set(scrollX, scrollY, this.viewWidth + scrollX, this.viewHeight + scrollY);
            double[] pageRects = this.pageRects2.get(docPage);

            if (pageRects == null || pageRects.length == 0) {
                return; // Exit the method if no page rects are available
            }

            int panX = 0;
            int panY = 0;
            final int n = pageRects.length;
            int canvasOffset = getCanvasOffsetForPage(docPage);
            int i = this.getScrollY();

            if (this.continuousMode) {
                if (docPage == this.scrollState.startCanvas) {
                    panY = this.scrollState.savedScrollY;
                } else if (docPage < this.scrollState.startCanvas) {
                    panY = this.getRectScrollOffset(pageRects) - this.viewHeight;
                    panY = Math.max(0, panY);
                }

                if (docPage != this.scrollState.startCanvas) {
                    int vScroll = this.savedVScroll.get(docPage, 0x80000000);
                    if (vScroll != 0x80000000) {
                        panY = vScroll;
                    }
                }
            } else if ((this.scrollState.isWrapped || this.scrollState.wrapped) && docPage == this.scrollState.startCanvas) {
                panX = this.scrollState.savedScrollX;
                panY = this.scrollState.savedScrollY;
            }

            this.visibleRect.set(canvasOffset, i, this.viewWidth + canvasOffset, i + this.viewHeight);

            // Steps through five-double records: id, then left, top, right and bottom.
            for (int rectIndex = 0; rectIndex < n; rectIndex += 5) {
                final int canvasIndex = (int) pageRects[rectIndex];
                final android.graphics.Rect drawRect = this.tileRect;
                // Left and top round to nearest while right and bottom truncate. Example: 10.6
                // becomes 11 but 50.9 becomes 50.
                final int offsetL = (int) (pageRects[rectIndex + 1] + 0.5) + this.visibleRect.left - panX;
                final int offsetT = (int) (pageRects[rectIndex + 2] + 0.5) + this.visibleRect.top - panY;
                final int offsetR = (int) pageRects[rectIndex + 3] + this.visibleRect.left - panX;
                final int offsetB = (int) pageRects[rectIndex + 4] + this.visibleRect.top - panY;
                drawRect.set(offsetL, offsetT, offsetR, offsetB);
                // intersect() overwrites drawRect, so the copy keeps the unclipped origin for the
                // tile-local conversion below.
                this.tileRectCopy.set(drawRect);

                if (drawRect.intersect(this.viewRect)) {
                    // The visible part relative to the page's top-left corner, the same space as
                    // tile.x and tile.y.
                    this.tileLocalRect.set(drawRect.left - this.tileRectCopy.left, drawRect.top - this.tileRectCopy.top, drawRect.right - this.tileRectCopy.left, drawRect.bottom - this.tileRectCopy.top);

                    // Pass 0 tiles are always drawn. The pass 1 tiles that follow are painted over
                    // them.
                    for (final Tile tile : this.tileCache.getTiles(canvasIndex, 0)) {
                        this.tileDrawRect.set(tile.x, tile.y, tile.x + tile.width, tile.y + tile.height);
                        if (this.tileDrawRect.intersect(this.tileLocalRect)) {
                            this.drawTile(cvs, tile, 0, 0);
                        }
                    }

                    // Tiles whose id is in loadingPages are skipped, so only the pass 0 content
                    // shows there.
                    for (final Tile tile : this.tileCache.getTiles(canvasIndex, 1)) {
                        this.tileDrawRect.set(tile.x, tile.y, tile.x + tile.width, tile.y + tile.height);
                        if (this.tileDrawRect.intersect(this.tileLocalRect) && !this.loadingPages.contains(tile.id)) {
                            this.drawTile(cvs, tile, 0, 0);
                        }
                    }
                }
            }

            // Covers the strip left of the canvas that a horizontal pan exposes.
            if (!this.continuousMode && panX > 0) {
                this.clipRect2.set(canvasOffset - panX, 0, canvasOffset, this.viewHeight);
                cvs.drawRect(this.clipRect2, this.mBackgroundPaint);
            }
        } catch (final Exception ex) {
            Log.e("PDFNet", "drawFullResTileForCanvas error for canvas " + docPage + ": " + ex.toString());
        }
    }

    private void drawToolLayer(Canvas canvas) {
        // Runs only with built-in page sliding outside continuous modes. A true result from the
        // listener requests another frame.
        if(builtInPageSliding && !isContinuousMode(pagePresentationMode) && (listener != null ? listener.onDrawPage(canvas, layoutOffsetX, getScrollY()) : false))
            invalidateView();
    }

    /**
     * Draws each dirty page rect from its thumbnail or as a plain rectangle. Where a cached rect
     * exists, the matching part of backBitmap is drawn on top.
     */
    private void drawCanvasOverlay(Canvas canvas) {
        bitmapPaint.setFilterBitmap(true);
        SparseArray<android.graphics.RectF> dirtyRects = changeCollection.getPageRects();

        for (int i = 0; i < dirtyRects.size(); i++) {
            int canvasId = changeCollection.getPageRects().keyAt(i);
            viewRectF.set(dirtyRects.get(canvasId));
            Bitmap bitmap = getThumbnailForPage(canvasId, pageRectF);

            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, viewRectF, bitmapPaint);
            } else {
                canvas.drawRect(viewRectF.left, viewRectF.top, viewRectF.right, viewRectF.bottom, bitmapPaint);
            }

            android.graphics.Rect pageRect = pageRects.get(canvasId);
            if (pageRect != null) {
                scrollRectF.set(pageRect);
                bitmapMatrix.setRectToRect(scrollRectF, viewRectF, android.graphics.Matrix.ScaleToFit.CENTER);
                canvas.save();

                try {
                    canvas.clipRect(viewRectF.left, viewRectF.top, viewRectF.right, viewRectF.bottom);
                    // backBitmap is drawn only while holding bitmapLock, the same lock drawTiles
                    // takes.
                    bitmapLock.lock();

                    try {
                        // Draw the backBitmap with the updated bitmapMatrix
                        canvas.drawBitmap(backBitmap, bitmapMatrix, bitmapPaint);
                    } finally {
                        bitmapLock.unlock();
                    }

                    if (debugLogging) {
                        Paint paint = debugPaintDefault;
                        switch (canvasId % 4) {
                            case 1:
                                paint = debugPaintRed;
                                break;
                            case 2:
                                paint = debugPaintGreen;
                                break;
                            case 3:
                                paint = debugPaintBlue;
                                break;
                        }
                        canvas.drawRect(viewRectF, paint);
                    }
                } finally {
                    canvas.restore();
                }
            }
        }

        bitmapPaint.setFilterBitmap(false);
        // Invalidates unconditionally, so this overlay is redrawn on every frame while it is in
        // use.
        invalidateView();
    }

    private void updateVisibleRects(int drawCanvas, int scrolled)
    {
        mPageRectsScrolled.clear();

        int scrollY = getScrollY() - scrolled;

        // Queries five view heights above and six below the adjusted scroll. With a height of 1000
        // and scrollY 3000 that is -2000..9000.
        double rects[] = getPageRectsInRegion(0.0, scrollY - viewHeight * 5, tilingRegionWidth, scrollY + viewHeight * 6);

        for (int i = 0, len = rects.length / 5; i < len; i++)
        {
            int offset = i * 5;
            int canvasId = (int)rects[offset];
            float left = (float)rects[offset+1];
            float top = (float)rects[offset+2];
            float right = (float)rects[offset+3];
            float bottom = (float)rects[offset+4];
            mPageRectsScrolled.put(canvasId, new RectF(left, top, right, bottom));
        }

        // Moves each stored rect by the current scroll while keeping its width and height.
        for (int i = 0; i < mPageRects.size(); i++)
        {
            RectF rect = mPageRects.valueAt(i);
            float offsetX = rect.left + getScrollX();
            float offsetY = rect.top + getScrollY();
            rect.set(offsetX, offsetY, rect.width() + offsetX, rect.height() + offsetY);
        }
    }

    /**
     * During a pinch, the view frame seen at gesture start is scaled by currentZoom / startZoom
     * around the touch-down point.
     */
    private void computeDrawRects() {
        float currentZoom = (float)getZoom();
        float docOffsetX = startDocX * currentZoom;
        float docOffsetY = startDocY * currentZoom;
        float[] leftTopMargins = getLeftTopMargins();
        float backLeftX = docOffsetX + leftTopMargins[0];
        float backTopY = docOffsetY + leftTopMargins[1];
        float scaleFactor = currentZoom / startZoom;
        // Example: with startZoom 1, zoom 2 and downX 100, the left edge lies 200 px before
        // backLeftX.
        float leftX = backLeftX - scaleFactor * downX;
        float topY = backTopY - scaleFactor * downY;
        float rightX = backLeftX + ((float)viewWidth - downX) * scaleFactor;
        float bottomY = backTopY + ((float)viewHeight - downY) * scaleFactor;
        float scrollOffsetX = 0.0F;
        float scrollOffsetY = 0.0F;
        // In continuous modes past the first page, this subtracts how far the pivot page point has
        // moved in canvas space since the gesture began.
        if(startPage > 1 && isContinuousMode(pagePresentationMode)) {
            double canvasPt[] = convPagePtToCanvasPt(pivotDocX, pivotDocY, pivotPage);
            scrollOffsetX = (startDocX - (float)canvasPt[0]) * currentZoom;
            scrollOffsetY = (startDocY - (float)canvasPt[1]) * currentZoom;
        }
        mRefBounds.set(getScrollX(), getScrollY(), getScrollX() + viewWidth, getScrollY() + viewHeight);
        mClipBounds.set(leftX - scrollOffsetX, topY - scrollOffsetY, rightX - scrollOffsetX, bottomY - scrollOffsetY);
    }

    private void drawTiles(boolean flag, Canvas canvas)
    {
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        RectF viewport = new RectF(scrollX, scrollY, viewWidth + scrollX, viewHeight + scrollY);
        int canvasOffset;

        // With page margins, nothing is drawn when the tiling region of mLastPage's canvas does
        // not overlap the viewport.
        if(hasPageMargin())
        {
            canvasOffset = getCanvasOffsetForPage(mLastPage);
            if(!RectF.intersects(new RectF(canvasOffset, 0.0F, tilingRegionWidth + canvasOffset, tilingRegionHeight), viewport))
                return;
        }
        else
        {
            canvasOffset = 0;
        }

        int offsetX;
        int offsetY;
        // The saved scroll applies only when the flag is set and the layout is continuous or
        // wrapped.
        if(flag && (continuousMode || scrollState.isWrapped || scrollState.wrapped))
        {
            offsetX = scrollState.savedScrollX - (continuousMode ? canvasOffset : 0);
            offsetY = scrollState.savedScrollY;
        }
        else
        {
            offsetX = 0;
            offsetY = 0;
        }

        int left = scrollX - canvasOffset;
        double rects[] = getPageRectsInRegion(left, scrollY, left + viewWidth, viewHeight + scrollY);
        if(rects == null)
        {
            return;
        }

        int nPages = rects.length;
        boolean flag1 = false;
        for(int i = 0; i < nPages; i += 5)
        {
            int canvasId = (int)rects[i];
            // Pages without a cached rect in pageRects have nothing in backBitmap to draw.
            android.graphics.Rect cRect = pageRects.get(canvasId);
            if(cRect == null)
                continue;
            pageBoundsF.set(cRect.left, cRect.top, cRect.right, cRect.bottom);
            destRect.set((float)rects[i + 1] + canvasOffset - offsetX, (float)rects[i + 2] - offsetY, (float)rects[i + 3] + canvasOffset - offsetX, (float)rects[i + 4] - offsetY);
            bitmapMatrix.setRectToRect(pageBoundsF, destRect, android.graphics.Matrix.ScaleToFit.CENTER);
            canvas.save();

            try {
                if(hasPageMargin()) {
                    // intersect() also trims destRect to the tiling region, which narrows the clip
                    // applied next.
                    if(!destRect.intersect(new RectF(canvasOffset, scrollY, canvasOffset + tilingRegionWidth, scrollY + tilingRegionHeight)))
                        Log.e("DRAW", "these should intersect");
                }

                canvas.clipRect(destRect.left, destRect.top, destRect.right, destRect.bottom);
                bitmapLock.lock();
                try {
                    canvas.drawBitmap(backBitmap, bitmapMatrix, bitmapPaint);
                } finally {
                    bitmapLock.unlock();
                }
                if(debugLogging)
                {
                    Paint fillPaint = debugPaintDefault;
                    switch(canvasId % 4)
                    {
                        case 1:
                            fillPaint = debugPaintRed;
                            break;
                        case 2:
                            fillPaint = debugPaintGreen;
                            break;
                        case 3:
                            fillPaint = debugPaintBlue;
                            break;
                    }
                    canvas.drawRect(destRect, fillPaint);
                }
            } finally {
                canvas.restore();
                // Counted even if the draw threw, so any visible page keeps the cached rects.
                flag1 |= RectF.intersects(viewport, destRect);
            }
        }

        // Nothing cached is visible any more
        if(!flag1)
            pageRects.clear();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return listener != null ? listener.onKeyEvent(keyCode, event) : false;
    }

    protected boolean handleDoubleTap(MotionEvent ev) {
        if(listener != null ? !listener.onTouchEvent2(ev) : true) {
            if(doc != null) {
                cancelRendering();

                double currentZoom = getZoom();
                // Away from the reference zoom, a double tap restores the page view mode. At the
                // reference zoom it doubles the zoom, clamped, at the tap point.
                if(Math.abs(currentZoom - getZoomLimitRefZoom()) > 0.01f) {
                    applyPageViewMode(pageViewMode, true);
                } else {
                    double newZoom = clampZoom(currentZoom * 2.0);
                    applyZoomAt(ev.getX(), ev.getY(), newZoom);
                }
            }
        }
        if(listener != null) {
            listener.onShowPress2(ev);
        }
        // Always consumes the event. onShowPress2 is called even when the listener handled the
        // tap.
        return true;
    }

    protected boolean handleTouchDown(MotionEvent evt)
    {
        return listener != null ? listener.onLongPress2(evt) : false;
    }

    /**
     * Resets per-gesture state before the listener and the swipe tracker see the down event.
     */
    protected boolean startGesture(MotionEvent evt) {
        gestureMode = GestureKind.UNKNOWN;
        pinchScale = 1.0F;
        accumX = accumY = 0F;
        mScrolling = false;

        // A touch during a fling stops it, and mScrolling records that it did.
        if(!scroller.isFinished()) {
            mScrolling = true;
            scroller.forceFinished(true);
        }

        // Brings the view's scroll in line with the internal scroll positions before the gesture
        // starts. This is skipped while a page animation runs.
        if(!scrollState.animating && canScroll && doc != null) {
            int scrollX = getScrollX();
            if(continuousMode) {
                currentCanvasOffset = getCanvasOffsetForPage(getCurCanvasId());
            }
            // With page margins, positions within the current canvas are measured from its offset.
            if(scrollX >= currentCanvasOffset && hasPageMargin()) {
                scrollX -= currentCanvasOffset;
            }
            scrollX -= getHScrollPosInternal();
            int scrollY = getScrollY() - getVScrollPosInternal();
            if(scrollX != 0 || scrollY != 0) {
                scrollBy(scrollX, scrollY);
            }
        }
        scaling = false;
        computeAnchor(evt.getX(), evt.getY());

        if(listener != null) {
            listener.onDown3(evt);
        }
        // The swipe tracker is used only in non-continuous modes, and any running settle animation
        // is stopped first.
        if(doc != null && !isContinuousMode(pagePresentationMode)) {
            if(!scroller2.isFinished())
                scroller2.abortAnimation();
            scrollState.beginGesture(evt);
        }

        return true;
    }

}
