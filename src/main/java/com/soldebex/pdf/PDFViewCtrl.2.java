package com.soldebex.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A view control that displays PDF documents and
 * processes user interactions.
 */
public class PDFViewCtrl extends ViewGroup {

	// draw debug overlays for tiles
	static boolean DEBUG_DRAW;
	// verbose debug logging
	static boolean DEBUG;

	/**
	 * Zoom limit mode for the PDFViewCtrl.
	 */
	public static enum ZoomLimitMode {
		ABSOLUTE	(1),
		RELATIVE	(2),
		NONE		(3);

		private final int value;

		private ZoomLimitMode(int value_) {
			value = value_;
		}
	}
	
	/**
	 * Page view mode for the PDFViewCtrl.
	 */
	public static enum PageZoomMode {
		
		FIT_PAGE		(0),
		FIT_WIDTH		(1),
		FIT_HEIGHT		(2),
		ZOOM			(3),
		NOT_DEFINED		(-1);
        
        private final int value;
        
        PageZoomMode(int value) {
            this.value = value;
        }
        
        public int getValue() {
			return value;
		}
        
        private static SparseArray<PageZoomMode> valueMap = new SparseArray<PageZoomMode>(5);
        
        static {
			for (PageZoomMode modeEnum : PageZoomMode.values()) {
				valueMap.put(modeEnum.getValue(), modeEnum);
			}
        }

        /**
         * Returns null for any value with no matching constant; -1 maps to NOT_DEFINED.
         */
        public static PageZoomMode fromValue(int modeValue) {
			return valueMap.get(modeValue);
		}
	}

	/**
	 * Gesture type enum
	 */
	public static enum GestureType {
		SCROLLING	(1),
		PINCH		(2),
		FLING		(3),
		DOUBLE_TAP	(4),
		PAGE_SLIDING(5),
		OTHER		(0);

		private final int value;
		private GestureType(int value_) {
			value = value_;
		}
	}

	enum ScrollDirection {
		VERTICAL,
		HORIZONTAL,
		NONE,
		UNKNOWN
	}

	// reports find text progress to the document listener
	private static class FindTextProgressHandler extends Handler {
		/**
		 * A weak reference lets the view be collected while messages are still queued; each
		 * message is dropped once the view is gone.
		 */
		private final WeakReference<PDFViewCtrl> mOwner;

		FindTextProgressHandler(PDFViewCtrl owner) {
			this.mOwner = new WeakReference<PDFViewCtrl>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			PDFViewCtrl v = mOwner.get();
			if (v != null && v.documentListener != null) {
				// A fraction of 0.42 gives 42. Negative progress values are not forwarded.
				int progress = (int) (v.getFindTextProgress() * 100.0F);
				if (progress >= 0) {
					v.documentListener.onFindTextProgress(progress);
				}
			}
		}
	}

	private static class LayoutHandler extends Handler {
		private final WeakReference<PDFViewCtrl> mOwner;

		LayoutHandler(PDFViewCtrl owner) {
			this.mOwner = new WeakReference<PDFViewCtrl>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			PDFViewCtrl v = mOwner.get();
			if (v != null) {
				v.requestRender();
			}
		}
	}

	// handler to trigger ViewListener.onDataChanged() event
	private static class DeferredCallbackHandler extends Handler {

		private final WeakReference<PDFViewCtrl> mOwner;

		DeferredCallbackHandler(PDFViewCtrl view) {
			mOwner = new WeakReference<>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			PDFViewCtrl ctrl = mOwner.get();
			if (ctrl != null) {

				if (ctrl.listener != null) {
					ctrl.listener.onDataChanged(ctrl.findTextResult);
				}
			}
		}
	}

	// handler to trigger ViewListener.onStart() event
	private static class ReadyHandler extends Handler {

		private final WeakReference<PDFViewCtrl> mOwner;

