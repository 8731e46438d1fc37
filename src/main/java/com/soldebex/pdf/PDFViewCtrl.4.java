package com.soldebex.pdf;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.OverScroller;
import com.soldebex.common.PDFNetException;
import com.soldebex.filters.BitmapFilter;
import com.soldebex.sdf.Obj;
import com.soldebex.sdf.ObjSet;
import java.lang.ref.WeakReference;
import java.util.Vector;

public class PDFViewCtrl extends ViewGroup {

    static boolean debugLogging;
    static boolean debugLogging2;
    static boolean canvasCacheEnabled;

    private int lastVisiblePage;
    private boolean canScroll;
    private boolean pinchZoomHandled;
    private boolean mScrolling;
    private Matrix mRedrawMatrix;
    private ViewListener listener;
    private PagePresentationMode pagePresentationMode;
    private boolean longPressEnabled;
    private boolean builtInPageSliding;
    private float baseZoom;
    private float focusX;
    private float focusY;
    private float lastFocusX;
    private float lastFocusY;
    private int anchorPage;
    private float anchorX;
    private float anchorY;
    private boolean scaling;
    private long mDocHandle;
    private PageSwipeTracker scrollState;
    private GestureKind gestureMode;
    private DocumentLoader canvasOverlay;
    protected PDFDoc doc;
    protected BitmapFilter pdfFilter;
    float accumY;
    float accumX;
    float pinchScale;
    private OverScroller scroller;
    private OverScroller scroller2;
    private ViewTransition changeCollection;
    private boolean mRedrawNeeded;
    private int firstVisiblePage2;
    private PointF lastPoint = new PointF(0.0F, 0.0F);
    private int tilingX = 0;
    private int tilingY = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int tilingRegionWidth = 0;
    private int tilingRegionHeight = 0;
    private int horizontalScrollRange = 0;
    private int canvasOffset = 0;
    private boolean smoothPaging = true;
    private boolean directionalLockEnabled = false;
    private ScrollDirection scrollDirection = ScrollDirection.UNKNOWN;
    private boolean continuousMode = false;
    private boolean continuousMode2 = true;

    // Last positions of the first and second pointer during a two-finger scroll
    float lastX0 = 1.7014117E38F;
    float lastX1 = -1.7014117E38F;
    float lastY0 = 1.7014117E38F;
    float lastY1 = -1.7014117E38F;

    private final LayoutHandler renderHandler2 = new LayoutHandler(this);
    private final ReadyHandler readyHandler = new ReadyHandler(this);

    private static class StringHandler extends Handler {
        /**
         * The weak reference keeps queued messages from holding the view alive.
         */
        private final WeakReference<PDFViewCtrl> ctrlRef;

        StringHandler(PDFViewCtrl ctrl) {
            ctrlRef = new WeakReference<>(ctrl);
        }

        @Override
        public void handleMessage(Message msg) {
            PDFViewCtrl ctrl = ctrlRef.get();
            if (ctrl != null && ctrl.errorReportListener != null && msg.obj instanceof Vector) {
                String str = (String) ((Vector) msg.obj).elementAt(0);
                ctrl.errorReportListener.onMessage(str);
            }
        }
    }

    private static class DelayedUpdateHandler extends Handler {
        private final WeakReference<PDFViewCtrl> ctrlRef;

        DelayedUpdateHandler(PDFViewCtrl ctrl) {
            ctrlRef = new WeakReference<>(ctrl);
        }

        @Override
        public void handleMessage(Message msg) {
            PDFViewCtrl ctrl = ctrlRef.get();
            if (ctrl != null) {
                ctrl.forwardTouchDown(ctrl.lastMotionEvent);
                if (Build.VERSION.SDK_INT >= 18) {
                    ctrl.isZooming = true;
                }
            }
        }
    }

    private static class PageStateHandler extends Handler {
        private final WeakReference<PDFViewCtrl> ctrlRef;

        PageStateHandler(PDFViewCtrl ctrl) {
            ctrlRef = new WeakReference<>(ctrl);
        }

        @Override
        public void handleMessage(Message msg) {
            PDFViewCtrl ctrl = ctrlRef.get();
            if (ctrl != null && ctrl.mStateListener != null) {
                // what == 0 reports the last page; any other value reports not-last.
                if (msg.what == 0) {
                    ctrl.mStateListener.onLastPage();
                } else {
                    ctrl.mStateListener.onNotLastPage();
                }
            }
        }
    }

