package com.soldebex.pdf;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.OverScroller;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PDFViewCtrl extends ViewGroup
{
    static boolean debugLogging = false;
    static boolean debugLogging2 = false;

    /**
     * Listener notified when scrolling starts and ends.
     */
    public interface ScrollListener
    {
        void onScrollStart();
        void onScrollEnd();
    }

    private static class StringHandler extends Handler
    {
        private final WeakReference<PDFViewCtrl> ctrlRef;

        StringHandler(PDFViewCtrl ctrl)
        {
            ctrlRef = new WeakReference<PDFViewCtrl>(ctrl);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // The weak reference lets the view be collected while messages are queued; messages
            // arriving after that are dropped.
            PDFViewCtrl ctrl = ctrlRef.get();
            if (ctrl != null) {
                if (ctrl.errorReportListener == null || !(msg.obj instanceof Vector)) {
                    return;
                }
                @SuppressWarnings("unchecked")
                Vector<String> v = (Vector<String>)msg.obj;
                // Only the first string is reported, so the vector must hold at least one element.
                String message = v.elementAt(0);
                ctrl.errorReportListener.onMessage(message);
            }
        }
    }

    private static class RefreshHandler extends Handler
    {
        private final WeakReference<PDFViewCtrl> ctrlRef;

        RefreshHandler(PDFViewCtrl ctrl)
        {
            ctrlRef = new WeakReference<PDFViewCtrl>(ctrl);
        }

        @Override
        public void handleMessage(Message msg)
        {
            PDFViewCtrl ctrl = ctrlRef.get();
            if (ctrl != null) {
                ctrl.requestRender();

                // Every message renders; only what == 1 also notifies onLayout2.
                if (msg.what == 1 && ctrl.listener != null) {
                    ctrl.listener.onLayout2();
                }
            }
        }
    }

    private static class AutoScrollHandler extends Handler
    {
        private final WeakReference<PDFViewCtrl> ctrlRef;

        AutoScrollHandler(PDFViewCtrl ctrl)
        {
            ctrlRef = new WeakReference<PDFViewCtrl>(ctrl);
        }

        @Override
        public void handleMessage(Message msg)
        {
            PDFViewCtrl ctrl = ctrlRef.get();
            if (ctrl != null) {
                ctrl.renderProgressively();
                // Re-posts itself, so rendering repeats every mPeriodicDelay until message 0 is
                // removed or the view is collected.
                sendEmptyMessageDelayed(0, ctrl.mPeriodicDelay);
            }
        }
    }

    public enum ScrollPhase
    {
        BEGIN(-1),
        ONGOING(0),
        END(1),
        /**
         * SILENT shares the value 0 with ONGOING, so the value alone does not tell them apart.
         */
        SILENT(0);

        private final int value;

        ScrollPhase(int vip)
        {
            value = vip;
        }
    }

    /**
     * The page presentation mode for this view.
     */
    public enum PagePresentationMode {
        SINGLE(1),
        SINGLE_CONT(2),
        FACING(3),
        FACING_CONT(4),
        FACING_COVER(5),
        FACING_COVER_CONT(6);


        private static SparseArray<PagePresentationMode> modeMap = new SparseArray<PagePresentationMode>(7);
        private final int value;

        static {
            // lookup table by value
            PagePresentationMode[] modes = PagePresentationMode.values();
            for (PagePresentationMode mode : modes) {
                modeMap.put(mode.value, mode);
            }
        }

        PagePresentationMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Returns null for any value outside 1..6.
         */
        public static PagePresentationMode fromValue(int value) {
            return modeMap.get(value);
        }
    }


    private int stateFlags;
    protected PDFDoc doc;
    private boolean mAnimating;
    private PDFViewListener listener;
    private boolean mRightToLeft;

    private final Lock pageLock = new ReentrantLock();
    private final Lock renderLock = new ReentrantLock();

    private Set<Long> loadingPages = new HashSet<>();
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int tilingRegionWidth = 0;
    private int tilingRegionHeight = 0;

    private int layoutOffsetX = 0;
    private int lastTargetScrollX = 0;
    private int currentCanvasOffset = 0;
    private int lastCanvasOffset = 0;

    private boolean continuousMode = false;

    private SparseIntArray savedHScroll = new SparseIntArray();
    private SparseIntArray savedVScroll = new SparseIntArray();

    float minZoom = 1.7014117E38F;

    private final PageChangeHandler invalidateHandler = new PageChangeHandler(this);

    private class PageSwipeTracker
    {
        private int pageTotal;
        private int targetPage;
        private int startPage;
        private int startCanvas; // canvas when starting swipe gesture
        private int canvasPage;  // current canvas
        private int curPage;     // current page
        private int pageLimit;   // highest actual page num of maximum canvas
        private int pendingPage;
        private int animPage = -1;
        private int animStartCanvas; // canvas when the animation started

        private int savedScrollX;
        private int savedScrollY;
        private int targetScrollX;
        private int scrollOffset;

        private float downX;
        private float downY;
        private float lastX;
        private boolean started;
        private boolean movingForward = false;
        private boolean animating = false;
        private boolean edgeHit = false;
        private boolean needsSettle;
        private boolean scrolled = false;
        private boolean fromScroll = false;
        private boolean finished = false;
        private boolean flinged = false;  // true once a fling has been handled since the last reset

        private boolean active = false;   // true when a page swipe is active

        private float minSwipeDist = dpToPx(10.0F);
        private final float flingSlop;

        private final float edgeWidth;
        private final int duration;

        private boolean isWrapped;
        private boolean wrapped;
        private boolean pendingFlag;  // used in onScroll4()

        PageSwipeTracker(int duration, int minSwipeDist)
        {
            this.flingSlop = dpToPx((float) minSwipeDist);
            this.duration = duration;
            this.edgeWidth = dpToPx(30.0F);
            this.isWrapped = false;
            this.wrapped = false;
            this.pendingFlag = false;
        }

        PageSwipeTracker reset()
        {
            curPage = getCurrentPage();
            targetPage = pendingPage = curPage;
            animPage = -1;
            pageTotal = getPageCount();

            // While an animation runs, the start canvas, start page and saved scroll are kept, so
            // a gesture that begins mid-animation still refers to the original start.
            if (!animating) {
                started = false;
                startCanvas = getCurCanvasId();
                startPage = getCurrentPage();
            }

            // pageLimit is the highest canvas id; in facing modes a canvas takes the id of its
            // higher page, so FACING with 5 pages has canvases 2, 4, 6 (limit 6) and FACING_COVER
            // with 4 pages has canvases 1, 3, 5 (limit 5).
            pageLimit = pageTotal;
            if (getPagePresentationMode() == PagePresentationMode.FACING) {
                pageLimit = isEven(pageTotal) ? pageTotal : pageTotal + 1;
            }
            else if (getPagePresentationMode() == PagePresentationMode.FACING_COVER) {
                pageLimit = isEven(pageTotal) ? pageTotal + 1 : pageTotal;
            }

            flinged = false;
            active = true;
            edgeHit = false;
            needsSettle = false;
            pendingFlag = false;

            notifyPresentationListener();

            // isWrapped is set when the view width differs from the tiling region; wrapped is set
            // only when the widths match and the heights differ.
            wrapped = false;
            if (viewWidth != tilingRegionWidth) {
                isWrapped = true;
            } else {
                isWrapped = false;
                if (viewHeight != tilingRegionHeight) {
                    wrapped = true;
                }
            }

            if (scrolled) {
                fromScroll = true;
                canvasPage = getCanvasIdFromScrollX();
            } else {
                canvasPage = getCurCanvasId();
            }

            if (!animating) {
                if (isWrapped || continuousMode) {
                    savedScrollX = getScrollX();
                } else {
                    savedScrollX = 0;
                }
                savedScrollY = getScrollY();
            }
            scrollOffset = 0;

            return this;
        }

        void beginGesture(MotionEvent e)
        {
            downX = e.getX();
            downY = e.getY();
            lastX = e.getX();
            reset();
        }

        boolean onScroll4(MotionEvent ev2)
        {
            if (!active || pageTotal == 0) return false;
            float newX = ev2.getX();
            float newY = ev2.getY();
            int curScrollX = getScrollX();
            boolean changed = false;

            // diffX is positive when the finger moves left since the last event; the totals are
            // measured from the down point.
            float diffX = lastX - newX;
            float totalDiffX = newX - downX;
            float totalDiffY = newY - downY;
            lastX = newX;

            int newScrollX = getScrollX();

            if (continuousMode) {
                updateScrollPositions();
                currentCanvasOffset = getCanvasOffsetForPage(getCurCanvasId());
                lastCanvasOffset = currentCanvasOffset;
            }

            int compScrollX = newScrollX;
            if (!isWrapped || continuousMode) {
                compScrollX -= lastCanvasOffset;
            }

            int canvasOffset;
            if (isWrapped || continuousMode) {
                canvasOffset = lastCanvasOffset + Math.abs(scrollOffset);
            } else {
                canvasOffset = getScrollX();
            }

            // A page drag starts only when horizontal movement dominates, is at least 3 px, and
            // the canvas is scrolled to within 1 px of its left or right edge. pendingFlag makes
            // the scroll-back to canvasOffset happen at most once per gesture.
            if (!animating) {
                if (Math.abs(totalDiffX) > Math.abs(totalDiffY)) {
                    if (totalDiffX >= 3) {
                        if (compScrollX <= 1.0F) {
                            if (curScrollX != canvasOffset && !continuousMode && !pendingFlag) {
                                pendingFlag = true;
                                scrollToRaw(canvasOffset, 0);
                            }

                            animating = true;
                        }
                    } else if (totalDiffX <= -3) {
                        if (compScrollX + viewWidth >= getViewCanvasWidth() - 1.0F) {
                            if (curScrollX != canvasOffset && !continuousMode && !pendingFlag) {
                                pendingFlag = true;
                                scrollToRaw(canvasOffset, 0);
                            }

                            animating = true;
                        }
                    }
                } else if (animating) {
                    return true;
                }
            }

            if (animating) {
                cachePage(canvasPage);
                if (hasPrevPage(curPage, canvasPage)) {
                    cachePage(getPrevPage(canvasPage));
                }
                if (hasNextPage(curPage, canvasPage)) {
                    cachePage(getNextPage(canvasPage));
                }

                if (diffX < 0) { // right swipe
                    movingForward = false;

                    int dx = 0;
                    if (canvasOffset > 0) {
                        // Clamped so the accumulated offset never scrolls left of offset 0.
                        dx = Math.max(-canvasOffset, (int)diffX);
                        scrollOffset += dx;
                    } else {
                        boolean isOverlayVisible = false;

                        if (!mRightToLeft) {
                            if ((curPage == 1 || curPage == 2) && listener != null) {
                                isOverlayVisible = true;
                            }
                        } else {
                            if (curPage == pageTotal && listener != null) {
                                isOverlayVisible = true;
                            }
                        }

                        if (isOverlayVisible) {
                            // The fraction is this step's drag over the view width, e.g. 54 px on
                            // a 1080 px view gives 0.05. Pages 1 and 2 both count because the
                            // first facing canvas can hold page 2.
                            listener.onZoomChanged(-1, Math.abs(diffX) / viewWidth);
                            // Show the overlay.
                            if (mRightToLeft) {
                                canvasOverlay.setVisible(true);
                            }
                        }
                    }
                    int startX = getScrollX();
                    // A zero-length duration moves the scroll at once, so the content follows the
                    // finger. A step of 0 is still started and still reports a change.
                    scroller2.startScroll(startX, 0, dx, 0, 0);
                    changed = true;
                } else if (diffX > 0) { // left swipe
                    movingForward = true;

                    int remaining;
                    if (continuousMode) {
                        remaining = layoutOffsetX - viewWidth - (int)scrollState.minSwipeDist - getScrollX();
                    } else {
                        // remaining is how far the canvas can still move left before its right
                        // edge reaches the view's right edge; nothing past it is scrolled.
                        remaining = (isWrapped ? lastTargetScrollX : layoutOffsetX) - canvasOffset - viewWidth;
                    }
                    int dx = 0;
                    if (remaining > 0) {
                        dx = Math.min(remaining, (int) diffX);
                        scrollOffset += dx;
                    } else {
                        boolean isOverlayVisible = false;

                        if (!mRightToLeft) {
                            if (curPage == pageTotal && listener != null) {
                                isOverlayVisible = true;
                            }
                        } else {
                            if ((curPage == 1 || curPage == 2) && listener != null) {
                                isOverlayVisible = true;
                            }
                        }

                        if (isOverlayVisible) {
                            listener.onZoomChanged(1, Math.abs(diffX) / viewWidth);
                            if (!mRightToLeft) {
                                canvasOverlay.setVisible(true);
                            }
                        }
                    }
                    int startX = getScrollX();
                    scroller2.startScroll(startX, 0, dx, 0, 0);
                    changed = true;
                }
                // started becomes true once the view has moved more than one view width away from
                // the starting canvas.
                if (!started && Math.abs(getCanvasOffsetForPage(startCanvas) - getScrollX()) > viewWidth) {
                    started = true;
                }
                // The BEGIN phase is posted once per gesture; finishGesture clears finished.
                // Removing pending messages first leaves at most one queued.
                if (!finished) {
                    scrollPhase = ScrollPhase.BEGIN;
                    invalidateHandler.removeMessages(0);
                    invalidateHandler.sendEmptyMessage(0);
                    finished = true;
                }
                // pendingPage is kept within 1..pageTotal.
                if (pendingPage < 1) {
                    pendingPage = 1;
                }
                if (pendingPage > pageTotal) {
                    pendingPage = pageTotal;
                }
            }

            if (changed) {
                invalidate();
            }

            return changed;
        }

        /**
         * Only one fling is handled per reset. A fling at or below flingSlop, or one toward a side
         * with no further page, snaps to the nearest canvas instead. Direction maps to next or
         * previous according to mRightToLeft.
         */
        boolean onFling4(MotionEvent e1, MotionEvent e2, float velocityX)
        {
            if (!active || flinged) return false;

            notifyPresentationListener();

            boolean willScroll = false;
            if (Math.abs(velocityX) > flingSlop) {
                if (velocityX < 0) { // Swiping left
                    movingForward = true;
                    if (!mRightToLeft) {
                        if (canGoNext()) {
                            willScroll = true;
                            animPage = getNextTarget();
                        }
                    } else {
                        if (canGoPrev()) {
                            willScroll = true;
                            animPage = getPrevTarget();
                        }
                    }
                } else { // Swiping right
                    movingForward = false;
                    if (!mRightToLeft) {
                        if (canGoPrev()) {
                            willScroll = true;
                            animPage = getPrevTarget();
                        }
                    } else {
                        if (canGoNext()) {
                            willScroll = true;
                            animPage = getNextTarget();
                        }
                    }
                }
            }

            if (willScroll) {
                animateToPageDefault(animPage);
            } else {
                needsSettle = true;
                animateToPageDefault(getSnapPage());
            }

            flinged = true;
            return true;
        }

        /**
         * Falls back to canvasId when there are no rects or the lookup throws; the rects hold 5
         * values per page, page number first.
         */
        private int minPageOf(int canvasId)
        {
            int lowest = canvasId;

            try {
                double[] pageInfo = getCanvasPageRects(canvasId);
                if (pageInfo != null) {
                    int pageCount = pageInfo.length / 5;
                    for (int i = 0; i < pageCount; i++) {
                        int pageNum = (int) pageInfo[i * 5];
                        if (pageNum < lowest) {
                            lowest = pageNum;
                        }
                    }
                }
            } catch (Exception ignored) {}

            return lowest;
        }

        private int maxPageOf(int canvasId)
        {
            int highest = canvasId;

            try {
                double[] pageInfo = getCanvasPageRects(canvasId);
                if (pageInfo != null) {
                    int pageCount = pageInfo.length / 5;
                    for (int i = 0; i < pageCount; i++) {
                        int pageNum = (int)pageInfo[i * 5];
                        if (pageNum > highest) {
                            highest = pageNum;
                        }
                    }
                }
            } catch (Exception ignored) {}

            return highest;
        }

        /**
         * Caches only canvas ids in 1..pageLimit that are not cached yet, and only when every page
         * rect fits the mode: exactly canvasId in SINGLE, canvasId-1 or canvasId in the facing
         * modes. Other modes accept any pages. The cache is cleared in finishGesture.
         */
        private void cachePage(int canvasId)
        {
            if (doc != null &&
                    canvasId >= 1 &&
                    canvasId <= pageLimit) {
                if (pageRects2.get(canvasId) != null) {
                    return;
                }

                // only cache the canvas if every page on it belongs to it in the current mode
                try {
                    double[] pageInfo = getCanvasPageRects(canvasId);
                    if (pageInfo != null) {
                        int pageCount = pageInfo.length / 5;
                        boolean pageValid = true;
                        for (int i = 0; i < pageCount; i++) {
                            int pageNum = (int)pageInfo[i*5];
                            
                            PagePresentationMode presentationMode= getPagePresentationMode();
                            if (presentationMode == PagePresentationMode.SINGLE) {
                                if (pageNum != canvasId) {
                                    pageValid = false;
                                }
                            } else if (presentationMode == PagePresentationMode.FACING) {
                                if (pageNum > canvasId || pageNum < canvasId - 1) {
                                    pageValid = false;
                                }
                            } else if (presentationMode == PagePresentationMode.FACING_COVER) {
                                if (pageNum > canvasId || pageNum < canvasId - 1) {
                                    pageValid = false;
                                }
                            }
                        }

                        if (pageValid) {
                            pageRects2.put(canvasId, pageInfo);
                        }
                    }
                } catch (Exception ignored) {}
            }
        }

        private void animateToPageDefault(int canvasId)
        {
            animateToPage(canvasId, -1);
        }

        /**
         * A negative duration means it is derived from the distance. The target is clamped twice:
         * animPage to pageLimit and targetPage to pageTotal, so FACING with 5 pages and target 6
         * gives animPage 6 and targetPage 5.
         */
        private void animateToPage(int targetCanvas, int duration)
        {
            animating = true;
            int startCanvas = getCurCanvasId();

            if (continuousMode) {
                if (startCanvas != targetCanvas) {
                    savedHScroll.put(startCanvas, getHScrollPosInternal());
                    savedVScroll.put(startCanvas, getVScrollPosInternal());
                }
            }

            animPage = Math.max(1, Math.min(targetCanvas, pageLimit));
            targetPage = Math.max(1, Math.min(targetCanvas, pageTotal));
            // Coming back to the canvas the gesture started on restores the page that was current
            // then, not the canvas id.
            if (animPage == this.startCanvas) {
                targetPage = startPage;
            }

            int newScrollX;

            // Starts from the scroller's current position while an animation is still running, so
            // a new animation continues from there instead of jumping back to the view's scroll.
            if (scroller2.computeScrollOffset()) {
                newScrollX = scroller2.getCurrX();
            } else {
                newScrollX = getScrollX();
            }

            // Only the first animation of a gesture records animStartCanvas; scrolled stays true
            // until finishGesture.
            if (!scrolled) {
                animStartCanvas = startCanvas;
            }

            targetScrollX = getCanvasOffsetForPage(animPage);

            // In continuous mode, a target equal to the current canvas still moves forward when
            // the view is closer to the next canvas; it stops one view width plus minSwipeDist
            // before that canvas. The step is 2 in facing modes and is negated for right-to-left.
            if (continuousMode) {
                if (canvasPage == animPage) {
                    PagePresentationMode presentationMode = getPagePresentationMode();
                    int increment = 1;
                    if (presentationMode == PagePresentationMode.FACING || presentationMode == PagePresentationMode.FACING_COVER) {
                        increment = 2;
                    }
                    if (mRightToLeft) {
                        increment *= -1;
                    }
                    int nextCanvasId = canvasPage + increment;
                    int nextOffset = getCanvasOffsetForPage(nextCanvasId);
                    int separation = Math.abs(newScrollX - getCanvasOffsetForPage(canvasPage));
                    int separation2 = Math.abs(viewWidth + newScrollX - nextOffset);
                    if (separation > separation2) {
                        targetScrollX = nextOffset - viewWidth - (int)scrollState.minSwipeDist;
                    }
                } else if ((canvasPage > animPage && !mRightToLeft) || (canvasPage < animPage && mRightToLeft)) {
                    targetScrollX = getCanvasOffsetForPage(canvasPage) - viewWidth - (int)scrollState.minSwipeDist;
                }
            }

            int speed = targetScrollX - newScrollX;
            if (duration < 0) {
                // Derive the duration from the distance to the target, capped at 1000 ms.
                speed = (int) ((float) Math.abs(speed) / getWidth() * this.duration);
                duration = Math.min(1000, speed);
            }

            scroller2.startScroll(newScrollX, 0, targetScrollX - newScrollX, 0, duration);
            scrolled = true;

            cachePage(animPage);
            if (hasPrevPage(animPage, animPage)) {
                cachePage(getPrevPage(animPage));
            }
            if (hasNextPage(animPage, animPage)) {
                cachePage(getNextPage(animPage));
            }
            if (canvasPage != animPage) {
                cachePage(animPage);
                if (hasPrevPage(canvasPage, canvasPage)) {
                    cachePage(getPrevPage(canvasPage));
                }
                if (hasNextPage(canvasPage, canvasPage)) {
                    cachePage(getNextPage(canvasPage));
                }
            }

            invalidate();
        }

        /**
         * Moves to the adjacent canvas only after more than half the view width has been scrolled
         * past the current canvas offset, e.g. more than 540 px on a 1080 px view. The step of 2
         * applies only to FACING here.
         */
        private int getSnapPage()
        {
            int width = getWidth();

            int curScrollX;
            if (scroller2.computeScrollOffset()) {
                curScrollX = scroller2.getCurrX();
            } else {
                curScrollX = getScrollX();
            }

            int targetCanvas = canvasPage;
            int distanceScrolled = curScrollX - getCanvasOffsetForPage(canvasPage);

            PagePresentationMode presentationMode = getPagePresentationMode();
            int increment = presentationMode == PagePresentationMode.FACING ? 2 : 1;

            boolean allowBack = mRightToLeft ? canvasPage < pageLimit : canvasPage > increment;
            boolean allowForward = mRightToLeft ? canvasPage > increment : canvasPage < pageTotal;

            if (distanceScrolled < 0 && allowBack) {
                if (Math.abs(distanceScrolled) > width / 2) {
                    targetCanvas = mRightToLeft ? getNextPage(targetCanvas) : getPrevPage(targetCanvas);
                }
            } else if (distanceScrolled > 0 && allowForward) {
                if (continuousMode) {
                    // In continuous mode, forward distance is measured from the scroll position
                    // saved at reset, not from the canvas offset.
                    distanceScrolled = getScrollX() - scrollState.savedScrollX;
                }

                if (distanceScrolled > width / 2) {
                    targetCanvas = mRightToLeft ? getPrevPage(targetCanvas) : getNextPage(targetCanvas);
                }
            }

            return targetCanvas;
        }

        /**
         * Modes other than SINGLE, FACING and FACING_COVER always return false, and so does a
         * document with 0 or 1 page.
         */
        private boolean hasPrevPage(int curPage, int canvasPage)
        {
            PagePresentationMode presentationMode;
            boolean canGoPrev = false;
            if (pageTotal <= 1) {
                return false;
            } else {
                presentationMode = getPagePresentationMode();
                if (presentationMode == PagePresentationMode.SINGLE) {
                    if (curPage > 1) {
                        canGoPrev = true;
                    }
                } else if (presentationMode == PagePresentationMode.FACING) {
                    canGoPrev = pageTotal > 2
                            && canvasPage > 2;
                } else if (presentationMode == PagePresentationMode.FACING_COVER) {
                    canGoPrev = canvasPage >= 2;
                }
            }
            return canGoPrev;
        }

        private boolean canGoPrev()
        {
            return hasPrevPage(curPage, canvasPage);
        }

        private boolean hasNextPage(int curPage, int canvasPage)
        {
            PagePresentationMode presentationMode;
            boolean canGoNext = false;
            if (pageTotal <= 1) {
                return false;
            } else {
                presentationMode = getPagePresentationMode();
                if (presentationMode == PagePresentationMode.SINGLE) {
                    canGoNext =  curPage < pageTotal;
                } else if (presentationMode == PagePresentationMode.FACING) {
                    canGoNext = pageTotal > 2
                            && canvasPage < pageTotal;
                } else if (presentationMode == PagePresentationMode.FACING_COVER) {
                    canGoNext = canvasPage < pageTotal;
                }
            }
            return canGoNext;
        }

        private boolean canGoNext()
        {
            return hasNextPage(curPage, canvasPage);
        }

        /**
         * Returns the canvas unchanged at the first canvas: FACING steps 4 to 2 but leaves 2 or 3;
         * FACING_COVER steps 3 to 1.
         */
        private int getPrevPage(int canvasPage)
        {
            PagePresentationMode presentationMode = getPagePresentationMode();
            int pageNum = canvasPage;
            if (presentationMode == PagePresentationMode.SINGLE) {
                if (pageNum > 1) {
                    pageNum -= 1;
                }
            } else if (presentationMode == PagePresentationMode.FACING) {
                if (pageNum > 3) {
                    pageNum -= 2;
                }
            } else if (presentationMode == PagePresentationMode.FACING_COVER) {
                if (pageNum > 2) {
                    pageNum -= 2;
                }
            }

            if (pageNum >= 0) {
                canvasPage = pageNum;
            }

            return canvasPage;
        }

        private int getPrevTarget()
        {
            int pageNum = canvasPage;
            return getPrevPage(pageNum);
        }

        private int getNextPage(int canvasPage)
        {
            PagePresentationMode presentationMode = getPagePresentationMode();
            int pageNum = canvasPage;
            int lastPageNum = getPageCount();
            if (presentationMode == PagePresentationMode.SINGLE) {
                if (pageNum < lastPageNum) {
                    pageNum += 1;
                }
            } else if (presentationMode == PagePresentationMode.FACING) {
                // Past the end, the result snaps to the last canvas: FACING with 5 pages goes from
                // 4 to 6; FACING_COVER with 4 pages goes from 3 to 5.
                if (pageNum < lastPageNum) {
                    pageNum += 2;

                    if (pageNum > lastPageNum) {
                        pageNum = isEven(pageTotal) ? lastPageNum : lastPageNum + 1;
                    }
                }

            } else if (presentationMode == PagePresentationMode.FACING_COVER) {
                if (pageNum < lastPageNum) {
                    pageNum += 2;

                    if (pageNum > lastPageNum) {

                        pageNum = isEven(pageTotal) ? lastPageNum + 1 : lastPageNum;
                    }
                }
            }

            return pageNum;
        }

        private int getNextTarget()
        {
            int pageNum = canvasPage;
            return getNextPage(pageNum);
        }

        /**
         * The scroller is aborted first so computeScrollOffset no longer reports the old animation
         * to the next gesture.
         */
        private void finishGesture()
        {
            if (!scroller2.isFinished()) {
                scroller2.abortAnimation();
            }
            animating = false;
            scrolled = false;
            isWrapped = false;
            wrapped = false;
            pendingFlag = false;
            needsSettle = false;
            active = false;
            savedScrollX = 0;
            savedScrollY = 0;
            scrollOffset = 0;
            scrollPhase = ScrollPhase.END;
            invalidateHandler.removeMessages(0);
            invalidateHandler.sendEmptyMessage(0);
            finished = false;
            pageRects2.clear();
            canvasOverlay.hide();
            invalidate();
        }
    }

    private CanvasOverlay canvasOverlay;
    private OverScroller scroller2;
    float accumX;
    private SparseArray<double[]> pageRects2; // per canvas: 5 values per page, page number first
    private ScrollPhase scrollPhase;
    private PageSwipeTracker scrollState;
}