		ReadyHandler(PDFViewCtrl view) {
			mOwner = new WeakReference<>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			PDFViewCtrl ctrl = mOwner.get();
			if (ctrl != null) {
				if (ctrl.listener != null) {
					ctrl.listener.onStart();
				}
			}
		}
	}

	/**
	 * Listener that receives find text notifications from PDFViewCtrl.
	 */
	public static interface DocumentListener {
		/**
		 * Called when Find Text operation starts.
		 */
		public void onFindTextStart();

		/**
		 * Called to report progress of the Find Text operation.
		 * 
		 * @param progress Progress of the Find Text operation in range [0,100].
		 */
		public void onFindTextProgress(int progress);

		/**
		 * Called when Find Text operation ends.
		 * 
		 * @param searchResult Text results that were found during Find Text operation.
		 */
		public void onFindTextResult(FindTextResult searchResult);
	}

	/**
	 * Listener that receives notifications from PDFViewCtrl about onScrollStart/onScrollEnd events.
	 */
	public static interface ScrollListener {
		/**
		 * Called when page scroll starts.
		 */
		public void onScrollStart();

		/**
		 * Called when page scroll ends.
		 */
		public void onScrollEnd();
	}

	// listener for fast PDFViewCtrl events
	private final CallbackHandler fastHandler = new CallbackHandler(this);

	private final DelayedUpdateHandler drawHandler = new DelayedUpdateHandler(this);
	private final ReadyHandler readyHandler = new ReadyHandler(this);
	private final DeferredCallbackHandler animationHandler = new DeferredCallbackHandler(this);

	private long mDocHandle; // handle passed to the native calls

	protected PDFDoc doc;
	protected com.soldebex.filters.DocumentSourceFilter sourceFilter;
	private ExternalAnnotManager annotManager;
	private ViewListener listener;
	private ArrayList<UpdateListener> pageListeners;
	private DocumentLoader canvasOverlay;
	private PageSwipeTracker scrollState;
	private RenderState changeCollection;
	private TileCache tileCache;
	private TileCache.CanvasSlot[] canvasSlots;

	private PointF lastPoint = new PointF(0,0);
	
	private boolean notifyReady;
	private boolean needsLayout;
	private boolean docChanged;
	private boolean docDirty;

	private boolean interactionEnabled;

	private int currentPageIndex;
	private int mPreviousPage;

	private double mMinZoomBase;				// absolute base level minimum zoom level
	private double mMaxZoomBase;				// absolute base level maximum zoom level

	private ZoomLimitMode mZoomLimitMode;	// absolute/relative zoom limit settings

	// zoom limit reference
	private PageZoomMode mRefViewMode;

	private double zoomLimitRefZoom;		// single page only
	private double mMaxRefZoom;

	// continuous mode only
	private double preferredRefZoom;
	private double mMaxZoomCached;

	private boolean fitToHeight = false;

	private boolean continuousMode = false;

	private PageZoomMode pageViewMode;
	private PageZoomMode cachedZoomType;

	private PagePresentationMode pagePresentationMode;
	private ScrollDirection scrollDirection = ScrollDirection.UNKNOWN;

	private Matrix drawMatrix;
	private boolean mDrawingInProgress;

	private Paint bitmapPaint;

	private boolean isScrolling;
	private boolean isFlinging;
	private boolean isPinching;
	private boolean isLongPressing;
	private boolean isDoubleTapPending;
	private MotionEvent lastMotionEvent;
	private boolean longPressTriggered;

	// guards the last mouse position
	private final Lock tileLock = new ReentrantLock();

	private Bitmap backBitmap;

	private Set<Long> loadingPages = new HashSet<Long>();

	private SparseIntArray savedHScroll = new SparseIntArray();
	private SparseIntArray savedVScroll = new SparseIntArray();
	private boolean canvasOffsetsValid = false;

	private int initialY = 0;

	/**
	 * Listener that receives some basic notifications from PDFViewCtrl.
	 * 
	 */
	public static interface UpdateListener {
		/**
		 * Called when PDFViewCtrl updates UI.
		 */
		public void onUpdate();
		
	}
	