    private static class UpdateHandler extends Handler {
        private final WeakReference<PDFViewCtrl> ctrlRef;

        UpdateHandler(PDFViewCtrl ctrl) {
            ctrlRef = new WeakReference<>(ctrl);
        }

        public void requestUpdate() {
            PDFViewCtrl ctrl = ctrlRef.get();
            if (ctrl != null) {
                ctrl.updatePending = true;
                // Requests coalesce: however many arrive, at most one message 0 is queued.
                if (!hasMessages(0)) {
                    sendEmptyMessage(0);
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            PDFViewCtrl ctrl = ctrlRef.get();
            // A zero handle means no native document, so the update is skipped.
            if (ctrl != null && ctrl.mDocHandle != 0L) {
                ctrl.purgeMemory();
                try {
                    ctrl.update();
                } catch (PDFNetException e) {
                    // ignored
                }
            }
        }
    }

    private static class AutoScrollHandler extends Handler {
        private final WeakReference<PDFViewCtrl> ctrlRef;

        AutoScrollHandler(PDFViewCtrl ctrl) {
            ctrlRef = new WeakReference<>(ctrl);
        }

        @Override
        public void handleMessage(Message msg) {
            PDFViewCtrl ctrl = ctrlRef.get();
            if (ctrl != null) {
                ctrl.runPeriodicTask();
                // Reschedules itself only while the view is still reachable.
                sendEmptyMessageDelayed(0, ctrl.mPeriodicDelay);
            }
        }
    }

    public static class HttpRequestOptions {
        ObjSet objSet;
        Obj options;

        public HttpRequestOptions() {
            try {
                objSet = new ObjSet();
                options = objSet.createDict();
            } catch (PDFNetException e) {
                System.err.println("Error Occurred when creating HTTPRequestOptions.");
            }
        }

        public void setMinimalDownload(boolean minimalDownload) throws PDFNetException {
            options.putBool("MINIMAL_DOWNLOAD", minimalDownload);
        }
    }

    public interface PageEventListener {
        void onPageEvent(int first, int second, PageEventInfo info);
    }

    /**
     * This interface defines a {@link #onMessage(String)} method to listen errors and messages in the viewer.
     */
    public interface MessageListener {
        /**
         * Called to inform new error or message.
         */
        void onMessage(String str);
    }

    /**
     * This enum defines different gesture types.
     */
    public enum GestureType {
        /** Scroll motion event type */
        SCROLLING(1),
        /** Pinch motion event type */
        PINCH(2),
        /** Fling motion event type */
        FLING(3),
        /** Double tap motion event type */
        DOUBLE_TAP(4),
        /** Page sliding motion event type */
        PAGE_SLIDING(5),
        /** Other motion event type */
        OTHER(0);

        private final int value;

        GestureType(int value) {
            this.value = value;
        }
    }

    enum GestureKind {
        SCALE,
        VERTICAL_SCROLL,
        HORIZONTAL_SCROLL,
        UNKNOWN
    }

    enum ScrollDirection {
        VERTICAL,
        HORIZONTAL,
        NONE,
        UNKNOWN
    }

    protected boolean onFling2(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // While the view transition reports state 1, the fling is consumed without moving
        // anything.
        if (changeCollection.getState() == 1) {
            return true;
        }
        if (scrollState.animating && doc != null) {
            return scrollState.onFling4(e1, e2, velocityX);
        }
        ViewListener listener = this.listener;
        if (listener != null && listener.onGesture(e2, GestureType.FLING)) {
            return true;
        }
        if (doc != null) {
            // When built-in sliding is on for non-continuous modes with facing pages aligned, the
            // fling is consumed here without scrolling.
            if (builtInPageSliding && !isContinuousMode(pagePresentationMode) && isFacingAligned()) {
                return true;
            }
            int maxX = tilingRegionWidth - viewWidth;
            int maxY = tilingRegionHeight - viewHeight;
            double absX = Math.abs(velocityX);
            double absY = Math.abs(velocityY);
            // mostly vertical flings are not moved horizontally
            double flingVelocityX = absX < absY * 1.5 ? 0.0F : velocityX;
            float flingX = (float) (flingVelocityX * 0.75);
            float flingY = (float) ((double) velocityY * 0.75);
            int scrollX = getScrollX();
            if (continuousMode) {
                canvasOffset = getCanvasOffsetForPage(getCurCanvasId());
            }
            // The scroller works in canvas-local x; computeScroll adds canvasOffset back, so
            // subtracting it here keeps both sides in the same coordinate space.
            int startX = scrollX >= canvasOffset && hasPageMargin() ? scrollX - canvasOffset : scrollX;
            // Scroll position moves opposite to finger velocity, hence the negation; the result
            // stays within 0..maxX and 0..maxY.
            scroller.fling(startX, getScrollY(), -(int) flingX, -(int) flingY, 0, maxX, 0, maxY);
            if (canScroll) {
                // When canScroll is set, the native side gets the whole fling distance up front so
                // rendering can start ahead of the animation.
                int dx = scroller.getFinalX() - scroller.getStartX();
                int dy = scroller.getFinalY() - scroller.getStartY();
                try {
                    OnScroll(mDocHandle, dx, dy, false);
                } catch (Exception e) {
                    // ignored
                }
                requestRender();
            }
            invalidate();
        }
        return true;
    }

    protected void onTouchEnd() {
        if (!scrollState.animating) {
            canvasOverlay.processQueue();
        }
        ViewListener listener = this.listener;
        if (listener != null) {
            listener.onFlingStop();
        }
    }

    protected void forwardTouchDown(MotionEvent e) {
        if (!scrollState.animating && longPressEnabled) {
            ViewListener listener = this.listener;
            if (listener != null) {
                listener.onLongPress(e);
            }
        }
    }

    private boolean isScrollLocked() {
        return gestureMode == GestureKind.HORIZONTAL_SCROLL || gestureMode == GestureKind.VERTICAL_SCROLL;
    }

    private boolean isPinchingFree() {
        return mRedrawNeeded && !isScrollLocked();
    }

    protected boolean onScaleBegin2(ScaleGestureDetector detector) {
        scaling = false;
        if (!smoothPaging) {
            return false;
        }

        boolean epicFail = false;
        if (builtInPageSliding && !isContinuousMode(pagePresentationMode) && scrollState.animating && doc != null) {
            if ((!continuousMode2 || listener == null || !listener.isBusy())
                    && Math.abs(scrollState.scrollOffset) < scrollState.edgeWidth && !scrollState.scrolled) {
                // The slide has barely moved, so it snaps to the page under the focus and the
                // pinch goes on as a zoom; otherwise the pinch is refused.
                scrollToPage(getPageNumberFromScreenPt((double) detector.getFocusX(), (double) detector.getFocusY()));
                scrollState.edgeHit = true;
            } else {
                epicFail = true;
            }
        }

        if (epicFail) {
            return false;
        }

        canvasOverlay.cancelRender();

        ViewListener listener = this.listener;
        if (listener != null && listener.onFlingAt(detector.getFocusX(), detector.getFocusY())) {
            pinchZoomHandled = true;
            return true;
        }

        if (doc != null) {
            cancelRenderingAsync();
            // Default to every page; outside continuous modes this narrows to the pages on the
            // current canvas.
            firstVisiblePage2 = 1;
            lastVisiblePage = getPageCount();

            if (!isContinuousMode(pagePresentationMode)) {
                int curId = GetCurCanvasId(mDocHandle);
                double[] rects = GetPageRectsOnCanvas(mDocHandle, curId);
                if (rects.length > 0) {
                    firstVisiblePage2 = (int) rects[0];
                    // Page rects come back in groups of five values with the page number first, so
                    // index 0 is the first page on the canvas and length - 5 is the last group's
                    // page number.
                    lastVisiblePage = (int) rects[rects.length - 5];
                }
            }
            mRedrawNeeded = true;
            beginZoomGesture(detector.getFocusX(), detector.getFocusY());

            // Negative values mean no focus has been seen yet; onScale2 takes them as unset.
            lastFocusX = -1.0F;
            lastFocusY = -1.0F;

            renderHandler2.removeMessages(0);
            renderHandler2.sendEmptyMessageDelayed(0, 1000L);
        }
        return true;
    }

    protected boolean onScale2(ScaleGestureDetector detector) {
        if (!smoothPaging) {
            return true;
        }
        if (changeCollection.getState() == 1) {
            return true;
        }

        boolean epicFail = false;
        if (!scrollState.edgeHit && builtInPageSliding && !isContinuousMode(pagePresentationMode) && scrollState.animating && doc != null) {
            if (Math.abs(scrollState.scrollOffset) < scrollState.edgeWidth && !scrollState.scrolled) {
                scrollToPage(getPageNumberFromScreenPt((double) detector.getFocusX(), (double) detector.getFocusY()));
                scrollState.edgeHit = true;
            } else {
                epicFail = true;
            }
        }

        if (epicFail) {
            return true;
        }

        if (!pinchZoomHandled && doc != null) {
            scaling = true;
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();

            if (lastFocusX < 0.0F) {
                lastFocusX = focusX;
            }
            if (lastFocusY < 0.0F) {
                lastFocusY = focusY;
            }

            // Scroll by how far the pinch focus moved since the last event; the -1 set in
            // onScaleBegin2 makes the first delta zero.
            final float scrollX = lastFocusX - focusX, scrollY = lastFocusY - focusY;

            lastFocusX = focusX;
            lastFocusY = focusY;

            float s = detector.getScaleFactor();

            if (listener != null && listener.isBusy() && gestureMode == GestureKind.UNKNOWN) {
                pinchScale *= s;
                // pinchScale is the running product of factors, so drifting beyond 2x or 0.5x in
                // total, or a single jump beyond 1.25x or 0.8x, locks this gesture as a real zoom.
                if (pinchScale > 2f || pinchScale < 0.5f || s > 1.25f || s < 0.8f) {
                    gestureMode = GestureKind.SCALE;
                } else if (detector.getCurrentSpan() < (double) detector.getPreviousSpan() * 1.1
                        && detector.getCurrentSpan() > detector.getPreviousSpan() * 0.9090909f) {
                    // Detect scrolling gesture on fullscreen mode:
                    float px = Resources.getSystem().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
                    // The threshold is 32 dp; at 480 dpi, px is 3 and the threshold is 96 pixels.
                    float mScrollThresh = 32 * px;
                    accumX += scrollX;
                    accumY += scrollY;
                    //detect horizontal scrolling
                    if (Math.abs(accumX) > mScrollThresh && Math.abs(accumX) > Math.abs(accumY)) {
                        gestureMode = GestureKind.HORIZONTAL_SCROLL;
                    }
                    //detect vertical scrolling
                    else if (Math.abs(accumY) > mScrollThresh) {
                        gestureMode = GestureKind.VERTICAL_SCROLL;
                    }
                }
            }

            // Once locked to a scroll, the pinch only pans along that one axis and zoom is left
            // untouched.
            if (isScrollLocked()) {
                scrollBy((int) (gestureMode == GestureKind.HORIZONTAL_SCROLL ? scrollX : 0), (int) (gestureMode == GestureKind.VERTICAL_SCROLL ? scrollY : 0));
                return true;
            }

            scrollBy((int) scrollX, (int) scrollY);

            double zoom = (float) clampZoom(baseZoom * s);
            // Changes under 0.01 are skipped so tiny factor jitter does not trigger a re-layout
            // and redraw.
            if (Math.abs(zoom - getZoom()) >= 0.01) {
                // Adding 0.5 before truncating rounds the non-negative focus coordinate to the
                // nearest pixel.
                setZoomAt((int) (focusX + 0.5), (int) (focusY + 0.5), zoom);

                // The one-second message is pushed back on every zoom step, so it fires only after
                // the pinch pauses.
                renderHandler2.removeMessages(0);
                renderHandler2.sendEmptyMessageDelayed(0, 1000L);

                invalidate();
            }
        }

        ViewListener listener = this.listener;
        return listener != null && listener.onScaleAt(detector.getFocusX(), detector.getFocusY());
    }

    protected void onScaleEnd2(ScaleGestureDetector detector) {
        mRedrawNeeded = false;

        // A pinch that turned into a two-finger scroll ends here, before tiling is reset or a
        // final zoom is applied.
        if (isScrollLocked()) {
            return;
        }

        resetTilingState();

        if (!smoothPaging) {
            return;
        }

        boolean epicFail = false;
        if (!scrollState.edgeHit && builtInPageSliding && !isContinuousMode(pagePresentationMode) && scrollState.animating && doc != null) {
            if (Math.abs(scrollState.scrollOffset) < scrollState.edgeWidth && !scrollState.scrolled) {
                scrollToPage(getPageNumberFromScreenPt((double) detector.getFocusX(), (double) detector.getFocusY()));
                scrollState.edgeHit = true;
            } else {
                epicFail = true;
            }
        }
        if (epicFail) {
            return;
        }

        if (!pinchZoomHandled && doc != null) {
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            float s = detector.getScaleFactor();
            float newZoom = (float) clampZoom(baseZoom * s);
            // The pending delayed message is dropped first so it cannot fire after the final zoom
            // below.
            renderHandler2.removeMessages(0);
            setZoomAt((int) focusX, (int) focusY, newZoom);
        }

        // edgeHit lasts for one pinch; while it is set, onScroll2 swallows scroll events.
        scrollState.edgeHit = false;
        if (listener != null && !isScrollLocked()) {
            listener.onPinchAt(detector.getFocusX(), detector.getFocusY());
            invalidate();
        }

        invalidate();

        canvasOverlay.startRender();
    }

    protected boolean onDown2(MotionEvent e) {
        if (!mScrolling) {
            ViewListener listener = this.listener;
            if (listener != null) {
                listener.onFling3(e);
                readyHandler.sendEmptyMessageDelayed(0, 200L);
            }
        }
        return false;
    }

    protected boolean onScroll2(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (changeCollection.getState() == 1) {
            return true;
        }

        if (scrollState.edgeHit) {
            return true;
        }

        // Only a two-finger drag while the listener is busy and no pinch is active is tested for a
        // locked scroll.
        if (listener != null && listener.isBusy() && e2.getPointerCount() == 2 && !mRedrawNeeded) {
            if (gestureMode == GestureKind.UNKNOWN) {
                float px = Resources.getSystem().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
                // Half the 32 dp threshold used inside onScale2, because here the pointers are not
                // pinching at all.
                float mScrollThresh = 16 * px;

                accumX += distanceX;
                accumY += distanceY;

                // While lastX0/lastX1 and lastY0/lastY1 still hold their opposite-signed
                // sentinels, diff0 is hugely negative and diff1 hugely positive, so the checks
                // below zero both accumulators on that first sample.
                float diffx0 = e2.getX(0) - lastX0;
                float diffx1 = e2.getX(1) - lastX1;
                float diffy0 = e2.getY(0) - lastY0;
                float diffy1 = e2.getY(1) - lastY1;

                lastX0 = e2.getX(0);
                lastX1 = e2.getX(1);
                lastY0 = e2.getY(0);
                lastY1 = e2.getY(1);

                // pointers moving in opposite directions are not a scroll
                if ((diffx0 <= 0 && diffx1 >= 0) || (diffx0 >= 0 && diffx1 <= 0)) {
                    accumX = 0;
                }
                if ((diffy0 <= 0 && diffy1 >= 0) || (diffy0 >= 0 && diffy1 <= 0)) {
                    accumY = 0;
                }
                //detect horizontal scrolling
                if (Math.abs(accumX) > mScrollThresh && Math.abs(accumX) > Math.abs(accumY)) {
                    gestureMode = GestureKind.HORIZONTAL_SCROLL;
                    // Applying the accumulated total moves the whole distance gathered before the
                    // lock at once.
                    distanceX = accumX;
                }
                //detect vertical scrolling
                else if (Math.abs(accumY) > mScrollThresh) {
                    gestureMode = GestureKind.VERTICAL_SCROLL;
                    distanceY = accumY;
                }
            }

            if (!scrollState.animating && isScrollLocked()) {
                if (gestureMode != GestureKind.HORIZONTAL_SCROLL) {
                    distanceX = 0;
                }
                if (gestureMode != GestureKind.VERTICAL_SCROLL) {
                    distanceY = 0;
                }
                scrollBy((int) distanceX, (int) distanceY);
            }
        }

        if (listener != null && listener.onScroll3(e1, e2, distanceX, distanceY)) {
            return true;
        }

        if (doc != null) {
            if (builtInPageSliding && !isContinuousMode(pagePresentationMode)) {
                if (!scrollState.animating) {
                    // Horizontal position is kept only when wrapped or in continuous mode;
                    // otherwise the slide restarts from x = 0.
                    scrollState.savedScrollX = scrollState.isWrapped || continuousMode ? getScrollX() : 0;
                    scrollState.savedScrollY = getScrollY();
                }
                scrollState.onScroll4(e2);
                if (isFacingAligned()) {
                    return true;
                }
            }

            if (scaling) {
                computeAnchor(e2.getX(), e2.getY());
                scaling = false;
            }

            if (scrollState.animating && listener != null && listener.isBusy() && e2.getPointerCount() == 2) {
                return true;
            }

            scrollState.animating = false;

            float canvasX = e2.getX(), canvasY = e2.getY();
            // Scroll so the anchored page point stays under the finger: the offset is the anchor's
            // current screen position minus the touch point.
            double[] hitPt = convPagePtToScreenPt(anchorX, anchorY, anchorPage);

            float scrollXPos = (float) hitPt[0] - canvasX, scrollYPos = (float) hitPt[1] - canvasY;

            if (directionalLockEnabled) {
                // The axis is chosen only while still UNKNOWN. One delta must exceed the other by
                // 1.4 times; dy = 10 with dx = 5 gives 10 > 7, so vertical.
                if (scrollDirection == ScrollDirection.UNKNOWN) {
                    if (Math.abs(distanceY) > Math.abs(distanceX) * 1.4F) {
                        scrollDirection = ScrollDirection.VERTICAL;
                    } else if (Math.abs(distanceX) > Math.abs(distanceY) * 1.4F) {
                        scrollDirection = ScrollDirection.HORIZONTAL;
                    } else {
                        scrollDirection = ScrollDirection.NONE;
                    }
                }

                switch (scrollDirection) {
                    case VERTICAL:
                        scrollXPos = 0;
                        break;
                    case HORIZONTAL:
                        scrollYPos = 0;
                        break;
                    default:
                        break;
                }
            }

            scrollBy((int) scrollXPos, (int) scrollYPos);
        }

        return true;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        ViewListener listener = this.listener;
        if (listener != null) {
            listener.onSizeChanged2(left, top, oldLeft, oldTop);
        }
    }

    protected void forwardDoubleTap(MotionEvent e) {
        ViewListener listener = this.listener;
        if (listener != null) {
            listener.onDoubleTap2(e);
        }
    }

    protected boolean forwardLongPress(MotionEvent e) {
        ViewListener listener = this.listener;
        if (listener != null) {
            listener.onHover(e);
        }
        return false;
    }

    protected boolean onGestureEnd(MotionEvent e, GestureType gestureType) {
        boolean handled;
        if (scrollState.animating && doc != null) {
            handled = scrollState.onFling4(null, e, 0.0F);
            gestureType = GestureType.PAGE_SLIDING;
        } else {
            handled = false;
        }

        ViewListener listener = this.listener;
        // With a listener, render only if it did not consume the gesture; without one, only if the
        // page slide did not handle it. In both cases only for scrolling.
        if ((listener != null ? !listener.onGesture(e, gestureType) : !handled) && gestureType == GestureType.SCROLLING) {
            requestRender();
        }
        return true;
    }

    @Override
    protected int computeVerticalScrollRange() {
        if (builtInPageSliding && !isContinuousMode(pagePresentationMode) && scrollState.animating) {
            // During a page-slide animation the vertical range is one view height.
            return viewHeight;
        }
        return tilingRegionHeight;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        if (continuousMode) {
            return horizontalScrollRange;
        }
        if (builtInPageSliding && !isContinuousMode(pagePresentationMode) && (viewWidth == tilingRegionWidth || scrollState.animating)) {
            return lastTargetScrollX;
        }
        return tilingRegionWidth;
    }

    @Override
    public void computeScroll() {
        if (scroller2.computeScrollOffset()) {
            // The page under the view's horizontal center is the candidate, then it is bounded by
            // the slide direction and clamped to 1..page count.
            scrollState.pendingPage = findPageAtScrollX(scroller2.getCurrX() + viewWidth / 2);
            if (tilingRegionWidth > viewWidth) {
                if (scrollState.movingForward) {
                    scrollState.pendingPage = scrollState.minPageOf(scrollState.pendingPage);
                } else {
                    scrollState.pendingPage = scrollState.maxPageOf(scrollState.pendingPage);
                }
            }
            scrollState.pendingPage = Math.max(1, Math.min(scrollState.pendingPage, getPageCount()));

            // The current page changes only during a started, scrolled slide, and only when no
            // settle is needed or the page differs from the start canvas.
            if (scrollState.scrolled && (!scrollState.needsSettle || scrollState.pendingPage != scrollState.startCanvas) && scrollState.started) {
                SetCurrentPage(mDocHandle, scrollState.pendingPage);
                requestRender();
            }

            super.scrollTo(scroller2.getCurrX(), scroller2.getCurrY());
            invalidateView();
            return;
        }

        if (scrollState.animPage != -1) {
            scrollToPage(scrollState.targetPage);
        }

        boolean finished = true;
        if (!canScroll) {
            if (scroller.computeScrollOffset()) {
                int dx = scroller.getCurrX() - getScrollX(), dy = scroller.getCurrY() - getScrollY();
                if (dx != 0 || dy != 0) {
                    scrollBy(dx, dy);
                }
                finished = false;
            }
        } else if (scroller.computeScrollOffset()) {
            int currentCanvasOffset;
            if (hasPageMargin()) {
                if (continuousMode) {
                    canvasOffset = getCanvasOffsetForPage(getCurCanvasId());
                }
                currentCanvasOffset = canvasOffset;
            } else {
                currentCanvasOffset = 0;
            }
            // Adds back the canvas offset removed in onFling2 when page margins are on.
            super.scrollTo(scroller.getCurrX() + currentCanvasOffset, scroller.getCurrY());

            invalidateView();
            finished = false;
        }
        // onTouchEnd runs once, after an active fling finds both the slide and fling scrollers
        // finished.
        if (isFlinging && finished) {
            isFlinging = false;
            onTouchEnd();
        }
    }

    private void scrollToPage(int page) {
        getPageRect(page);
        scrollState.pendingPage = page;
        scrollState.animPage = -1;
        scrollState.finishGesture();

        if (continuousMode) {
            int xOffset = tilingRegionWidth - viewWidth;
            // h is the bottom-most vertical scroll for the target canvas, never negative.
            int h = Math.max(0, computeContentSize(getCanvasPageRects(scrollState.targetPage)) - viewHeight);
            // Right to left, going back lands at the bottom-left and going forward at the
            // top-right; left to right mirrors this.
            if (mRightToLeft) {
                if (scrollState.curPage > scrollState.targetPage) {
                    scrollTo(0, h);
                } else if (scrollState.curPage < scrollState.targetPage) {
                    scrollTo(xOffset, 0);
                }
            } else if (scrollState.curPage > scrollState.targetPage) {
                scrollTo(xOffset, h);
            } else if (scrollState.curPage < scrollState.targetPage) {
                scrollTo(0, 0);
            }

            // Integer.MIN_VALUE means no vertical position was saved for the target page.
            int savedVScroll = this.savedVScroll.get(scrollState.targetPage, Integer.MIN_VALUE);

            if (scrollState.curPage != scrollState.targetPage) {
                if (savedVScroll != Integer.MIN_VALUE) {
                    scrollTo(getHScrollPosInternal(), savedVScroll);
                }
            } else if (scrollState.fromScroll) {
                scrollState.fromScroll = false;
                if (savedVScroll != Integer.MIN_VALUE) {
                    scrollTo(scrollState.targetScrollX - getCanvasOffsetForPage(scrollState.curPage), savedVScroll);
                } else {
                    int curCanvasId = toCanvasPageNumber(scrollState.curPage);
                    int y = scrollState.startCanvasId < curCanvasId ? 0 : h;
                    scrollTo(scrollState.targetScrollX - getCanvasOffsetForPage(scrollState.curPage), y);
                }
            }
        }
    }

    /**
     * Gets the current zoom ratio that is used for displaying document pages on the screen.
     *
     * @return the zoom ratio
     */
    public double getZoom() {
        return GetZoom(mDocHandle);
    }

    /**
     * Zoom is clamped, then tiling is reset, and scrollTo syncs the view with the native scroll
     * position.
     */
    public boolean setZoom(double zoom) {
        double newZoom = clampZoom(zoom);

        boolean ret = SetZoom(mDocHandle, newZoom, false);
        resetTilingState();
        scrollTo(getHScrollPosInternal(), getVScrollPosInternal());
        return ret;
    }

    /**
     * Sets the zoom ratio to a new value, keeping a point on the screen fixed.
     *
     * @param x the x coordinate of a fixed point on the screen
     * @param y the y coordinate of a fixed point on the screen
     * @param zoom new zoom ratio.
     *
     * @return whether the zoom level was set or not.
     */
    public boolean setZoomAt(int x, int y, double zoom) {
        double newZoom = clampZoom(zoom);

        boolean ret = SetZoom(mDocHandle, x, y, newZoom, false);
        resetTilingState();
        scrollTo(getHScrollPosInternal(), getVScrollPosInternal());
        return ret;
    }

    /**
     * Sets the zoom ratio to a new value, keeping a point on the screen fixed.
     *
     * @param x the x coordinate of a fixed point on the screen
     * @param y the y coordinate of a fixed point on the screen
     * @param zoom new zoom ratio.
     * @param animate the new zoom ratio will be applied to the view with animation
     *
     * @return whether the zoom level was set or not.
     */
    public boolean setZoomAtAnimated(int x, int y, double zoom, boolean animate) {
        if (!animate) {
            return setZoomAt(x, y, zoom);
        }

        return applyZoomAt((float) x, (float) y, zoom);
    }

    /**
     * Sets the zoom ratio to a new value, keeping a point on the screen fixed.
     *
     * @param x           the x coordinate of a fixed point on the screen
     * @param y           the y coordinate of a fixed point on the screen
     * @param zoom        new zoom ratio.
     * @param animate     the new zoom ratio will be applied to the view with animation
     * @param requestRefs whether to update the page rectangles along with the zoom
     * @return whether the zoom level was set or not.
     */
    public boolean setZoomAtWithUpdate(int x, int y, double zoom, boolean animate,
                                       boolean requestRefs) {
        if (!requestRefs) {
            return setZoomAtAnimated(x, y, zoom, animate);
        }
        // Page rects are captured before the zoom so the transition has both the old and the new
        // layouts.
        changeCollection.setActive(true);
        if (continuousMode) {
            canvasOffset = getCanvasOffsetForPage(getCurCanvasId());
        }
        int currentCanvasOffset = canvasOffset;
        computePageRects(currentCanvasOffset, 0);
        float fx = x;
        float fy = y;
        beginGesture(fx, fy);
        beginZoomGesture(fx, fy);
        boolean ret = setZoomAtAnimated(x, y, zoom, animate);
        if (ret) {
            scrollToAnchor();
            updateVisibleRects(canvasOffset, 0);
            computeDrawRects();

            // Outside continuous modes the rects are shifted by canvasOffset into scrolled view
            // coordinates.
            if (!isContinuousMode(pagePresentationMode)) {
                mClipBounds.left += (float) canvasOffset;
                mClipBounds.right += (float) canvasOffset;
                for (int i = 0; i < mPageRectsScrolled.size(); i++) {
                    RectF rf = mPageRectsScrolled.valueAt(i);
                    rf.left += (float) canvasOffset;
                    rf.right += (float) canvasOffset;
                }
            }

            ViewListener listener = this.listener;
            if (listener != null) {
                listener.onDestroy();
            }
            changeCollection.setRects(mRefBounds, mClipBounds, mPageRects, mPageRectsScrolled);

            layoutDirty = true;
        }
        return ret;
    }

    /**
     * Sets the zoom limits, which determine the minimum/maximum zoom factors
     * the user is allowed to zoom into or out of.
     *
     * @param mode    whether the limits are absolute or relative
     * @param minZoom the minimum zoom limit
     * @param maxZoom the maximum zoom limit
     */
    public void setZoomLimits(ZoomLimitMode mode, double minZoom, double maxZoom) throws PDFNetException {
        zoomLimitMode = mode;
        // Resetting the reference view mode makes the limits be worked out again from the new
        // bases.
        mRefViewMode = PageViewMode.NOT_DEFINED;

        // Order matters: negatives go to 0, then max is raised to min, then relative limits are
        // forced to bracket 1. For example, RELATIVE with min 3 and max 2 gives 1 and 3.
        if (minZoom < 0.0) {
            minZoom = 0.0;
        }
        if (minZoom > maxZoom) {
            maxZoom = minZoom;
        }

        if (zoomLimitMode == ZoomLimitMode.RELATIVE) {
            if (minZoom > 1.0) {
                minZoom = 1.0;
            }
            if (maxZoom < 1.0) {
                maxZoom = 1.0;
            }
        }

        mMinZoomBase = minZoom;
        mMaxZoomBase = maxZoom;
    }

    /**
     * Sets the minimum reference zoom value for the maximum zoom limit.
     *
     * @param minRefZoom the minimum reference zoom
     */
    public void setMinimumRefZoomForMaximumZoomLimit(double minRefZoom) {
        mMinZoomLimit = minRefZoom;
        mMaxRefZoom = clampToMinZoom(zoomLimitRefZoom);
        mMaxZoomCached = clampToMinZoom(mMaxZoomCached);
    }
}
