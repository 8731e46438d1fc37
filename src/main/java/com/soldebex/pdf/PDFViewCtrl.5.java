package com.soldebex.pdf;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;
import android.widget.VideoView;
import com.soldebex.common.PDFNetException;
import com.soldebex.filters.BitmapFilter;
import com.soldebex.sdf.Obj;
import com.soldebex.sdf.ObjSet;
import com.soldebex.sdf.SecurityHandler;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PDFViewCtrl extends ViewGroup {
    static boolean debugLogging;
    static boolean debugLogging2;
    static boolean canvasCacheEnabled;
    private static int sConfigValue;
    private long mDocHandle;
    private DocumentLoader canvasOverlay;
    private int lastDocPages;
    private boolean docOpen = false;
    private int pageCount;
    private boolean isScrolling;
    private List<Integer> cachedPageList;
    private int builtInZoomAnimationDuration;
    private boolean builtInPageSlidingEnabled;
    private boolean builtInPageSliding;
    private int builtInPageSlidingDuration;
    private int builtInPageSlidingThreshSpeed;
    private boolean interactionEnabled;
    private boolean longPressEnabled;

    // Forwards the first string of a Vector message to the view's message listener.
    private static class MessageHandler extends Handler {
        private final WeakReference<PDFViewCtrl> ctrlRef;

        MessageHandler(PDFViewCtrl ctrl) {
            ctrlRef = new WeakReference<>(ctrl);
        }

        @Override
        public void handleMessage(Message message) {
            PDFViewCtrl ctrl = ctrlRef.get();
            // The handler holds the view only weakly, so a queued message does not keep the view
            // alive. Messages whose obj is not a Vector are dropped. The Vector must be non-empty
            // and start with a String.
            if (ctrl != null && ctrl.messageListener != null && message.obj instanceof Vector) {
                String text = (String) ((Vector) message.obj).elementAt(0);
                ctrl.messageListener.onMessage(text);
            }
        }
    }

    public static class HttpRequestOptions {
        ObjSet objSet;
        Obj options;

        public HttpRequestOptions()
        {
            try {
                objSet = new ObjSet();
                options = objSet.createDict();
            } catch (PDFNetException e) {
                System.err.println("Error Occurred when creating HTTPRequestOptions.");
            }
        }

        public void setMinimalDownload(boolean minimal_download) throws PDFNetException {
            options.putBool("MINIMAL_DOWNLOAD", minimal_download);
        }
    }

    public enum ConversionEventType {
        PAGE(0),
        THUMB(1),
        NAMED_DESTS(2),
        OUTLINE(3),
        FINISHED(4),
        FAILED(5),
        OPENED(6);

        private static SparseArray<ConversionEventType> typeMap = new SparseArray<ConversionEventType>(7);
        private final int value;

        static {
            for (ConversionEventType type : ConversionEventType.values()) {
                typeMap.put(type.value, type);
            }
        }

        ConversionEventType(int value) {
            this.value = value;
        }

        /**
         * Returns null for a value with no matching constant.
         */
        public static ConversionEventType fromValue(int value) {
            return typeMap.get(value);
        }
    }

    public enum OverprintMode {
        OFF(0),
        ON(1),
        PDFX(2);

        private final int value;

        OverprintMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // Defines the different modes under which pages are displayed.
    public enum PagePresentationMode {
        SINGLE(1),
        SINGLE_CONT(2),
        FACING(3),
        FACING_CONT(4),
        FACING_COVER(5),
        FACING_COVER_CONT(6);

        private static SparseArray<PagePresentationMode> modeMap = new SparseArray<PagePresentationMode>(7);
        static {
            for (PagePresentationMode v : PagePresentationMode.values()) {
                modeMap.put(v.value, v);
            }
        }

        private final int value;

        PagePresentationMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public static PagePresentationMode fromValue(int value)
        {
            return modeMap.get(value);
        }
    }

    public enum PageZoomMode {
        FIT_PAGE(0),
        FIT_WIDTH(1),
        FIT_HEIGHT(2),
        ZOOM(3),
        NOT_DEFINED(-1);

        private static SparseArray<PageZoomMode> modeMap = new SparseArray<PageZoomMode>(5);
        private final int value;

        static {
            for (PageZoomMode mode : PageZoomMode.values()) {
                modeMap.put(mode.value, mode);
            }
        }

        PageZoomMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static PageZoomMode fromValue(int value) {
            return modeMap.get(value);
        }
    }

    private boolean docLocked;

    private final Lock docLock = new ReentrantLock();
    private int docVersion = 0;
    private boolean docDirty;

    public double getZoomForViewMode(PageZoomMode viewMode)
            throws PDFNetException
    {
        // Only the three fit modes have a reference zoom. Any other mode, including null, throws.
        if (viewMode != PageZoomMode.FIT_PAGE &&
                viewMode != PageZoomMode.FIT_WIDTH &&
                viewMode != PageZoomMode.FIT_HEIGHT)
        {
            throw new PDFNetException(
                    "",
                    0,
                    "PDFViewCtrl",
                    "getZoomForViewMode",
                    "viewMode must be one of PageViewMode.FIT_PAGE, PageViewMode.FIT_WIDTH, or PageViewMode.FIT_HEIGHT");
        }
        return GetRefZoom(mDocHandle, viewMode.getValue());
    }

    public boolean smartZoom(int x, int y) {
        // Rendering stops before the zoom changes. A failed or throwing zoom requests a render
        // again, so the view is not left without content.
        cancelRendering();
        boolean succ = false;
        try {
            succ = SmartZoom(mDocHandle, x, y);
            if (succ) {
                resetTilingState();
                // Scrolling to the native position pushes the post-zoom scroll into the Android
                // view after the tiles were reset.
                scrollTo(getHScrollPosInternal(), getVScrollPosInternal());
            } else {
                requestRender();
            }
        } catch (Exception e) {
            requestRender();
        }
        return succ;
    }

    public boolean smartZoomAnimated(int x, int y, boolean useAnimation) {
        if (!useAnimation) {
            return smartZoom(x, y);
        }
        // Page rects and the gesture start are captured at the old zoom before smartZoom runs,
        // then recomputed afterwards. Reordering these steps would hand the animation matching
        // before and after states.
        changeCollection.setAnimating(true);
        if (continuousMode) {
            currentCanvasOffset = getCanvasOffsetForPage(getCurCanvasId());
        }

        computePageRects(currentCanvasOffset, 0);

        float nx = x;
        float ny = y;
        beginGesture(nx, ny);
        beginZoomGesture(nx, ny);

        cachedPageList.clear();

        boolean toReturn = smartZoom(x, y);
        if (toReturn) {
            scrollToAnchor();

            updateVisibleRects(currentCanvasOffset, 0);

            computeDrawRects();

            // Outside continuous mode the clip and the scrolled page rects are moved by the canvas
            // offset so they share the coordinate space of the other rects passed to setRects.
            if (!isContinuousMode(pagePresentationMode)) {
                mClipBounds.left += currentCanvasOffset;
                mClipBounds.right += currentCanvasOffset;

                for (int i = 0; i < mPageRectsScrolled.size(); i++) {
                    RectF tmpRect = mPageRectsScrolled.valueAt(i);
                    tmpRect.left += currentCanvasOffset;
                    tmpRect.right += currentCanvasOffset;
                }
            }

            if (listener != null) {
                listener.onDestroy();
            }

            changeCollection.setRects(mRefBounds, mClipBounds, mPageRects, mPageRectsScrolled);
            layoutDirty = true;
        }
        return toReturn;
    }

    public void setLongPressEnabled(boolean longPressEnabled) {
        this.longPressEnabled = longPressEnabled;
    }

    public boolean getLongPressEnabled() {
        return this.longPressEnabled;
    }

    @Override
    public void scrollBy(int x, int y) {
        // The native view moves first and its clamped positions are read back, so the Android
        // scroll position always mirrors the native state. Native failures are ignored and the
        // view keeps whatever position the native side reports.
        try {
            OnScroll(mDocHandle, x, y, false);
        } catch (Exception e) {
        }
        // In continuous mode the canvas offset must be refreshed before it is added to the
        // horizontal position below.
        if (continuousMode) {
            currentCanvasOffset = getCanvasOffsetForPage(getCurCanvasId());
        }
        if (hasPageMargin()) {
            super.scrollTo(getHScrollPosInternal() + currentCanvasOffset, getVScrollPosInternal());
        } else {
            super.scrollTo(getHScrollPosInternal(), getVScrollPosInternal());
        }
        // Rendering waits until a fling or drag has ended and no pinch is active, so intermediate
        // positions are not rendered.
        if ((scroller.isFinished() && !isScrolling) && !isPinchingFree()) {
            requestRender();
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        try {
            // The native call takes a delta, so the absolute target is converted against the
            // current native position. Unlike scrollBy, this renders even while a fling is
            // running.
            OnScroll(mDocHandle, x - getHScrollPosInternal(), y - getVScrollPosInternal(), false);
        } catch (Exception e) {
        }
        if (continuousMode) {
            currentCanvasOffset = getCanvasOffsetForPage(getCurCanvasId());
        }
        if (hasPageMargin()) {
            super.scrollTo(getHScrollPosInternal() + currentCanvasOffset, getVScrollPosInternal());
        } else {
            super.scrollTo(getHScrollPosInternal(), getVScrollPosInternal());
        }
        if (!isPinchingFree()) {
            requestRender();
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Only an offset of exactly 1 is handled here. The left test then always gives false, and
        // the right test gives true only when the range is above 2. A zero range gives false in
        // both directions.
        final int offset = computeHorizontalScrollOffset();
        if (offset != 1) {
            return super.canScrollHorizontally(direction);
        } else {
            final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
            if (range == 0) return false;
            if (direction < 0) {
                return offset > 1;
            } else {
                return offset < range - 1;
            }
        }
    }

    private void scrollToRaw(int x, int y) {
        super.scrollTo(x, y);
    }

    private void invalidateView() {
        // On API 16 and later, the invalidation waits for the next animation frame.
        if (Build.VERSION.SDK_INT >= 16) {
            postInvalidateOnAnimation();
        } else {
            invalidate();
        }
    }

    private boolean directionalLockEnabled = false;

    public boolean getDirectionalLockEnabled() {
        return directionalLockEnabled;
    }

    public void setDirectionalLockEnabled(boolean directionalLockEnabled) {
        this.directionalLockEnabled = directionalLockEnabled;
    }

    private boolean continuousMode = false;

    public void setMaintainZoomEnabled(boolean maintainZoom) throws PDFNetException {
        continuousMode = maintainZoom;
        // Enabling switches the native reference view mode to ZOOM. Disabling leaves the current
        // mode unchanged.
        if (continuousMode) {
            SetPageRefViewMode(mDocHandle, PageZoomMode.ZOOM.getValue());
        }
    }

    public boolean isMaintainZoomEnabled() {
        return continuousMode;
    }

    private boolean continuousMode2 = true;

    public void setZoomingInAddingAnnotationEnabled(boolean flag) {
        continuousMode2 = flag;
    }

    public boolean isZoomingInAddingAnnotationEnabled() {
        return continuousMode2;
    }

    /**
     * Returns 0 with no document, and the pending target page while a built-in slide animation
     * runs. Otherwise the native current page is used unless a fling is still running in a
     * continuous or facing mode, where the page covering the most of the view is picked instead.
     */
    public int getCurrentPage() {
        if (doc == null) {
            return 0;
        } else if (builtInPageSliding && scrollState.animating) {
            return scrollState.pendingPage;
        } else if (scroller.isFinished() || !canScroll || !(isContinuousMode(pagePresentationMode) || isFacingMode(pagePresentationMode))) {
            return GetCurrentPage(mDocHandle);
        } else {
            int scrollX = getScrollX();
            int scrollY = getScrollY();

            double[] pageRects = getPageRectsInRegion(scrollX, scrollY, scrollX + viewWidth, scrollY
                    + viewHeight);

            if (pageRects == null || pageRects.length == 0) {
                return GetCurrentPage(mDocHandle);
            }

            // The goal is simple, just find the rect with the most area.
            int page = 0;
            double bestArea = 0;

            int i, j;
            double x1, y1, x2, y2, tX, tY;
            // Each page takes five doubles: page number, then x1, y1, x2, y2. A trailing partial
            // group is ignored by the integer division.
            for (i = 0, j = 0; i < pageRects.length / 5; i++, j += 5) {
                x1 = pageRects[j + 1];
                y1 = pageRects[j + 2];
                x2 = pageRects[j + 3];
                y2 = pageRects[j + 4];

                // Truncate rectangle to region of interest.
                if (x1 < scrollX) {
                    x1 = scrollX;
                }

                if (y1 < scrollY) {
                    y1 = scrollY;
                }

                if (x2 > scrollX + viewWidth) {
                    x2 = scrollX + viewWidth;
                }

                if (y2 > scrollY + viewHeight) {
                    y2 = scrollY + viewHeight;
                }

                // Example: with the view spanning y 0..800, a page at y 600..1400 is clipped to
                // 600..800, so it counts 200 rows against a fully visible neighbour's 600. Areas
                // are made positive because the stored corners may be in either order.
                tX = x2 - x1;
                tY = y2 - y1;
                double tArea = tX * tY;
                if (tArea < 0) {
                    tArea = -tArea;
                }
                // The comparison is strict, so on equal areas the earlier page in the array wins.
                // If no page has a positive area, 0 is returned.
                if (tArea > bestArea) {
                    bestArea = tArea;
                    page = (int) pageRects[j];
                }
            }

            // Keeps a page number reported by the native side from exceeding the document's page
            // count.
            return (page > getPageCount()) ? getPageCount() : page;
        }
    }

    public void setInteractionEnabled(boolean interactionEnabled) {
        this.interactionEnabled = interactionEnabled;
    }

    private final Lock pageLock = new ReentrantLock();
    private final Lock bitmapLock = new ReentrantLock();
    private final Lock tileLock = new ReentrantLock();

    private void refreshBackBitmap() {
        try {
            bitmapLock.lock();
            try {
                // The back bitmap is replaced only when the view size changed. The old one goes
                // back to the resource manager first, and a pooled bitmap is preferred over a new
                // ARGB_8888 allocation.
                if (backBitmap == null || (backBitmap.getWidth() != viewWidth || backBitmap.getHeight() != viewHeight)) {
                    ResourceManager resMgr = ResourceManager.getInstance();
                    resMgr.recycleBitmap(backBitmap);
                    Bitmap reusableBitmap = resMgr.obtainBitmap(viewWidth, viewHeight);
                    backBitmap = reusableBitmap != null ? reusableBitmap : Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                }
                if (drawToBitmap(backBitmap)) {
                    mIsZoomedOut = false;
                    mLastPage = getCurCanvasId();
                    if (pageRects.size() == 0) {
                        Log.e("DRAW", "Error, we got a snapshot, but rects are empty");
                    }
                } else {
                    Log.e("DRAW", "Error, couldn't take a snapshot");
                    // A failed snapshot schedules another update instead of reporting to the
                    // caller.
                    handler.requestUpdate();
                }
            } finally {
                bitmapLock.unlock();
            }
        } catch (Exception ex) {
        } catch (OutOfMemoryError e) {
            if (debugLogging2) {
                logMessage(4, "No snapshot due to out of memory", getCallerLine(true));
            } else {
                Log.e("PDFNet", "No snapshot due to out of memory");
            }

            handler.requestUpdate();
        }
    }

    private boolean drawToBitmap(Bitmap bitmap) {
        // Takes a snapshot of the view into 'bitmap': the children (except videos) are hidden
        // while drawing, then their visibility is restored.
        int numChildren = getChildCount();
        boolean success = false;
        int[] visibility = null;
        // Visibility is saved by child index before hiding. Restoring relies on the child list not
        // changing during draw. VideoViews are neither hidden nor restored.
        if (numChildren > 0) {
            visibility = new int[numChildren];
            View tmpView;
            for (int i = 0; i < numChildren; i++) {
                tmpView = getChildAt(i);
                visibility[i] = tmpView.getVisibility();
                if (!(tmpView instanceof VideoView)) {
                    tmpView.setVisibility(View.INVISIBLE);
                }
            }
        }
        // 1. Set null background.
        Drawable bk = getBackground();
        try {
            if (bk != null) {
                setBackground(null);
            }
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            mDrawingInProgress = true;
            draw(canvas);
            mDrawingInProgress = false;
            success = true;
        } catch (Exception ex) {
        } catch (OutOfMemoryError e) {
            if (debugLogging2) {
                logMessage(4, "Taking snapshot ran out of memory", getCallerLine(true));
            } else {
                Log.e("PDFNet", "Taking snapshot ran out of memory");
            }
            handler.requestUpdate();
        } finally {
            // 2. Reset background.
            mDrawingInProgress = false;
            if (bk != null) {
                setBackground(bk);
            }
            // Restore the children's visibility.
            if (numChildren > 0) {
                View tmpView;
                for (int i = 0; i < numChildren; i++) {
                    tmpView = getChildAt(i);
                    if (!(tmpView instanceof VideoView)) {
                        tmpView.setVisibility(visibility[i]);
                    }
                }
            }
        }
        return success;
    }

    public void setDebug(boolean debug) {
        debugLogging = debug;
        debugLogging2 = debug;
        // Page caching of the canvas is on exactly when debug is on.
        canvasCacheEnabled = (debugLogging || debugLogging2) ? true : false;
    }

    public void setBuiltInPageSlidingEnabled(boolean enabled) {
        builtInPageSlidingEnabled = enabled;
        builtInPageSliding = enabled;
    }

    public void setBuiltInPageSlidingState(boolean enabled) {
        // Ignored unless sliding was enabled through setBuiltInPageSlidingEnabled.
        if (builtInPageSlidingEnabled) {
            builtInPageSliding = enabled;
        }
    }

    public void setBuiltInPageSlidingThreshSpeed(int threshVelocity) {
        builtInPageSlidingThreshSpeed = threshVelocity;
    }

    public void setBuiltInPageSlidingAnimationDuration(int duration) {
        builtInPageSlidingDuration = duration;
    }

    public void setBuiltInZoomAnimationDuration(int duration) {
        builtInZoomAnimationDuration = duration;
    }

    public boolean goToPreviousPage() {
        return turnPage(getCurrentPage(), false);
    }

    public boolean goToNextPage() {
        return turnPage(getCurrentPage(), true);
    }

    public boolean previousPageInstant() {
        return navigatePage(-1, 0);
    }

    public void previousPageWithSlide(boolean animated) {
        // Sliding is animated only for non-continuous modes with a page margin, over the
        // platform's short animation time. Otherwise the page changes at once.
        if (animated && !isContinuousMode(pagePresentationMode) && hasPageMargin()) {
            int duration = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);
            scrollState.animateToPage(scrollState.getPrevPage(getCurCanvasId()), duration);
        } else {
            previousPageInstant();
        }
    }

    public boolean nextPageInstant() {
        return navigatePage(1, 0);
    }

    public void nextPageWithSlide(boolean animated) {
        if (animated && !isContinuousMode(pagePresentationMode) && hasPageMargin()) {
            int duration = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);
            scrollState.animateToPage(scrollState.getNextPage(getCurCanvasId()), duration);
        } else {
            nextPageInstant();
        }
    }

    public boolean getPageRect(int pageNumber) {
        return navigatePage(0, pageNumber);
    }

    public Matrix getPageSlidingCanvasTransform() {
        Matrix tmp = new Matrix();
        // A copy is returned, so callers cannot change the matrix used for drawing.
        tmp.set(drawMatrix);
        return tmp;
    }

    public boolean isContinuousMode(PagePresentationMode mode) {
        return (mode == PagePresentationMode.SINGLE_CONT ||
                mode == PagePresentationMode.FACING_CONT ||
                mode == PagePresentationMode.FACING_COVER_CONT);
    }

    public boolean isFacingMode(PagePresentationMode mode) {
        return (mode == PagePresentationMode.FACING ||
                mode == PagePresentationMode.FACING_CONT ||
                mode == PagePresentationMode.FACING_COVER ||
                mode == PagePresentationMode.FACING_COVER_CONT);
    }

    /**
     * Converts the input document with the given options and opens the conversion for viewing.
     *
     * @param uri an URI to the input document
     * @param options conversion settings
     * @return a {@link DocumentConversion}, or null if the file at the URI's path does not exist
     */
    public DocumentConversion openDocument(Uri uri, ConversionSettings options) throws PDFNetException, FileNotFoundException {
        DocumentConversion convert;
        // Content URIs are read through a BitmapFilter. Any other scheme is treated as a file
        // path. A missing file returns null before the current document is closed.
        if ("content".equals(uri.getScheme())) {
            pdfFilter = new BitmapFilter(getContext(), uri);
            convert = Convert.universalConversion(pdfFilter, options);
        } else {
            String path = uri.getPath();
            if (new File(path).exists()) {
                convert = Convert.universalConversion(path, options);
            } else {
                return null;
            }
        }
        openConversion(convert);
        getZoomForViewMode(defaultZoomMode);
        return convert;
    }

    /**
     * Gets a reference to the underlying {@link PDFDoc} object being displayed by this
     * view.
     * @return a reference to the underlying PDFDoc object
     */
    public PDFDoc getDoc() {
        return doc;
    }

    /**
     * Sets the view's {@link PDFDoc} to the input object. The current document is closed
     * first. If the document cannot be opened without a password, the password dialog is shown.
     * @param pdfDoc a {@link PDFDoc} object
     * @throws PDFNetException
     */
    public void setDoc(PDFDoc pdfDoc) throws PDFNetException {
        // The previous document is closed before docLock is taken. closeDocument takes the same
        // lock itself. A null pdfDoc only closes.
        closeDocument();
        docLock.lock();
        try {
            if (pdfDoc != null) {
                try {
                    boolean invalidPassword = true;
                    SecurityHandler securityHandler = pdfDoc.getSecurityHandler();
                    if (securityHandler != null) {
                        // Permission 2 is required for an existing security handler. Without it,
                        // or when no handler exists and initSecurityHandler fails, the password
                        // dialog is shown instead of opening the document.
                        if (securityHandler.getPermission(2)) {
                            setDocHelper(pdfDoc, false);
                            invalidPassword = false;
                        }
                    } else if (!pdfDoc.initSecurityHandler()) {
                        invalidPassword = true;
                    } else {
                        invalidPassword = false;
                        setDocHelper(pdfDoc, false);
                    }

                    if (invalidPassword) {
                        dialog.setDocument(pdfDoc);
                        dialog.show();
                    }
                } catch (Exception ex) {
                    // Every failure is rethrown as a PDFNetException that carries only the
                    // original message.
                    throw new PDFNetException("", 0, "PDFViewCtrl",
                            "setDoc", ex.getMessage());
                }
            }
        } finally {
            docLock.unlock();
        }
    }

    /**
     * Closes the current document and loads the given document conversion into the viewer.
     *
     * @param conversion a {@link DocumentConversion}
     */
    public void openConversion(DocumentConversion conversion)
            throws PDFNetException {
        // Page counters are reset before the close. A failed open is not thrown; it is reported to
        // document listeners as FAILED with page and coordinates 0.
        lastDocPages = 0;
        pageCount = 0;
        closeDocument();
        try {
            OpenUniversalDocumentNoDoc(mDocHandle, conversion.__GetHandle());
            canvasOverlay.conversion = conversion;
            docOpen = true;
        } catch (Exception ex) {
            if (annotListeners != null) {
                for (AnnotationListener listener : annotListeners) {
                    listener.onAnnotationEvent(
                            ConversionEventType.FAILED, 0, 0, 0, ex.getMessage());
                }
            }
        }
        requestLayout();
    }

    public void openUrlWithOptions(String url, String username, String password, PDFViewCtrl.HttpRequestOptions options) throws PDFNetException {
        lastDocPages = 0;
        pageCount = 0;
        closeDocument();
        try {

            // A null options object passes handle 0, and a null user name or password passes an
            // empty string.
            long optionsHandle = options == null ? 0 : options.options.__GetHandle();
            String user = username != null ? username : "";
            String pass = password != null ? password : "";

            OpenURL(mDocHandle, url, user, pass, optionsHandle);

            docOpen = true;
        } catch (Exception ex) {
            if (annotListeners != null) {
                for (AnnotationListener listener : annotListeners) {
                    listener.onAnnotationEvent(
                            ConversionEventType.FAILED, 0, 0, 0, ex.getMessage());
                }
            }
        }
    }

    private void openDocumentById(long docHandle) throws PDFNetException {
        // An already set document is reused. A new one is wrapped from the native handle only when
        // none is set.
        if (doc == null) {
            setDocHelper(PDFDoc.__Create(docHandle), true);
        } else {
            setDocHelper(doc, true);
        }

        if (doc == null) {
            throw new PDFNetException("Unknown", 0,
                    "com.soldebex.pdf.PDFViewCtrl", "openURL()",
                    "openURL(): unknow error, missing password?");
        }

        pageCount = getPageCount();
    }

    public void closeDocument() {
        docLock.lock();
        try {
            // Runs when either a document or a conversion is loaded. The caches are emptied under
            // pageLock so they are not cleared while pages are being read.
            if (doc != null || canvasOverlay.conversion != null) {
                closeDocInternal();
                pageLock.lock();
                try {
                    tileCache.clear();
                    pageCache.clear();
                } finally {
                    pageLock.unlock();
                }
                CloseDoc(mDocHandle);
                // Goes up by one on each close.
                docVersion++;
                canvasOverlay.reset();
                doc = null;

                closeDocInternal();

                if (doc != null) {
                    docDirty = true;
                    requestLayout();
                }
            }
        } finally {
            docLock.unlock();
        }
    }

    /**
     * Locks the document for read access.
     * @throws PDFNetException
     */
    public void lockDocumentRead() throws PDFNetException {
        DocLockRead(mDocHandle);
    }

    public boolean unlockDocumentRead() {
        try {
            DocUnlockRead(mDocHandle);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void lockDocument(boolean lock) throws PDFNetException {
        // Records the requested state, so unlockDocument re-renders only after a lock made through
        // lockDocument(true).
        docLocked = lock;
        DocLock(mDocHandle, lock);
    }

    public boolean tryLockDocument(int milliSeconds) throws PDFNetException {
        return DocTryLock(mDocHandle, milliSeconds);
    }

    public boolean unlockDocument() {
        try {
            DocUnlock(mDocHandle);
            // Only an unlock that follows lockDocument(true) requests a render.
            if (docLocked) {
                docLocked = false;
                requestRender();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private ViewListener listener;

    public void setToolManager(ViewListener listener) {
        this.listener = listener;
    }

    public ViewListener getToolManager() {
        return listener;
    }

    /**
     * Callback for document loading and conversion events.
     */
    public interface AnnotationListener {
        public void onAnnotationEvent(ConversionEventType annotEvent, int pageNum, int x, int y, String message);
    }

    private CopyOnWriteArrayList<AnnotationListener> annotListeners;

    /**
     * Registers a document event callback.
     *
     * @param l a listener that will be notified of document events.
     */
    public void addDocumentListener(AnnotationListener l) {
        if (annotListeners == null) {
            annotListeners = new CopyOnWriteArrayList<AnnotationListener>();
        }
        // The list is created on first use, and duplicate registrations are ignored. A
        // copy-on-write list lets the failure loops iterate while listeners are added or removed.
        if (!annotListeners.contains(l)) {
            annotListeners.add(l);
        }
    }

    /**
     * Removes a document event callback.
     *
     * @param l a previously registered listener.
     */
    public void removeDocumentListener(AnnotationListener l) {
        if (annotListeners != null) {
            annotListeners.remove(l);
        }
    }

    public interface PageChangeListener {
        public void onPageChanged(int old_page, int cur_page, ScrollPhase scrollPhase);
    }

    public interface UpdateListener {
        public void onUpdate();
    }

    private ArrayList<UpdateListener> pageListeners;

    public void addPageListener(UpdateListener l) {
        if (pageListeners == null) {
            pageListeners = new ArrayList<UpdateListener>();
        }
        if (!pageListeners.contains(l)) {
            pageListeners.add(l);
        }
    }

    public void removePageListener(UpdateListener l) {
        if (pageListeners != null) {
            pageListeners.remove(l);
        }
    }

    public void addCanvasListener(ConversionStatusListener l) {
        if (canvasListeners == null) {
            canvasListeners = new CopyOnWriteArrayList<ConversionStatusListener>();
        }
        if (!canvasListeners.contains(l)) {
            canvasListeners.add(l);
        }
    }

    public void removeCanvasListener(ConversionStatusListener l) {
        if (canvasListeners != null) {
            canvasListeners.remove(l);
        }
    }

    protected PDFDoc doc;
    protected BitmapFilter pdfFilter;
    private PageSource changeCollection;
    private ExternalAnnotManager annotManager;
    private PageCache pageCache;
    private TileCache tileCache;
    float pinchScale;
    float accumX;
    float accumY;
    float minBound = 1.7014117E38F;
    float maxBound = -1.7014117E38F;
    private int initialY = 0;
    private final UpdateHandler handler = new UpdateHandler(this);
    private int mPageSpacingTop = 3;
    private int mPageSpacingBottom = 3;
    private boolean layoutDirty;

    private Matrix drawMatrix;
    private android.graphics.Rect clipRect;
    private int curPageOffset = 0;
    private int mLastPage;
    private SparseArray<android.graphics.Rect> pageRects = new SparseArray<android.graphics.Rect>();
    private PointF lastPoint = new PointF(0.0F, 0.0F);
    private Bitmap backBitmap;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int currentCanvasOffset = 0;
    private boolean mIsZoomedOut;
    private RectF mRefBounds = new RectF();
    private RectF mClipBounds = new RectF();
    private SparseArray<RectF> mPageRects = new SparseArray<RectF>();
    private SparseArray<RectF> mPageRectsScrolled = new SparseArray<RectF>();
    private boolean mDrawingInProgress;
    public static int defaultBackgroundColor;
    public static int defaultPageSpacing;
    private OverScroller scroller;
    private PageSwipeTracker scrollState;
    private PasswordDialog dialog;
    private boolean canScroll;
    private PagePresentationMode pagePresentationMode;
}