	public static interface PageChangeListener {
		/**
		 * Called when the current page of the document changes.
		 */
		public void onPageChanged(int old, int cur, ViewEvent ev);
	}

	/**
	 * Listener that receives render notifications from PDFViewCtrl.
	 * 
	 */
	public static interface RenderListener {
	   /**
	    * Called when PDFViewCtrl has rendered the main canvas.
	    */
	   public void onRender(int canvasId, int[] pages, int offsetX, int offsetY);
	}
	
	private int viewWidth = 0;
	private int viewHeight = 0;
	private int tilingRegionWidth = 0;
	private int tilingRegionHeight = 0;
	private int layoutOffsetX = 0;
	private int currentCanvasOffset = 0; // offset due to page margin

	private long getAvailableHeapSize() {
		long available = getAllowedMaxHeapSize() - getAllocatedHeapSize();
		// treat less than 10 MB as nothing left
		if (available < 10485760L) {
			available = 0L;
		}
		if (DEBUG) {
			logMessage(1, "getAvailableHeapSize: " + available, getCallerLine(true));
		}
		return available;
	}

	private long getAllowedMaxHeapSize() {
		long maxMemory = Runtime.getRuntime().maxMemory();
		if (DEBUG) {
			logMessage(1, "getAllowedMaxHeapSize: " + maxMemory, getCallerLine(true));
		}
		return maxMemory;
	}

	private long getAllocatedHeapSize() {
		// The in-use heap is total reserved memory minus its free part, not the maximum heap size.
		long allocated = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		if (DEBUG) {
			logMessage(1, "getAllocatedHeapSize: " + allocated, getCallerLine(true));
		}
		return allocated;
	}

