package com.soldebex.pdf;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.soldebex.common.Matrix2D;
import com.soldebex.common.PDFNetException;
import com.soldebex.sdf.Obj;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class PDFViewCtrl extends ViewGroup {

    static boolean debugLogging;
    static boolean debugLogging2;
    static boolean canvasCacheEnabled;
    private static int defaultDebugFlag;

    public static int defaultBackgroundColor;

    private boolean mDrawingInProgress;

    private boolean docChanged;

    private boolean mIsZoomedOut;

    private int lastPageCount;
    private int lastVisibleCount;

    private int clientBackgroundColor;

    private List<Integer> cachedPageList;

    private Paint boundsPaint;

    private float startZoom;
    private float downX, downY;
    private float startDocX;
    private float startDocY;
    private float pivotDocX;
    private float pivotDocY;

    private Matrix drawMatrix;

    private Matrix bitmapMatrix;
    private RectF pageBoundsF;
    private RectF destRect;
    private Paint bitmapPaint;

    private ScrollPhase scrollPhase;

    private boolean needsLayout;

    private boolean notifyReady;

    private ViewListener listener;

    private PagePresentationMode pagePresentationMode;

    private float baseZoom;
    private float focusX;
    private float focusY;

    private int pivotPage;
    private int startPage;

    private boolean docDirty;

    private double mMinZoomBase;
    private double mMaxZoomBase;

    private ZoomLimitMode mZoomLimitMode;

    private double zoomLimitRefZoom;
    private double mMaxRefZoom;
    private double preferredRefZoom;
    private double mMaxZoomCached;

    private int anchorPage;
    private float anchorX;
    private float anchorY;

    private long mDocHandle;
    private PageSwipeTracker scrollState;
    private CanvasOverlay canvasOverlay;
    protected PDFDoc doc;

    protected com.soldebex.filters.BitmapFilter pdfFilter;

    float accumY;
    float accumX;
    float pinchScale;

    private ExternalAnnotManager annotManager;

    // Used by fling gesture.
    private OverScroller scroller;

    private PageSource changeCollection;

    private TileCache tileCache;
    private PageCache pageCache;

    private Bitmap backBitmap;

    private boolean mRedrawNeeded;

    private PointF lastPoint = new PointF(0.0F, 0.0F);

    private int dragSlop = 3;

    private int mPageSpacingRight = 0;

    // Used for loading a canvas
    private SparseArray<android.graphics.Rect> pageRects = new SparseArray<>();
    private Set<Long> loadingPages = new HashSet<>();

    private int viewWidth = 0;
    private int viewHeight = 0;

    private int tilingRegionWidth = 0;
    private int tilingRegionHeight = 0;

    private int currentCanvasOffset = 0;		// current canvas offset (for changing canvas)
    private int lastCanvasOffset = 0;

    // Used in onDraw
    private SparseArray<RectF> mPageRects = new SparseArray<>();

    private boolean smoothPaging = true;
    private boolean continuousMode = false;

    private SparseIntArray savedHScroll = new SparseIntArray();
    private SparseIntArray savedVScroll = new SparseIntArray();

    float minZoom = 1.7014117E38F;

    float lastX1 = -1.7014117E38F;

    // Message handlers
    private final DispatchHandler dispatchHandler = new DispatchHandler(this);
    private final UpdateHandler handler = new UpdateHandler(this);
    private final CallbackHandler fastHandler = new CallbackHandler(this);
    private final PageChangeHandler invalidateHandler = new PageChangeHandler(this);
    private final PageStateHandler layoutHandler = new PageStateHandler(this);
    private final DelayedUpdateHandler drawHandler = new DelayedUpdateHandler(this);
    private final LayoutHandler renderHandler2 = new LayoutHandler(this);
    private final ReadyHandler readyHandler = new ReadyHandler(this);
    private final DeferredCallbackHandler animationHandler = new DeferredCallbackHandler(this);
    private final FindTextHandler2 findTextHandler = new FindTextHandler2(this);
    private final ConversionEventHandler pageHandler = new ConversionEventHandler(this);
    private final StringHandler errorHandler = new StringHandler(this);
    private final ListenerHandler focusHandler = new ListenerHandler(this);
    private final ActionHandler actionHandler = new ActionHandler(this);
    private final FindTextHandler findTextHandler2 = new FindTextHandler(this);

    /**
     * Forwards the first string of a posted Vector to the error report listener.
     */
    private static class StringHandler extends Handler {

        /**
         * A weak reference keeps a pending message from holding the view alive; once the view is
         * collected, messages are dropped.
         */
        private final WeakReference<PDFViewCtrl> ctrlRef;

        StringHandler(PDFViewCtrl view) {
            ctrlRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            PDFViewCtrl ctrl = ctrlRef.get();
            // Only a Vector payload is forwarded, and only while an error listener is set.
            if (ctrl != null && ctrl.errorReportListener != null && msg.obj instanceof Vector<?>) {
                @SuppressWarnings("unchecked")
                Vector<String> v = (Vector<String>) msg.obj;
                // The Vector must hold at least one element; any further elements are ignored.
                String error = v.elementAt(0);
                ctrl.errorReportListener.onMessage(error);
            }
        }
    }

    /**
     * Handler that purges memory and updates the view on request.
     */
    private static class UpdateHandler extends Handler {

        private final WeakReference<PDFViewCtrl> mOwner;

        UpdateHandler(PDFViewCtrl view) {
            mOwner = new WeakReference<>(view);
        }

        /**
         * Requests are merged: while a message 0 is pending, no second one is queued.
         */
        public void requestUpdate() {
            PDFViewCtrl view = mOwner.get();
            if (view != null) {
                view.destroying = true;
                if (!hasMessages(0)) {
                    sendEmptyMessage(0);
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            PDFViewCtrl view = mOwner.get();
            if (view != null) {
                // A handle of 0 means no native view remains, so the update is skipped.
                if (view.mDocHandle == 0)
                    return;
                view.purgeMemory();

                // Failures from update() are ignored, so a failed refresh does not reach the
                // message loop.
                try {
                    view.update();
                } catch (PDFNetException e) {
                }
            }
        }
    }

    /**
     * The interface used to receive scroll events.
     */
    public interface ScrollListener {
        void onScrollStart();

        void onScrollEnd();
    }

    /**
     * A listener that responds to viewer updates.
     */
    public interface UpdateListener {
        void onUpdate();
    }

    /**
     * This interface is used to receive page change notifications.
     */
    public interface PageChangeListener {

        /**
         * Called when a page change occurs.
         *
         * @param fromPage the page being left.
         * @param toPage   the page being navigated to.
         * @param state    the phase of the page change event.
         */
        void onPageChanged(int fromPage, int toPage, ScrollPhase state);
    }

    /**
     * An enumeration describing the phases of scroll-based page changes.
     */
    public enum ScrollPhase {
        BEGIN(-1),

        ONGOING(0),

        END(1),

        /**
         * SILENT has the same value as ONGOING, so the value alone cannot tell them apart.
         */
        SILENT(0);

        private final int value;
        ScrollPhase(int value) { this.value = value; }
    }

    /**
     * An enumeration describing the zoom-limiting options
     */
    public enum ZoomLimitMode {
        /**
         * Zoom limits are absolute values.
         */
        ABSOLUTE(1),

        /**
         * Zoom limits are relative to a reference zoom.
         */
        RELATIVE(2),

        NONE(3);

        private final int value;
        ZoomLimitMode(int value) { this.value = value; }
    }

    /**
     * The PDF/X mode options.
     */
    public enum PdfxMode
    {
        OFF(0),
        ON(1),
        PDFX(2);

        private final int value;
        PdfxMode(int value) { this.value = value; }
        /**
         * Gets the integer value of the pdfx mode
         */
        public int getValue() { return value; }
    }

    /**
     * An enumeration describing the presentation modes supported by PDFViewCtrl.
     */
    public enum PagePresentationMode {

        SINGLE(1),

        SINGLE_CONT(2),

        FACING(3),

        FACING_CONT(4),

        FACING_COVER(5),

        FACING_COVER_CONT(6);

        private static SparseArray<PagePresentationMode> modeMap = new SparseArray<>(7);

        private final int value;

        static {
            for (PagePresentationMode p : values()) {
                modeMap.put(p.value, p);
            }
        }

        PagePresentationMode(int value) { this.value = value; }

        /**
         * Gets the integer value of the page presentation mode
         */
        public int getValue() { return value; }

        /**
         * Converts the integer value to the corresponding {@link PagePresentationMode} enum value
         *
         * @param value The integer value
         * @return The corresponding {@link PagePresentationMode} enum value
         */
        public static PagePresentationMode fromValue(int value) {
            // Values outside 1 to 6 return null.
            return modeMap.get(value);
        }
    }

    /**
     * Runs the specified action.
     *
     * @param parameter the action parameters.
     */
    public void runAction(ActionParameter parameter) throws PDFNetException {
        int cur_page = getCurrentPage();

        Obj actionDict = parameter.getAction().getSDFObj();

        HashSet<Long> exploredObjs = new HashSet<>();

        // The zoom is read before the action runs, so in continuous mode the pre-action zoom is
        // restored afterwards; in other modes it is read again after the action.
        double old_doc_zoom = getZoom();
        ExecuteAction(mDocHandle, parameter.handle);
        if (isActionSafe(actionDict, exploredObjs)) {
            if (!continuousMode) {
                old_doc_zoom = getZoom();
            }

            // The first visible page after the action anchors the view; with no visible page it is
            // -1 and the scroll restore below is skipped.
            int[] pages = GetVisiblePages(mDocHandle);
            int old_page_num = pages.length > 0 ? pages[0] : -1;
            double old_x = 0.0, old_y = 0.0;
            // This records which page point sits at the screen's top-left corner, so the same
            // point can be put back there after the zoom changes.
            if (old_page_num > 0) {
                double pt[] = convScreenPtToPagePt(0.0, 0.0, old_page_num);
                old_x = pt[0];
                old_y = pt[1];
            }

            int new_page = getCurrentPage();
            if (new_page != cur_page) {
                onCurrentPageChanged(new_page);
            }

            // The restored zoom is clamped to the current limits, because the action may have
            // moved to a page whose limits differ from the old zoom.
            double minZoom = getMinZoom();
            double maxZoom = getMaxZoom();

            // clamp the zoom to the allowed range
            if (old_doc_zoom < minZoom) {
                old_doc_zoom = minZoom;
            }
            else if (old_doc_zoom > maxZoom) {
                old_doc_zoom = maxZoom;
            }
            setZoom(old_doc_zoom);

            // After setZoom the recorded page point lands somewhere else on screen; scrolling by
            // that screen offset brings it back to the top-left. If it lands at (40, -120), the
            // view scrolls 40 right and 120 up.
            if (old_page_num > 0) {
                double pt[] = convPagePtToScreenPt(old_x, old_y, old_page_num);
                old_x = pt[0];
                old_y = pt[1];
                scrollTo((int)old_x + getHScrollPosInternal(), (int)old_y + getVScrollPosInternal());
            }

            // The zoom reference values are recomputed last, once page and zoom have both settled.
            zoomLimitRefZoom = getZoomLimitRefZoom();
            mMaxRefZoom = clampToMinZoom(zoomLimitRefZoom);
        }
    }

    /**
     * Rotate clockwise.
     */
    public void rotateClockwise() {
        RotateClockwise(mDocHandle);
    }

    /**
     * Rotate counterclockwise.
     */
    public void rotateCounterClockwise() {
        RotateCounterClockwise(mDocHandle);
    }

    /**
     * Gets the rotation status of the current page.
     */
    public int getPageRotation() {
        return GetRotation(mDocHandle);
    }

    /**
     * Gets the X position of the current view transformation.
     *
     * @return The X position of the current view transformation.
     */
    public int getHScrollPos() {
        // With maintain-zoom enabled the internal position is reported instead of the view's own
        // scroll.
        if (isMaintainZoomEnabled()) {
            return getHScrollPosInternal();
        } else {
            return getScrollX();
        }
    }

    /**
     * Sets the horizontal scroll position.
     */
    @TargetApi(14)
    public void setHScrollPos(int hPos) {
        setScrollX(hPos);
    }

    /**
     * Gets the Y position of the current view transformation.
     *
     * @return The Y position of the current view transformation.
     */
    public int getVScrollPos() {
        if (isMaintainZoomEnabled()) {
            return getVScrollPosInternal();
        } else {
            return getScrollY();
        }
    }

    /**
     * Sets the vertical scroll position.
     */
    @TargetApi(14)
    public void setVScrollPos(int vPos) {
        setScrollY(vPos);
    }

    /**
     * Gets the device transform.
     */
    public Matrix2D getDeviceTransform() {
        return Matrix2D.fromHandle(GetDeviceTransform(mDocHandle, -1));
    }

    /**
     * Enables or disables zooming.
     */
    public void setZoomEnabled(boolean enabled) {
        smoothPaging = enabled;
    }

    /**
     * Determines if zooming is enabled.
     *
     * @return true if zooming is enabled, otherwise false
     */
    public boolean getZoomEnabled() {
        return smoothPaging;
    }

    /**
     * The document is closed when the view is finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        closeDoc();
    }

    /**
     * Clears the pdf-related caches and requests an update.
     */
    public void clearCaches() {
        ResourceManager resourceManager = ResourceManager.getInstance();
        // Purging happens while the resource manager is disabled, and it is re-enabled afterwards.
        resourceManager.setEnabled(false);
        resourceManager.purge();
        resourceManager.setEnabled(true);
        RectPool.getInstance().clear();
        UpdateHandler handler = this.handler;
        if (handler != null)
            handler.requestUpdate();
    }

    private void removeAllCallbacks() {
        dispatchHandler.removeCallbacksAndMessages(null);
        invalidateHandler.removeCallbacksAndMessages(null);
        renderHandler2.removeCallbacksAndMessages(null);
        drawHandler.removeCallbacksAndMessages(null);
        layoutHandler.removeCallbacksAndMessages(null);
        readyHandler.removeCallbacksAndMessages(null);
        animationHandler.removeCallbacksAndMessages(null);
        findTextHandler2.removeCallbacksAndMessages(null);
        findTextHandler.removeCallbacksAndMessages(null);
        pageHandler.removeCallbacksAndMessages(null);
        fastHandler.removeCallbacksAndMessages(null);
        errorHandler.removeCallbacksAndMessages(null);
        focusHandler.removeCallbacksAndMessages(null);
        actionHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Alpha is kept; only RGB is inverted. 0xFF102030 becomes 0xFFEFDFCF.
     */
    private int invertColor(int color) {
        int r = 255 - Color.red(color);
        int g = 255 - Color.green(color);
        int b = 255 - Color.blue(color);
        int a = Color.alpha(color);
        return Color.argb(a, r, g, b);
    }

    private void computeAnchor(float focusX, float focusY) {
        double x = focusX;
        double y = focusY;
        anchorPage = getPageNumberFromScreenPt(x, y);
        // A focus point over no page falls back to the current page.
        if (anchorPage <= 0) {
            anchorPage = getCurrentPage();
        }

        double pt[] = convScreenPtToPagePt(x, y, anchorPage);
        anchorX = (float) pt[0];
        anchorY = (float) pt[1];
    }

    /**
     * Tiling is reset before the scroll is synced, and the zoom reference values are refreshed
     * before the overlay is told and a render is requested.
     */
    private void refreshAfterLayout() {
        resetTilingState();

        setHScrollPos(getHScrollPosInternal());
        setVScrollPos(getVScrollPosInternal());

        zoomLimitRefZoom = getZoomLimitRefZoom();
        mMaxRefZoom = clampToMinZoom(zoomLimitRefZoom);

        canvasOverlay.onLayoutChanged();

        requestRender();
    }

    /**
     * Exceptions are swallowed; a failed page update reports true.
     */
    private boolean downloaderUpdatePage(long pageObj, int pageNum, int chunkNum){
        boolean result = true;
        try { result = DownloaderUpdatePage(mDocHandle, pageObj, pageNum, chunkNum); } catch (Exception e) {}
        return result;
    }

    private void downloaderUpdateOutline(long bookmarkObj) {
        try { DownloaderUpdateOutline(mDocHandle, bookmarkObj); } catch (Exception e) {}
    }

    private void downloaderUpdateThumb(long pageObj, int pageNum, int chunkNum) {
        try { DownloaderUpdateThumb(mDocHandle, pageObj, pageNum, chunkNum); } catch (Exception e) {}
    }

    private void downloaderFinished(long doc) {
        try { DownloaderFinishedDownload(mDocHandle, doc); } catch (Exception e) {}
    }

    /**
     * A failed check reports false.
     */
    private boolean isDownloaderCorrectDoc(long doc) {
        try { return DownloaderIsCorrectDoc(mDocHandle, doc); } catch (Exception e) {}
        return false;
    }

    private void downloaderOpened(long idNum) {
        try { DownloaderOpened(mDocHandle,idNum); } catch (Exception e) {}
    }

    /**
     * The tile canvas for the current canvas id is created on first use.
     */
    private void ensureTileCache()
    {
        int index = getCurCanvasId();
        if (tileCache.getCanvas(index) == null) {
            tileCache.createCanvas(index);
        }
    }

    /**
     * Navigates pages: mode -2 first, -1 previous, 0 goto pageNum, 1 next, 2 last.
     */
    private boolean navigatePage(int mode, int pageNum)
    {
        try {
            if (doc != null) {
                int oldPage = getCurrentPage();
                boolean success;

                // Whether the presentation mode is continuous is read before navigating. The
                // continuousMode field is a separate flag and is tested on its own below.
                boolean nonContinuous = !isContinuousMode(pagePresentationMode);

                switch (mode) {
                    case -2:
                        success = GotoFirstPage(mDocHandle);
                        break;
                    case -1:
                        success = GotoPreviousPage(mDocHandle);
                        break;
                    case 0:
                        success = SetCurrentPage(mDocHandle, pageNum);
                        break;
                    case 1:
                        success = GotoNextPage(mDocHandle);
                        break;
                    case 2:
                        success = GotoLastPage(mDocHandle);
                        break;
                    default:
                        success = false;
                        break;
                }

                if (success) {
                    // force active scroll event to end
                    if (!scroller.isFinished()) {
                        // Stopping the fling keeps a running scroll from carrying the view away
                        // from the page just jumped to.
                        scroller.forceFinished(true);
                    }

                    if (nonContinuous) {
                        tilingRegionWidth = getTilingRegionWidth();
                        tilingRegionHeight = getTilingRegionHeight();

                        if (!mDrawingInProgress) {
                            // The zoom reference is left alone for a one-page step in FACING or
                            // FACING_COVER while the swipe tracker still needs to settle.
                            if (oldPage != pageNum &&
                                !continuousMode &&
                                    !(scrollState.needsSettle &&
                                            (getPagePresentationMode() == PagePresentationMode.FACING_COVER || getPagePresentationMode() == PagePresentationMode.FACING) &&
                                            Math.abs(oldPage - pageNum) == 1)) {
                                zoomLimitRefZoom = getZoomLimitRefZoom();
                                mMaxRefZoom = clampToMinZoom(zoomLimitRefZoom);
                            }

                            scrollPhase = ScrollPhase.END;
                            invalidateHandler.removeMessages(0);
                            invalidateHandler.sendEmptyMessage(0);

                            scrollState.finished = false;

                            int newPage = getCurrentPage();
                            updateScrollPositions();

                            if (listener != null)
                                listener.onPageChanged(scrollState.startPage, newPage);
                        }
                    }

                    // Scroll positions are saved per canvas page, not per document page, so pages
                    // that share a canvas share one saved position.
                    int canvasOldPage = toCanvasPageNumber(oldPage);
                    int canvasPageNum = toCanvasPageNumber(pageNum);

                    if (continuousMode && (canvasOldPage != canvasPageNum)) {
                        savedHScroll.put(canvasOldPage, getHScrollPosInternal());
                        savedVScroll.put(canvasOldPage, getVScrollPosInternal());
                    }

                    if (!mDrawingInProgress) {
                        // Integer.MIN_VALUE marks a page with no saved position. Both axes must be
                        // saved before a position is restored.
                        int h = savedHScroll.get(canvasPageNum, Integer.MIN_VALUE);
                        int v = savedVScroll.get(canvasPageNum, Integer.MIN_VALUE);

                        if (nonContinuous && continuousMode && (canvasPageNum != canvasOldPage) &&
                                (h != Integer.MIN_VALUE) &&
                                (v != Integer.MIN_VALUE)) {
                            scrollTo(h, v);
                        } else {
                            scrollTo(getHScrollPosInternal(), getVScrollPosInternal());
                        }
                        invalidate();
                    }

                    // Update zoom status
                    if (continuousMode) {
                        // preferredRefZoom is used for computing the min zoom
                        preferredRefZoom = Math.min(preferredRefZoom, getPreferredRefZoomForPage(pageNum));
                        // update max zoom ref zoom dynamically for continuous mode
                        mMaxZoomCached = Math.max(mMaxZoomCached, getPreferredRefZoomForPage(pageNum));
                        // In continuous mode the range only widens: the min reference keeps the
                        // smallest value seen and the max cache the largest, clamped to the
                        // minimum zoom.
                        mMaxZoomCached = clampToMinZoom(mMaxZoomCached);
                    } else {
                        zoomLimitRefZoom = getZoomLimitRefZoom();
                        mMaxRefZoom = clampToMinZoom(zoomLimitRefZoom);
                    }
                }
                // When doc is non-null, the native call's result is returned. A null doc or any
                // exception gives false.
                return success;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private void beginZoomGesture(float focusX, float focusY) {
        baseZoom = (float) getZoom();
        this.focusX = focusX;
        this.focusY = focusY;

        // A new back bitmap is captured only when zoomed out, when none exists or when no page
        // rects are recorded.
        if (mIsZoomedOut || backBitmap == null || pageRects.size() <= 0) {
            captureBackBitmap();
        }
    }

    /**
     * Only the vertical axis is corrected: the pivot page point is brought back to the Y where the
     * gesture started.
     */
    private void scrollToAnchor() {
        scrollBy(0, (int) ((float) convPagePtToScreenPt(pivotDocX, pivotDocY, pivotPage)[1] - downY));
    }

    /**
     * Page rects are kept for a region five view heights above and below the visible one. With
     * viewHeight 1000, scrollY 3000 and canvasOffsetY 0, the region runs from -2000 to 9000.
     */
    private void computePageRects(int canvasOffsetX, int canvasOffsetY) {
        mPageRects.clear();

        int top = getScrollY() - canvasOffsetY;
        int bot = top + viewHeight;

        int left = 0;
        int right = tilingRegionWidth;

        top -= 5*viewHeight;
        bot += 5*viewHeight;

        double pageRects[] = getPageRectsInRegion(left, top, right, bot);

        int numRects = pageRects.length / 5;

        if (continuousMode) {
            currentCanvasOffset = getCanvasOffsetForPage(getCurCanvasId());
        }

        // The canvas offset shifts rects horizontally only when pages have a margin; otherwise it
        // is zero.
        int offset = hasPageMargin() ? currentCanvasOffset : 0;

        for (int i = 0; i < numRects; i++) {

            int base = 5 * i;

            int pageNum = (int) pageRects[base + 0];

            float x1 = (float) pageRects[base + 1];

            float y1 = (float) pageRects[base + 2];
            float x2 = (float) pageRects[base + 3];

            float y2 = (float) pageRects[base + 4];

            // Rects are stored in view coordinates, relative to the current scroll.
            mPageRects.put(pageNum, new RectF(x1 - getScrollX() + offset,
                    y1 - getScrollY(), x2 - getScrollX() + offset, y2
                            - getScrollY()));
        }
    }

    /**
     * The start point is recorded in both canvas and page coordinates, for later scroll and zoom
     * anchoring.
     */
    private void beginGesture(float x, float y) {
        canvasOverlay.onGestureStarted();

        startZoom = (float) getZoom();
        downX = x;
        downY = y;

        startPage = getCurrentPage();

        double startSP[] = convScreenPtToCanvasPt((double) downX, (double) downY);
        startDocX = (float) startSP[0];
        startDocY = (float) startSP[1];

        pivotPage = getPageNumberFromScreenPt((double) downX, (double) downY);
        double pivot[] = convScreenPtToPagePt((double) downX, (double) downY, pivotPage);
        pivotDocX = (float) pivot[0];
        pivotDocY = (float) pivot[1];
    }

    private boolean applyZoomAt(float focusX, float focusY, double zoom) {
        beginZoomGesture(focusX, focusY);
        cachedPageList.clear();
        // The zoom is clamped before it reaches the native call, and the focus point is truncated
        // to whole pixels.
        zoom = clampZoom(zoom);
        boolean result = SetZoom(mDocHandle, (int) this.focusX, (int) this.focusY, zoom, false);
        resetTilingState();
        scrollTo(getHScrollPosInternal(), getVScrollPosInternal());
        return result;
    }

    /**
     * With NONE the zoom passes through unchanged. With RELATIVE the bases are multiplied by a
     * reference zoom: a min base of 0.5 and a reference of 2.0 give a minimum zoom of 1.0. With
     * ABSOLUTE the bases are used as they are.
     */
    private double clampZoom(double zoom) {

        if (mZoomLimitMode == ZoomLimitMode.NONE) {
            return zoom;
        }

        double minZoom;
        double maxZoom;

        if (mZoomLimitMode == ZoomLimitMode.RELATIVE) {
            if (continuousMode) {
                minZoom = mMinZoomBase * preferredRefZoom;
                maxZoom = mMaxZoomBase * mMaxZoomCached;
            } else {
                minZoom = mMinZoomBase * zoomLimitRefZoom;
                maxZoom = mMaxZoomBase * mMaxRefZoom;
            }
        } else {
            minZoom = mMinZoomBase;
            maxZoom = mMaxZoomBase;
        }

        // A negative limit turns off that side of the clamp.
        if (minZoom >= 0 && zoom < minZoom) {
            zoom = minZoom;
        }

        // The maximum is applied after the minimum, so if the minimum is larger than the maximum,
        // the maximum wins.
        if (maxZoom >= 0 && zoom > maxZoom) {
            zoom = maxZoom;
        }

        return zoom;
    }

    private boolean hasPageMargin() {
        if (isContinuousMode(pagePresentationMode)) {
            return false;
        }
        // In continuous presentation modes there is never a page margin. Otherwise there is one
        // while animating, in continuous paging, or when the tiling region is exactly as wide as
        // the view.
        return (scrollState.animating) || (continuousMode) || (viewWidth == tilingRegionWidth);
    }

    /**
     * Facing pages count as aligned when the tiling region matches the view in both dimensions, or
     * during an animation.
     */
    private boolean isFacingAligned() {
        if (isContinuousMode(pagePresentationMode)) {
            return false;
        }
        return (((viewWidth == tilingRegionWidth) && (viewHeight == tilingRegionHeight)) || scrollState.animating );
    }

    private boolean canNavigateTo(int page, boolean forward) {
        if (isContinuousMode(pagePresentationMode)) {
            return false;
        }
        // Pages are 1-based: forward needs a page below the count, back needs a page above 1.
        if (forward)
            return page < getPageCount();
        else
            return page > 1;
    }

    private float dpToPx(float dp) {
        return dp * getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Gets the number of pages in the current document
     *
     * @return The number of pages in the current document
     */
    public int getPageCount() {
        return GetPagesCount(mDocHandle);
    }

    /**
     * Gets an array of the currently visible pages.
     *
     * @return An array of the currently visible pages
     */
    public int[] getVisiblePages() {
        return GetVisiblePages(mDocHandle);
    }

    /**
     * Gets an array of the currently visible pages during the page transition.
     *
     * @return An array of the currently visible pages
     */
    public int[] getVisiblePagesInTransition() {

        // While a page transition animates, the pages visible around the previous, current and
        // next pages are merged in that order, without duplicates.
        if (scrollState.animating) {

            int offset;
            // The last canvas offset is used when the tiling region is narrower or wider than the
            // view outside continuous mode; otherwise the live horizontal scroll is used.
            if ((viewWidth != tilingRegionWidth) && !continuousMode) {
                offset = lastCanvasOffset;
            }
            else {
                offset = getScrollX();
            }

            int prevPage = scrollState.getPrevPage(findPageAtScrollX(offset));
            int currentPage = findPageAtScrollX(offset);
            int nextPage = scrollState.getNextPage(findPageAtScrollX(offset));

            ArrayList<Integer> pageNumbers = new ArrayList<>();
            Integer pageNumber;

            Iterator<Integer> itr = getVisiblePageNumbers(prevPage).iterator();

            while (itr.hasNext()) {
                pageNumber = itr.next();

                if (!(pageNumbers.contains(pageNumber))) {
                    pageNumbers.add(pageNumber);
                }
            }

            itr = getVisiblePageNumbers(currentPage).iterator();

            while (itr.hasNext()) {
                pageNumber = itr.next();

                if (!(pageNumbers.contains(pageNumber))) {
                    pageNumbers.add(pageNumber);
                }
            }

            itr = getVisiblePageNumbers(nextPage).iterator();

            while (itr.hasNext()) {
                pageNumber = itr.next();

                if (!(pageNumbers.contains(pageNumber))) {
                    pageNumbers.add(pageNumber);
                }
            }

            int[] pageNumberArray = new int[pageNumbers.size()];

            int i = 0;

            itr = pageNumbers.iterator();

            while (itr.hasNext()) {
                pageNumberArray[i] = itr.next();
                i++;
            }

            return pageNumberArray;
        }

        // Outside an animation the visible pages come straight from the native view.
        return GetVisiblePages(mDocHandle);
    }

    /**
     * Returns the progress of the document text search.
     *
     * @return The progress for the text search in the document.
     */
    private float getFindTextProgress() {
        return (float)GetFindTextProgress(this.mDocHandle);
    }

    // Private helper methods

    private float[] getLeftTopMargins() {

        float x = 0;
        float y = 0;

        float[] margins = { 0.0F, 0.0F };

        float scrollX = (float)this.getScrollX();
        float scrollY = (float)this.getScrollY();

        if (hasPageMargin()) {
            if (continuousMode) {
                currentCanvasOffset = getCanvasOffsetForPage(getCurCanvasId());
            }

            scrollX -= currentCanvasOffset;
        }

        // A margin is reported only when the view is scrolled to or before the canvas origin on
        // that axis. It equals the origin's screen position, and negative positions count as no
        // margin.
        if ((scrollX <= 0) || (scrollY <= 0)) {

            double pt[] = convCanvasPtToScreenPt(0.0, 0.0);
            x = (float) pt[0];
            y = (float) pt[1];

            if ((scrollX <= 0) && (x > 0)) {
                margins[0] = x;
            }
            if ((scrollY <= 0) && (y > 0)) {
                margins[1] = y;
            }
        }

        return margins;
    }

    /**
     * pageRects packs five doubles per page: page number, x1, y1, x2, y2. Pages get a thumbnail
     * only in diff mode and when one exists; otherwise they get a filled placeholder rect.
     */
    private void drawPages(Canvas c, int canvasOffsetX, int canvasOffsetY, int left, int top, boolean useDiffMode) {

        int right = left + viewWidth;
        int bot = viewHeight + top;

        double pageRects[] = getPageRectsInRegion(left, top, right, bot);

        // A null result means there is nothing to draw, and the overlay keeps its previous state.
        if (pageRects == null) {
            return;
        }

        int numRects = pageRects.length / 5;

        Bitmap bitmap;

        int offset;
        if (hasPageMargin()) {
            if (continuousMode) {
                currentCanvasOffset = getCanvasOffsetForPage(getCurCanvasId());
            }
            offset = currentCanvasOffset;
        } else {
            offset = 0;
        }

        boolean onCurrentPage = false;

        for (int i = 0; i < numRects; i++) {

            bitmap = null;

            int base = 5 * i;

            int pageNum = (int) pageRects[base + 0];

            boolean drawn = false;

            if (useDiffMode) {
                RectF padding = new RectF();
                bitmap = getThumbnailForPage(pageNum, padding);

                if (bitmap != null) {

                    float bw = (float) bitmap.getWidth();
                    float bh = (float) bitmap.getHeight();

                    float x1 = (float) pageRects[base + 1];
                    float y1 = (float) pageRects[base + 2];
                    float x2 = (float) pageRects[base + 3];

                    float y2 = (float) pageRects[base + 4];
                    float pw = x2 - x1;
                    float ph = y2 - y1;

                    // The clip is undone in finally, so it cannot leak into later draws even if
                    // drawing throws.
                    c.save();

                    try {
                        c.clipRect((float) x1 + offset,
                                        (float) y1,
                                        (float) x2 + offset,
                                        (float) y2, Region.Op.INTERSECT);

                        // The padding is part of the thumbnail's frame but lies outside the page,
                        // so the destination is widened to match. With a page 100 px wide, a
                        // bitmap 80 wide and 10 px padding on each side, tw is 100, sx is 1 and x
                        // starts 10 px left of x1.
                        float tw = bw + padding.left + padding.right;
                        float th = bh + padding.top + padding.bottom;

                        float sx = pw / tw;
                        float x = x1 - padding.left * sx;
                        float r = x2 + padding.right * sx;

                        float sy = ph / th;
                        float y = y1 - padding.top * sy;
                        float b = y2 + padding.bottom * sy;

                        pw = r - x;
                        ph = b - y;

                        // clip the thumbnail to the visible region
                        float dx = Math.max(canvasOffsetX, x);
                        float dy = Math.max(canvasOffsetY, y);
                        float dr = Math.min(viewWidth + canvasOffsetX, r);
                        float db = Math.min(viewHeight + canvasOffsetY, b);

                        // The source rect takes the same fraction of the bitmap that the clipped
                        // destination takes of the widened page rect.
                        pageBoundsF.set((dx - x) / pw * bw, (dy - y) / ph * bh, (dr - x) / pw * bw, (db - y) / ph * bh);

                        destRect.set(dx + offset, dy, dr + offset, db);
                        bitmapMatrix.setRectToRect(pageBoundsF, destRect, Matrix.ScaleToFit.CENTER);

                        // Filtering is on only for the scaled thumbnail, because the same paint
                        // also draws the placeholder rects.
                        bitmapPaint.setFilterBitmap(true);
                        c.drawBitmap(bitmap, bitmapMatrix, bitmapPaint);
                        bitmapPaint.setFilterBitmap(false);

                        if (debugLogging) {
                            c.drawRect(destRect, boundsPaint);
                        }
                    } finally {
                        c.restore();
                    }

                    drawn = true;
                }
            }

            // Only a placeholder-drawn current page shows the overlay border; a current page drawn
            // as a thumbnail leaves it hidden.
            if (drawn == false) {

                float x1 = (float) pageRects[base + 1];
                x1 += offset;

                float y1 = (float) pageRects[base + 2];
                float x2 = (float) pageRects[base + 3];
                x2 += offset;

                float y2 = (float) pageRects[base + 4];
                c.drawRect(x1, y1, x2, y2, bitmapPaint);

                // draw border around current page
                if (pageNum == canvasOverlay.currentPage) {
                    canvasOverlay.setVisible(true);
                    canvasOverlay.setRect(x1, y1, x2, y2);
                    onCurrentPage = true;
                }
            }
        }

        // The overlay is hidden whenever the current page was not drawn as a placeholder in this
        // pass.
        if (!onCurrentPage) {
            canvasOverlay.setVisible(false);
        }
    }

    // When assignOnly is set, SetDoc is skipped and only the field is assigned.
    private void setDocHelper(PDFDoc doc, boolean assignOnly) throws PDFNetException{
        // Rendering is cancelled before the caches are cleared, and the clear runs under pageLock,
        // so no render writes into caches that are being emptied.
        cancelRendering();

        this.pageLock.lock();
        try {
            tileCache.clear();
            pageCache.clear();
        } finally {
            this.pageLock.unlock();
        }

        // With assignOnly the native SetDoc call is skipped and only the field is set.
        if(!assignOnly)
        {
            try{
                SetDoc(mDocHandle, doc.getHandle());
                this.doc = doc;
            }
            catch (Exception e) {
                // On failure the field is left null and the view is redrawn before the error is
                // rethrown as a PDFNetException.
                this.doc = null;
                invalidate();
                throw new PDFNetException("", 0L, "PDFViewCtrl.java", "setDocHelper", e.getMessage());
            }
        }
        else
            this.doc = doc;

        // A null doc is rejected only after the field has been assigned, so the field can stay
        // null.
        if (this.doc == null) {
            throw new PDFNetException("", 0L, "PDFViewCtrl.java", "setDocHelper", "PDFDoc is null");
        }

        clearToolManagerListener();
        ViewListener listener = this.listener;
        if(listener!=null) {
            // notifyReady is raised before onClose so that the listener hears of the new document
            // once layout finishes.
            notifyReady = true;
            listener.onClose();
        }
        // These flags, together with requestLayout, force a full relayout for the new document.
        needsLayout = true;
        docChanged = true;
        docDirty = true;
        requestLayout();
    }

}