	public PDFViewCtrl(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private final Lock pageLock = new ReentrantLock();
	private boolean layoutDirty;
	private int mScrollAnchorX = 0, mScrollAnchorY = 0;
	private List<Integer> cachedPageList;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Scroll anchors apply to one layout pass only. They are read and cleared first, then
		// replayed through OnScroll after OnSize has set the new size.
		int oldHScroll = mScrollAnchorX;
		int oldVScroll = mScrollAnchorY;
		// fitToHeight is reset on every layout; the previous value is passed on to the zoom calls
		// below.
		boolean oldFitHeight = fitToHeight;
		mScrollAnchorX = mScrollAnchorY = 0;
		fitToHeight = false;

		// current (final) view size
		int newViewWidth = r - l;
		int newViewHeight = b - t;
		
		// With an unchanged size and document, no resize happens. Message 0 is still queued when
		// needsLayout is set, and it is removed first so at most one stays pending.
		if (viewWidth == newViewWidth &&
			viewHeight == newViewHeight &&
			doc != null && !docChanged && !docDirty) {
			if (needsLayout) {
				fastHandler.removeMessages(0);
				fastHandler.sendEmptyMessage(0);
			}
			return; // size has not changed
		}
		
		viewHeight = newViewHeight;
		viewWidth = newViewWidth;
		if (doc != null && viewWidth > 0 && viewHeight > 0) {
			docDirty = false;

			try {
				OnSize(mDocHandle, viewWidth, viewHeight, viewWidth, false);
			} catch (Exception e) {
				// ignore OnSize exceptions during layout.
			}

			if (docChanged) {
				// reset scroll position and page layout
				docChanged = false;
				setPagePresentationMode(pagePresentationMode);
				setPageViewMode(pageViewMode);
				scrollTo(0, 0);

				// update cached zoom limits
				zoomLimitRefZoom = getZoomLimitRefZoom();
				mMaxRefZoom = clampToMinZoom(zoomLimitRefZoom);
				preferredRefZoom = getPreferredRefZoom();
				mMaxZoomCached = clampToMinZoom(preferredRefZoom);
				currentPageIndex = getCurrentPage();
				mPreviousPage = currentPageIndex;
				
				if (listener != null) {
					listener.onPause();
				}
			}
			resetTilingState();
			if (oldHScroll != 0 || oldVScroll != 0) {
				OnScroll(mDocHandle, oldHScroll, oldVScroll, false);
			}
			scrollTo(getHScrollPosInternal(), getVScrollPosInternal());
			requestRender();
		}
		else if (doc == null) {
			// clear tiling region
			tilingRegionWidth = 0;
			tilingRegionHeight = 0;
			layoutOffsetX = 0;
		}

		// In relative mode, the limits scale with the reference zoom. For example, mMinZoomBase
		// 0.5 with reference 2.0 gives a minimum of 1.0. A zoom below the minimum reapplies a fit
		// mode about the view centre; a zoom above the maximum is clamped to it.
		if (changed && doc != null && mZoomLimitMode == ZoomLimitMode.RELATIVE) {
			double zoom = getZoom();

			// update relative zoom limits
			zoomLimitRefZoom = getZoomLimitRefZoom();
			mMaxRefZoom = clampToMinZoom(zoomLimitRefZoom);
			preferredRefZoom = getPreferredRefZoom();
			mMaxZoomCached = clampToMinZoom(preferredRefZoom);

			double minZoom;
			double maxZoom;
			if (continuousMode) {
				minZoom = mMinZoomBase * preferredRefZoom;
				maxZoom = mMaxZoomBase * mMaxZoomCached;
			}
			else {
				minZoom = mMinZoomBase * zoomLimitRefZoom;
				maxZoom = mMaxZoomBase * mMaxRefZoom;
			}

			if (zoom < minZoom) {
				if (continuousMode) {
					// In continuous mode, a zoom below the minimum is only corrected when the
					// cached zoom type is a fit mode.
					if (cachedZoomType == PageZoomMode.FIT_PAGE ||
						cachedZoomType == PageZoomMode.FIT_WIDTH ||
						cachedZoomType == PageZoomMode.FIT_HEIGHT) {
						applyPageViewModeAtOffset(cachedZoomType, viewWidth / 2, viewHeight / 2, oldFitHeight);
					}
				}
				else {
					PageZoomMode zMode = mRefViewMode == PageZoomMode.FIT_PAGE ||
							mRefViewMode == PageZoomMode.FIT_WIDTH || mRefViewMode == PageZoomMode.FIT_HEIGHT ?
							mRefViewMode : getPageRefViewMode();
					applyPageViewModeAtOffset(zMode, viewWidth / 2, viewHeight / 2, oldFitHeight);
				}
			}
			
			if (zoom > maxZoom) {
				setZoomAtWithUpdate(viewWidth / 2, viewHeight / 2, maxZoom, oldFitHeight, oldFitHeight);
			}
			requestRender();
		}
		
		if (viewHeight > 0 && viewWidth > 0	&& doc != null) {
			fastHandler.removeMessages(0);
			fastHandler.sendEmptyMessage(0);
			// notifyReady makes this call happen only once, on the first layout with a document
			// and a non-zero size.
			if (listener != null && !notifyReady) {
				notifyReady = true;
				listener.onClose();
			}
			canvasOverlay.startRender();
		}
		if (listener != null) {
			listener.onRegionChanged(changed, l, t, r, b);
		}
	}

	private void resetTilingState() {
		// cache dimensions for tiling calculations
		canvasOffsetsValid = false;
		savedHScroll.clear();
		savedVScroll.clear();
		tilingRegionWidth = getTilingRegionWidth();
		tilingRegionHeight = getTilingRegionHeight();
		tileCache.resetCanvas(getCurCanvasId());
		canvasOverlay.startRender();

		// updateScrollPositions is skipped only in continuous mode while isPinchingFree() is true.
		if (!continuousMode || !isPinchingFree()) {
			updateScrollPositions();
		}

		if (pageListeners != null) {
			for (UpdateListener listener : pageListeners)
				listener.onUpdate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Use the available space for the old view.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
        
        final int count = getChildCount();
	    for (int i = 0; i < count; i++) {
	        final View child = getChildAt(i);
	        if (child.getVisibility() != View.GONE) {
	        	measureChild(child, widthMeasureSpec, heightMeasureSpec);
	        }
        }
    }

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {

		// The position is recorded under the lock before the listener runs, so
		// getCurrentMousePosition sees it even when the listener consumes the event.
		tileLock.lock();
		try {
			lastPoint.x = event.getX();
			lastPoint.y = event.getY();
		} finally {
			tileLock.unlock();
		}

		if (listener != null) {
			boolean result = listener.onGenericMotion(event);
			if (result) {
				return true;
			}
			else {
				return super.onGenericMotionEvent(event);
			}
		} else {
			return super.onGenericMotionEvent(event);
		}
	}
	
	/**
	 * @return Current mouse location (or last recorded location)
	 */
	public PointF getCurrentMousePosition() {
		PointF copyPoint;

		tileLock.lock();
		try {
			// A copy is returned so callers never hold the shared point that motion events
			// overwrite.
			copyPoint = new PointF(lastPoint.x, lastPoint.y);
		} finally {
			tileLock.unlock();
		}

		return copyPoint;
	}

	/*
	 * Handle touch screen motion events.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev1) {

		int[] location = new int[2];
		getLocationOnScreen(location);

		// convert raw screen coordinates to coordinates relative to this view
		PointF point = new PointF(ev1.getRawX() - location[0], ev1.getRawY() - location[1]);
		// ev is the same object as ev1, so setLocation rewrites the caller's event. Everything
		// after this, including super.onTouchEvent and onGestureEnd, sees view-relative
		// coordinates.
		MotionEvent ev = ev1;
		ev.setLocation(point.x, point.y);
		super.onTouchEvent(ev1);

		// With no document, or with interaction disabled, the event is still consumed, so parents
		// never receive it.
		if (doc == null) {
			return true;
		}
		if (!interactionEnabled) {
			return true;
		}

		// dispatch pending deferred messages right away
		if (readyHandler.hasMessages(0)) {
			readyHandler.removeMessages(0);
			readyHandler.dispatchMessage(readyHandler.obtainMessage(0));
		}
		if (animationHandler.hasMessages(0)) {
			animationHandler.removeMessages(0);
			animationHandler.dispatchMessage(animationHandler.obtainMessage(0));
		}

		// Let gesture detector check if this is a gesture.
		boolean result = gestureDetector.onTouchEvent(ev);

		// report move events the gesture detector did not handle as a scroll
		if (!result && ev.getAction() == MotionEvent.ACTION_MOVE) {
			if (listener != null) {
				listener.onScroll3(ev, ev, -1, -1);
			}
		}

		// A second finger going down is reported to the listener as an up.
		if ((ev.getPointerCount() > 1 && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN)) {
			if (listener != null) {
				listener.onUp(ev);
			}
		}

		// Provide scale detector with the event.
		longPressTriggered = false;
		// disable quick scale
		if (Build.VERSION.SDK_INT >= 19) {
			scaleDetector.setQuickScaleEnabled(false);
		}
		boolean result2 = scaleDetector.onTouchEvent(ev);
	
		//Reset pending long press message on down, and schedule a new one
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			drawHandler.removeMessages(1);
			lastMotionEvent = MotionEvent.obtain(ev);
			
			//long press fires 500 milliseconds after the down event
			drawHandler.sendEmptyMessageAtTime(1, ev.getDownTime() + 500);

		}else if(ev.getAction() == MotionEvent.ACTION_UP || result || longPressTriggered){	
			drawHandler.removeMessages(1);
		}
		
		boolean combinedResult = result | result2;
		
		if (ev.getAction() == MotionEvent.ACTION_UP){
			
			scrollDirection = ScrollDirection.UNKNOWN;
			if(isScrolling){
				onGestureEnd(ev1, GestureType.SCROLLING);
				isScrolling = false;
				isPinching = false;
			}
			else if (isPinching && isLongPressing) {
				onGestureEnd(ev1, GestureType.PINCH);
				isPinching = false;
			}
			else if (isDoubleTapPending) {
				isDoubleTapPending = false;
				onGestureEnd(ev1, GestureType.DOUBLE_TAP);
			}
			else if (isFlinging) {
				onGestureEnd(ev1, GestureType.FLING);
			}
			else {
				onGestureEnd(ev1, GestureType.OTHER);
			}
		}

		return combinedResult;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (doc == null) {
			return;
		}
		boolean isLocked = false;
		try {
			pageLock.lock();
			isLocked = true;

			int curPage = getCurCanvasId();
			int x = getScrollX();
			int y = getScrollY();

			// account for page margin
			if (hasPageMargin()) {
				if (continuousMode) {
					currentCanvasOffset = getCanvasOffsetForPage(curPage);
				}
				x -= currentCanvasOffset;
			}

			int renderState = changeCollection.getState();
			// Render state 2 returns every cached page rectangle to RectPool before drawing, so
			// stale bounds are not reused.
			if (renderState == 2) {
				canvasOverlay.startRender();

				// clear page bounds
				for (int pageNum : cachedPageList) {
					android.graphics.Rect pageBounds = pageRects.get(pageNum, null);
					if (pageBounds != null) {
						RectPool.getInstance().release(pageBounds);
						pageRects.remove(pageNum);
					}
				}
			}

			if (!isPinchingFree() && !mDrawingInProgress && !invalidateHandler.hasMessages(0)) {
				invalidateHandler.sendEmptyMessage(0);
			}
			int count = 0;

			// get the slot of the current canvas
			TileCache.CanvasSlot cslot = tileCache.getCanvasSlot(curPage);
			// When the slot is missing outside continuous mode, the slots are rebuilt once and
			// looked up again.
			if (cslot == null && !isContinuousMode(pagePresentationMode)) {
				updateCanvasSlots();
				cslot = tileCache.getCanvasSlot(curPage);
			}
			if (cslot != null) {
				canvasSlots[count] = cslot;
				count++;
			}
			boolean drawThumbOnly = false;

			// During a page swipe, only thumbnails and full-res tiles of the current page and its
			// neighbours are drawn. drawThumbOnly then skips the per-slot loop.
			if (scrollState.animating) {
				int page = scrollState.startCanvas;
				if (scrollState.scrolled) {
					page = getCanvasIdFromScrollX();
				}
				boolean drawn = drawThumbnail(canvas, page, !mDrawingInProgress);

				if (!tileCache.isRenderingSuspended()) {
					drawFullResTiles(canvas, page);
				}

				if (scrollState.hasPrevPage(page, page)) {
					int prevPage = scrollState.getPrevPage(page);
					drawn = drawn | drawThumbnail(canvas, prevPage, !mDrawingInProgress);

					if (!tileCache.isRenderingSuspended()) {
						drawFullResTiles(canvas, prevPage);
					}
				}

				if (scrollState.hasNextPage(page, page)) {
					int nextPage = scrollState.getNextPage(page);
					drawn = drawn | drawThumbnail(canvas, nextPage, !mDrawingInProgress);

					if (!tileCache.isRenderingSuspended()) {
						drawFullResTiles(canvas, nextPage);
					}
				}

				if (!drawn) {
					canvasOverlay.setRunning(false);
				}
				drawThumbOnly = true;
			}

			int xoffset = 0;
			int yoffset = 0;

			if (hasPageMargin()) {
				if (continuousMode) {
					currentCanvasOffset = getCanvasOffsetForPage(curPage);
				}
				xoffset = currentCanvasOffset;
			}

			if (mDrawingInProgress) {
				// Here pages are drawn directly at the scroll position, and the page rectangles
				// are cleared so the loop below can record them again.
				drawPages(canvas, x, y, x, y, false);
				pageRects.clear();
			}

			// draw full res (sub) canvases
			if (renderState == 1) {
				count = 0;
			}

			for (int i = 0; i < count; i++) {
				cslot = canvasSlots[i];

				// set when part of a visible page is not covered by tiles
				boolean needsFill;

				if (!tileCache.isRenderingSuspended() && !drawThumbOnly) {
					// draw available full res tiles of all visible pages
					viewRect.set(x, y, viewWidth + x, viewHeight + y);
					if (mDrawingInProgress) {
						xoffset = -x;
						yoffset = -y;
					}
					double[] pts = getPageRectsInRegion(viewRect.left, viewRect.top,
							viewRect.right, viewRect.bottom);
					int len = pts.length;
					needsFill = false;
					// each entry holds page number, left, top, right, bottom
					for (int j = 0; j < len; j += 5) {
						int page = (int) pts[j];

						// Adding 0.5 before the int cast rounds non-negative coordinates to the
						// nearest pixel. For example, 10.6 becomes 11 and 10.4 becomes 10.
						visiblePageRect.set((int) (pts[j + 1] + 0.5), (int) (pts[j + 2] + 0.5),
							(int) (pts[j + 3] + 0.5), (int) (pts[j + 4] + 0.5));
						pageBoundsRect.set(visiblePageRect);
						if (visiblePageRect.intersect(viewRect)) {
							// This is the visible part of the page in page-local coordinates. Tile
							// x and y are page-local, so this is the rectangle the tiles are
							// clipped against.
							visibleRegionInPage.set(visiblePageRect.left - pageBoundsRect.left,
									visiblePageRect.top - pageBoundsRect.top, visiblePageRect.right
									- pageBoundsRect.left, visiblePageRect.bottom - pageBoundsRect.top);

							int totalArea = visiblePageRect.width() * visiblePageRect.height();
							int tiledArea = 0;

							// draw full-res tiles
							Iterator<Tile> iterator = tileCache.getTiles(page, 0).iterator();
							while (iterator.hasNext()) {
								Tile tile = iterator.next();
								tileRect.set(tile.x, tile.y, tile.x + tile.width, tile.y + tile.height);
								if (tileRect.intersect(visibleRegionInPage)) {
									tiledArea += tileRect.width() * tileRect.height();
									drawTile(canvas, tile, xoffset, yoffset);
								}
							}

							// draw other-res tiles
							for (Tile tile : tileCache.getOtherTiles(page)) {
								tileRect.set(tile.x, tile.y, tile.x + tile.width, tile.y + tile.height);
								if (!loadingPages.contains(tile.id)) {
									drawTile(canvas, tile, xoffset, yoffset);
								}
							}

							// Any visible area not covered by full-res tiles forces a fallback
							// drawPages pass. For example, a 100x200 visible region (20000) with
							// 15000 tiled needs a fill. Overlapping tiles count twice toward
							// tiledArea.
							if (totalArea > tiledArea) {
								needsFill = true;
							}
							else if (mDrawingInProgress) {
								android.graphics.Rect rect = RectPool.getInstance().obtain();
								rect.set(pageBoundsRect.left - viewRect.left, pageBoundsRect.top - viewRect.top,
										pageBoundsRect.right - viewRect.left, pageBoundsRect.bottom - viewRect.top);
								pageRects.put(page, rect);
							}
						}
					}
				}
				else {
					needsFill = true;
				}

				if (!mDrawingInProgress && needsFill && !drawThumbOnly) {
					drawPages(canvas, x, y, x, y, true);
				}
			}

			// cslot is null only when no slot was found for the current canvas, and then the whole
			// view is drawn through drawPages.
			if (cslot == null) {
				drawPages(canvas, x, y, x, y, false);
			}

			if (!mDrawingInProgress) {
				if (renderState == 1) {
					bitmapLock.lock();
					try {
						drawCanvasOverlay(canvas);
					} finally {
						bitmapLock.unlock();
					}
				}
				else {
					if (layoutDirty) {
						layoutDirty = false;
						if (listener != null) {
							listener.onReset();
						}
					}

					bitmapLock.lock();
					try {
						if (backBitmap != null && pageRects.size() > 0) {
							drawTiles(drawThumbOnly, canvas);
						}
					} finally {
						bitmapLock.unlock();
					}
				}
			}

			drawToolLayer(canvas);
			// The page lock is released here, before the listener overlay is drawn, so listener
			// code never runs while holding it. isLocked is cleared with it so the finally block
			// does not unlock a second time; an exception before this point still leaves isLocked
			// true, and finally releases the lock.
			pageLock.unlock();
			isLocked = false;

			// draw custom overlays to the canvas
			if (listener != null && (!isPinchingFree() || mDrawingInProgress)) {
				boolean restore = false;
				if (mDrawingInProgress) {
					canvas.save();
					canvas.translate(-getScrollX(), -getScrollY());
					restore = true;
				}

				listener.onDrawOverlay(canvas, drawMatrix);

				if (restore) {
					canvas.restore();
				}
			}

		} catch (Exception e) {
			String msg = e.getMessage();
			if (msg != null) {
				if (DEBUG) {
					logMessage(4, "OnDraw Error: " + msg, getCallerLine(true));
				}
				else {
					Log.e("PDFNet", "onDraw Error: " + msg);
				}
			}
		} finally {
			if (isLocked) {
				pageLock.unlock();
			}
		}
	}

	private void drawTile(Canvas canvas, Tile tile, int offsetX, int offsetY) {
		// compute offset within bitmap tile
		int offset_x = tileRect.left - tile.x;
		int offset_y = tileRect.top - tile.y;

		// size of region to paint
		int width = tileRect.width();
		int height = tileRect.height();

		clipRect.set(offset_x, offset_y, offset_x + width, offset_y + height);

		// destination position on the canvas
		int left = pageBoundsRect.left + tileRect.left + offsetX;
		int top = pageBoundsRect.top + tileRect.top + offsetY;

		// Type 1 tiles carry their own extra placement offset on top of the page position.
		if (tile.type == 1) {
			left = left + tile.offsetX;
			top = top + tile.offsetY;
		}

		int right = left + width;
		int bottom = top + height;
		clipBounds.set(left, top, right, bottom);

		boolean computedTile = false;
		Paint drawPaint = bitmapPaint;
		if (tile.type == 1) {
			if (tile.useMultiply) {
				drawPaint = multiplyPaint;
			}

			// no bitmap: draw the tile content directly
			if (tile.bitmap == null) {
				double zoom = getZoom();
				left = pageBoundsRect.left + tile.x + offsetX;
				top = pageBoundsRect.top + tile.y + offsetY;
				right = left + tile.width;
				bottom = top + tile.height;
				clipBounds.set(left, top, right, bottom);

				canvas.save();
				try {
					canvas.clipRect(clipBounds);
					tile.content.draw(canvas, left, top, zoom, zoom, zoom, zoom);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				finally {
					canvas.restore();
				}
				computedTile = true;
			}
		}

		if (!computedTile) {
			canvas.drawBitmap(tile.bitmap, clipRect, clipBounds, drawPaint);
		}

		// debug paints
		if (DEBUG_DRAW) {
			if (tile.type == 0) {
				canvas.drawText(String.valueOf(tile.id) + "-t", clipBounds.left, clipBounds.bottom, strokePaint);
				canvas.drawRect(clipBounds, selectionPaint);
				canvas.drawLine(clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom, borderPaint);
				canvas.drawRect(clipBounds, borderPaint);
			}
			else if (tile.type == 1) {
				Paint p = shadowPaint;
				if (computedTile) {
					p = highlightPaint;
				}
				canvas.drawRect(clipBounds, p);
			}
		}
	}

}
