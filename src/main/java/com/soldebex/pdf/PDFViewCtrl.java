package com.soldebex.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.OverScroller;
import com.soldebex.common.PDFNetException;
import com.soldebex.filters.BitmapFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PDFViewCtrl extends ViewGroup {

    public static enum PageZoomMode {
        FIT_PAGE(0),
        FIT_WIDTH(1),
        FIT_HEIGHT(2),
        ZOOM(3),
        NOT_DEFINED(-1);

        private final int value;

        private PageZoomMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Returns null for an integer that matches no constant, as SparseArray.get does for a
         * missing key.
         */
        public static PageZoomMode fromValue(int v) {
            return valueMap.get(v);
        }

        /**
         * Must stay above the static block. Enum constants are built first, then static members in
         * textual order, so the block needs this map to exist already.
         */
        private static SparseArray<PageZoomMode> valueMap = new SparseArray<>(5);

        static {
            for (PageZoomMode type : values()) {
                valueMap.put(type.value, type);
            }
        }
    }

    public static enum PagePresentationMode {
        SINGLE(1),
        SINGLE_CONT(2),
        FACING(3),
        FACING_CONT(4),
        FACING_COVER(5),
        FACING_COVER_CONT(6);

        private final int value;
        private static SparseArray<PagePresentationMode> modeMap = new SparseArray<>(7);

        static {
            for (PagePresentationMode i : values()) {
                modeMap.put(i.value, i);
            }
        }

        private PagePresentationMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Returns null for any value outside 1 to 6.
         */
        public static PagePresentationMode fromValue(int v) {
            return modeMap.get(v);
        }
    }

    public static enum BoundsType {
        STRUCTURAL(0),
        RECTANGULAR(1);

        private final int mValue;

        private BoundsType(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return this.mValue;
        }
    }

    public static enum PdfxMode {
        OFF(0),
        ON(1),
        PDFX(2);

        private final int value;

        private PdfxMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public static enum ZoomLimitMode {
        ABSOLUTE(1),
        RELATIVE(2),
        NONE(3);

        private final int value;

        private ZoomLimitMode(int value) {
            this.value = value;
        }
    }

    public static enum ScrollPhase {
        BEGIN(-1),
        ONGOING(0),
        END(1),
        /**
         * Shares the value 0 with ONGOING, so the integer alone cannot tell these two phases
         * apart.
         */
        SILENT(0);

        private final int value;

        private ScrollPhase(int value) {
            this.value = value;
        }
    }

    public static enum ConversionStatus {
        FINISHED(0),
        PROGRESS(1),
        FAILED(2);

        private final int mValue;

        private ConversionStatus(int value) {
            this.mValue = value;
        }
    }

    public static interface AnnotationListener {
        void onAnnotationEvent(ConversionEventType type, int pageIndex, int annotId, int custom_data, String action);
    }

    public static interface ConversionStatusListener {
        void onConversionStatus(ConversionStatus status, int progress);
    }

    public static interface MessageListener {
        void onMessage(String error);
    }

    public static interface RenderListener {
        void onRender(int status, int[] processed, int total, int success);
    }

    public static interface ActionListener {
        void onAction(Action action);
    }

    public static interface PageChangeListener {
        void onPageChanged(int i, int i2, ScrollPhase scrollPhase);
    }

    public static interface ScrollListener {
        void onScrollStart();

        void onScrollEnd();
    }

    public static interface ReadyListener {
        void onReady();
    }

    public static interface DocumentListener {
        void onFindTextProgress(int i);

        void onFindTextResult(FindTextResult findTextResult);

        void onFindTextStart();
    }

    public static interface UpdateListener {
        void onUpdate();
    }

    public static interface ToolListener {
        void onBegin();

        void onCancel();

        void onEnd();

        void onFlagChanged(boolean z);

        void onPageChanged();

        void onRectChanged(Rect rect);
    }

    /**
     * Created with Handler's no-argument constructor, so it runs on the looper of the thread that
     * builds the view. The owner is held weakly, so a queued message does not keep a discarded
     * view alive.
     */
    private static class LayoutHandler extends Handler {
        private final WeakReference<PDFViewCtrl> mOwner;

        LayoutHandler(PDFViewCtrl owner) {
            this.mOwner = new WeakReference<>(owner);
        }

        /**
         * The message content is ignored; any message just requests a render, and messages are
         * dropped once the view is collected.
         */
        public void handleMessage(Message msg) {
            PDFViewCtrl owner = this.mOwner.get();
            if (owner != null) {
                owner.requestRender();
            }
        }
    }

    private static class ReadyHandler extends Handler {
        private final WeakReference<PDFViewCtrl> mOwner;

        ReadyHandler(PDFViewCtrl owner) {
            this.mOwner = new WeakReference<>(owner);
        }

        public void handleMessage(Message msg) {
            PDFViewCtrl owner = this.mOwner.get();
            // Skipped silently when the view has been collected or no listener is set.
            if (owner != null && owner.listener != null) {
                owner.listener.onStart();
            }
        }
    }

    private static class DeferredCallbackHandler extends Handler {
        private final WeakReference<PDFViewCtrl> mOwner;

        DeferredCallbackHandler(PDFViewCtrl owner) {
            this.mOwner = new WeakReference<>(owner);
        }

        /**
         * findTextResult is read when the message is handled, not when it was posted, so the
         * listener gets the latest result.
         */
        public void handleMessage(Message msg) {
            PDFViewCtrl owner = this.mOwner.get();
            if (owner != null && owner.listener != null) {
                owner.listener.onDataChanged(owner.findTextResult);
            }
        }
    }

    private static class FindTextHandler extends Handler {
        private final WeakReference<PDFViewCtrl> mOwner;

        FindTextHandler(PDFViewCtrl owner) {
            this.mOwner = new WeakReference<>(owner);
        }

        public void handleMessage(Message msg) {
            PDFViewCtrl owner = this.mOwner.get();
            if (owner == null) {
                return;
            }
            if (owner.findTextListener != null) {
                // The fraction is scaled to a percentage, e.g. 0.42 becomes 42; negative values
                // are not reported.
                int progress = (int) (owner.getFindTextProgress() * 100.0f);
                if (progress >= 0) {
                    owner.findTextListener.onFindTextProgress(progress);
                }
            }
        }
    }

    static enum GestureKind {
        SCALE,
        VERTICAL_SCROLL,
        HORIZONTAL_SCROLL,
        UNKNOWN
    }

    static enum ScrollDirection {
        VERTICAL,
        HORIZONTAL,
        NONE,
        UNKNOWN
    }

    static boolean debugLogging;
    static boolean verboseLogging;
    private static final String className = "com.soldebex.pdf.PDFViewCtrl";
    /**
     * Evaluated once at class load, while both logging flags still hold their default false;
     * setting either flag later does not change this value.
     */
    static boolean canvasCacheEnabled = (debugLogging || verboseLogging);
    // Stack depth offset used to find the caller's frame
    private static int defaultDebugFlag = 2;
    public static int defaultBackgroundColor = -1709592;
    public static int defaultPageSpacing = -14606047;
    private int lastVisiblePage;
    private boolean mDrawingInProgress;
    private boolean canScroll;
    private boolean docChanged;
    private boolean layoutDirty;
    private int mLastPage;
    private boolean mIsZoomedOut;
    private int lastPageCount;
    private int lastVisibleCount;
    private int mClientBackgroundColor;
    private boolean destroying;
    private boolean docLocked;
    private List<Integer> cachedPageList;
    private Paint highlightPaint;
    private Paint boundsPaint;
    private Paint blueFillPaint;
    private Paint strokePaint;
    private Paint debugPaintDefault;
    private Paint debugPaintRed;
    private Paint debugPaintGreen;
    private Paint debugPaintBlue;
    private TileCache.CanvasSlot[] canvasSlots;
    private int builtInZoomAnimationDuration;
    private float startZoom;
    private float downX;
    private float downY;
    private float startDocX;
    private boolean mAnimating;
    private int renderDelay;
    private int mPeriodicDelay;
    private boolean isScrolling;
    private boolean isFlinging;
    private boolean isPinching;
    private boolean isLongPressing;
    private boolean isDoubleTapPending;
    private boolean pinchZoomHandled;
    private boolean isZooming;
    private boolean mScrolling;
    private MotionEvent lastMotionEvent;
    private boolean longPressTriggered;
    private Matrix drawMatrix;
    private Matrix bitmapMatrix;
    private android.graphics.Rect clipRect;
    private android.graphics.Rect clipBounds;
    private RectF pageBoundsF;
    private RectF destRect;
    private Paint bitmapPaint;
    private Paint multiplyPaint;
    private Paint mBackgroundPaint;
    private Paint selectionPaint;
    private Paint borderPaint;
    private Paint shadowPaint;
    private DocumentListener findTextListener;
    private CopyOnWriteArrayList<AnnotationListener> annotListeners;
    private CopyOnWriteArrayList<ConversionStatusListener> canvasListeners;
    private boolean docOpen;
    private CopyOnWriteArrayList<PageChangeListener> findTextListeners;
    private int mPreviousPage;
    private int currentPageIndex;
    private ScrollPhase scrollPhase;
    private CopyOnWriteArrayList<ReadyListener> changeListeners;
    private boolean needsLayout;
    private MessageListener errorReportListener;
    private ArrayList<RenderListener> annotationListeners;
    private ActionListener actionCompletedListener;
    private ScrollListener mStateListener;
    private ToolListener toolHandler;
    private boolean notifyReady;
    private PasswordDialog dialog;
    private ViewListener listener;
    private PageZoomMode pageViewMode;
    private PageZoomMode mRefViewMode;
    private PagePresentationMode pagePresentationMode;
    private boolean longPressEnabled;
    private boolean interactionEnabled;
    private boolean builtInPageSliding;
    private boolean builtInPageSlidingEnabled;
    private int builtInPageSlidingDuration;
    private float startDocY;
    private float pivotDocX;
    private float pivotDocY;
    private int pivotPage;
    private int startPage;
    private float baseZoom;
    private float focusX;
    private float focusY;
    private float lastFocusX;
    private float lastFocusY;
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
    private boolean scaling;
    private int findTextPending;
    private boolean findTextCancelled;
    private boolean findTextWasCancelled;
    private int[] canvasOffsets;
    private long javaScriptCallbackPtr;
    private long mDocHandle;
    private long mThumbCacheHandle;
    private int builtInPageSlidingThreshSpeed;
    private ConversionOptions scrollState;
    private Object findTextResult;
    private int lastDocPages;
    private int pageCount;
    private boolean mRightToLeft;
    private GestureKind gestureMode;
    private PageZoomMode cachedZoomType;
    private ArrayList<UpdateListener> pageListeners;
    private DocumentLoader canvasOverlay;
    private SparseArray<double[]> cachedPageRects;
    protected PDFDoc doc;
    private Thread findTextThread;
    protected BitmapFilter pdfFilter;
    float accumY;
    float accumX;
    float pinchScale;
    private ExternalAnnotManager annotManager;
    private OverScroller scroller;
    private OverScroller scroller2;
    private PageSource changeCollection;
    private TileCache tileCache;
    private PageCache pageCache;
    private Bitmap backBitmap;
    private boolean mRedrawNeeded;
    private int visiblePageHint;
    private final Lock pageLock = new ReentrantLock();
    private final Lock bitmapLock = new ReentrantLock();
    private PointF lastPoint = new PointF(0.0F, 0.0F);
    private final Lock tileLock = new ReentrantLock();
    private int firstVisiblePage = 0;
    private int initialY = 0;
    private int mPageSpacingTop = 3;
    private int mPageSpacingBottom = 3;
    private int curPageOffset = 0;
    private int mPageSpacingRight = 0;
    private SparseArray<android.graphics.Rect> pageRects = new SparseArray<>();
    private Set<Long> loadingPages = new HashSet<>();
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int tilingRegionWidth = 0;
    private int tilingRegionHeight = 0;
    private int layoutOffsetX = 0;
    private int lastTargetScrollX = 0;
    private int currentCanvasOffset = 0;
    private int lastCanvasOffset = 0;
    private RectF mRefBounds = new RectF();
    private RectF mClipBounds = new RectF();
    private SparseArray<RectF> mPageRects = new SparseArray<>();
    private SparseArray<RectF> mPageRectsScrolled = new SparseArray<>();
    private double mMinZoomLimit = 1.0;
    private final Lock docLock = new ReentrantLock();
    private boolean smoothPaging = true;
    private boolean pageSnapEnabled = false;
    private int mScrollAnchorX = 0;
    private int mScrollAnchorY = 0;
    private boolean directionalLockEnabled = false;
    private boolean scrollLocked = false;
    private ScrollDirection scrollDirection = ScrollDirection.UNKNOWN;
    private boolean fitToHeight = false;
    private SparseIntArray savedHScroll = new SparseIntArray();
    private SparseIntArray savedVScroll = new SparseIntArray();
    private boolean mUndoRedoEnabled = false;
    private boolean mFloatingTilesEnabled = false;
    private boolean continuousMode = true;
    private int docVersion = 0;
    private android.graphics.Rect viewRect = new android.graphics.Rect();
    private android.graphics.Rect tileRect = new android.graphics.Rect();
    private android.graphics.Rect pageRect = new android.graphics.Rect();
    private android.graphics.Rect canvasRect = new android.graphics.Rect();
    private android.graphics.Rect scrollRect = new android.graphics.Rect();
    private android.graphics.Rect visibleRect = new android.graphics.Rect();
    private android.graphics.Rect clipRect2 = new android.graphics.Rect();
    private RectF pageRectF = new RectF();
    private RectF viewRectF = new RectF();
    private RectF scrollRectF = new RectF();
    /**
     * These four start at about plus or minus 2^127, far outside any real zoom or coordinate.
     */
    float minZoom = 1.7014117E38F;
    float lastX1 = -1.7014117E38F;
    float lastY0 = 1.7014117E38F;
    float maxZoom = -1.7014117E38F;
    // Releases the filter and unregisters itself once conversion has finished or failed
    private ConversionStatusListener defaultZoomMode = new ConversionStatusListener() {
        public void onConversionStatus(ConversionStatus status, int progress) {
            switch (status) {
                case FINISHED:
                case FAILED:
                    if (PDFViewCtrl.this.pdfFilter != null) {
                        PDFViewCtrl.this.pdfFilter.close();
                        PDFViewCtrl.this.pdfFilter = null;
                    }
                    PDFViewCtrl.this.removeCanvasListener(PDFViewCtrl.this.defaultZoomMode);
                    return;
                default:
                    return;
            }
        }
    };
    private boolean canvasOffsetsValid = false;
    /**
     * Field initializers run after the ViewGroup constructor, so getContext() already returns the
     * view's context here. Every callback ignores events whose button state is 2, the secondary
     * mouse button.
     */
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e2.getButtonState() == 2) {
                return false;
            }
            InputDevice inputDevice;
            if (e1 != null) {
                inputDevice = InputDevice.getDevice(e1.getDeviceId());
            } else {
                inputDevice = null;
            }
            // 8194 is InputDevice.SOURCE_MOUSE. Only scrolls from devices without those source
            // bits, or with no known device, mark the view as scrolling. e1 can be null, so the
            // device lookup is guarded.
            if (inputDevice == null || (inputDevice.getSources() & 8194) == 0) {
                PDFViewCtrl.this.isScrolling = true;
            }
            return PDFViewCtrl.this.handleScroll(e1, e2, distanceX, distanceY);
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e2.getButtonState() == 2) {
                return false;
            }
            PDFViewCtrl.this.isScrolling = false;
            PDFViewCtrl.this.isFlinging = true;
            return PDFViewCtrl.this.handleFling(e1, e2, velocityX, velocityY);
        }

        public boolean onDoubleTap(MotionEvent e) {
            if (e.getButtonState() == 2) {
                return false;
            }
            if (PDFViewCtrl.this.scrollState.enabled) {
                return true;
            }
            PDFViewCtrl.this.isDoubleTapPending = true;
            return PDFViewCtrl.this.handleDoubleTap(e);
        }

        public boolean onDoubleTapEvent(MotionEvent e) {
            if (e.getButtonState() == 2) {
                return false;
            }
            if (PDFViewCtrl.this.scrollState.enabled) {
                return true;
            }
            return PDFViewCtrl.this.handleTouchDown(e);
        }

        public boolean onDown(MotionEvent e) {
            if (e.getButtonState() == 2) {
                return false;
            }
            return PDFViewCtrl.this.startGesture(e);
        }

        public void onLongPress(MotionEvent e) {
            if (e.getButtonState() == 2) {
                return;
            }
            PDFViewCtrl.this.forwardTouchDown(e);
        }

        public void onShowPress(MotionEvent e) {
            if (e.getButtonState() == 2) {
                return;
            }
            PDFViewCtrl.this.forwardLongPress(e);
        }

        public boolean onSingleTapUp(MotionEvent e) {
            if (e.getButtonState() == 2) {
                // Unlike the other callbacks, a secondary-button tap-up is reported as consumed
                // rather than ignored.
                return true;
            }
            // While scrollState is enabled, taps and double taps are consumed without being
            // handled.
            if (PDFViewCtrl.this.scrollState.enabled) {
                return true;
            }
            return PDFViewCtrl.this.forwardDoubleTap(e);
        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (e.getButtonState() == 2) {
                return false;
            }
            if (PDFViewCtrl.this.scrollState.enabled) {
                return true;
            }
            // The first tap confirmed after a zoom only clears isZooming and is not handled.
            if (!PDFViewCtrl.this.isZooming) {
                return PDFViewCtrl.this.handleSingleTap(e);
            }
            PDFViewCtrl.this.isZooming = false;
            return false;
        }
    }, null, true);
    private ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(),
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        public boolean onScale(ScaleGestureDetector detector) {
            PDFViewCtrl.this.isLongPressing = false;
            return PDFViewCtrl.this.handleScale(detector);
        }

        // The flags are set before the handler runs, so handleScaleBegin already sees a pinch in
        // progress.
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            PDFViewCtrl.this.isPinching = true;
            PDFViewCtrl.this.longPressTriggered = true;
            PDFViewCtrl.this.pinchZoomHandled = false;
            return PDFViewCtrl.this.handleScaleBegin(detector);
        }

        // onScale clears isLongPressing on every step; it is set again once the pinch ends, before
        // handleScaleEnd runs.
        public void onScaleEnd(ScaleGestureDetector detector) {
            PDFViewCtrl.this.isLongPressing = true;
            PDFViewCtrl.this.handleScaleEnd(detector);
        }
    });
    private final RenderHandler renderHandler = new RenderHandler(this);
    private final DispatchHandler dispatchHandler = new DispatchHandler(this);
    private final UpdateHandler handler = new UpdateHandler(this);
    private final ResourceManager fastHandler = new ResourceManager(this);
    private final InvalidateHandler invalidateHandler = new InvalidateHandler(this);
    private final ZoomHandler layoutHandler = new ZoomHandler(this);
    private final DrawHandler drawHandler = new DrawHandler(this);
    private final LayoutHandler requestRenderHandler = new LayoutHandler(this);
    private final ReadyHandler readyHandler = new ReadyHandler(this);
    private final DeferredCallbackHandler animationHandler = new DeferredCallbackHandler(this);
    private final OutlineHandler outlineHandler = new OutlineHandler(this);
    private final PageHandler pageHandler = new PageHandler(this);
    private final StringHandler errorHandler = new StringHandler(this);
    private final ListenerHandler focusHandler = new ListenerHandler(this);
    private final ActionHandler actionHandler = new ActionHandler(this);
    private final FindTextHandler findTextHandler = new FindTextHandler(this);

    private void initContext(Context ctx) {
        this.notifyReady = false;
        this.canScroll = true;
        this.mRedrawNeeded = false;
        this.mDrawingInProgress = false;
        this.docChanged = false;
        this.layoutDirty = false;
        this.cachedPageRects = new SparseArray<>();
        this.mAnimating = true;
        this.renderDelay = 2000;
        this.mPeriodicDelay = 750;
        this.isScrolling = false;
        this.isFlinging = false;
        this.isPinching = false;
        this.isLongPressing = false;
        this.docDirty = false;
        this.pinchZoomHandled = false;
        this.mScrolling = false;
        this.destroying = false;
        this.mLastPage = 0;
        this.findTextListener = null;
        this.findTextPending = 0;
        this.findTextCancelled = false;
        this.findTextWasCancelled = false;
        this.findTextListeners = null;
        // Page numbers here start at 1, so both the current and the previous page begin on the
        // first page.
        this.mPreviousPage = 1;
        this.currentPageIndex = 1;
        this.scrollPhase = ScrollPhase.END;
        this.annotListeners = null;
        this.mStateListener = null;
        this.toolHandler = null;
        this.needsLayout = false;
        this.errorReportListener = null;
        this.mMinZoomBase = 0.0d;
        this.mMaxZoomBase = 5.0E5d;
        this.mZoomLimitMode = ZoomLimitMode.NONE;
        this.zoomLimitRefZoom = 1.0d;
        // Copies zoomLimitRefZoom, so it must come after that assignment; mMaxZoomCached depends
        // on preferredRefZoom in the same way.
        this.mMaxRefZoom = this.zoomLimitRefZoom;
        this.preferredRefZoom = 1.0d;
        this.mMaxZoomCached = this.preferredRefZoom;
        this.pageViewMode = PageZoomMode.FIT_PAGE;
        this.mRefViewMode = PageZoomMode.NOT_DEFINED;
        this.pagePresentationMode = PagePresentationMode.SINGLE;
        this.dialog = new PasswordDialog(ctx);
        this.canvasSlots = new TileCache.CanvasSlot[2];
        this.cachedPageList = new ArrayList<>(10);
        // Despite the names, both fields hold opaque white as a color value, and bitmapPaint is
        // drawn with it.
        this.lastPageCount = Color.argb(255, 255, 255, 255);
        this.lastVisibleCount = Color.argb(255, 255, 255, 255);
        this.bitmapPaint = new Paint();
        this.bitmapPaint.setColor(this.lastPageCount);
        this.bitmapPaint.setStyle(Paint.Style.FILL);
        this.bitmapPaint.setAntiAlias(true);
        this.bitmapPaint.setFilterBitmap(false);
        // Copies every bitmapPaint setting and then changes only the blend mode to multiply.
        this.multiplyPaint = new Paint(this.bitmapPaint);
        this.multiplyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        this.longPressEnabled = true;
        this.mClientBackgroundColor = defaultBackgroundColor;
        // The view background and mBackgroundPaint take the same stored client color.
        setBackgroundColor(this.mClientBackgroundColor);
        this.mBackgroundPaint = new Paint();
        this.mBackgroundPaint.setColor(this.mClientBackgroundColor);
        this.mBackgroundPaint.setStyle(Paint.Style.FILL);
        this.mBackgroundPaint.setAntiAlias(true);
        this.mBackgroundPaint.setFilterBitmap(false);
        // These overlay paints exist only when debugLogging is on; otherwise they stay null, so
        // drawing code must check the flag first.
        if (debugLogging) {
            this.selectionPaint = new Paint();
            this.selectionPaint.setColor(Color.argb(50, 240, 177, 114));
            this.selectionPaint.setStyle(Paint.Style.FILL);
            this.selectionPaint.setAntiAlias(true);
            this.selectionPaint.setFilterBitmap(false);
            this.borderPaint = new Paint();
            this.borderPaint.setColor(Color.argb(50, 255, 0, 0));
            this.borderPaint.setStyle(Paint.Style.STROKE);
            this.borderPaint.setAntiAlias(true);
            this.borderPaint.setFilterBitmap(false);
            this.shadowPaint = new Paint(this.selectionPaint);
            this.shadowPaint.setColor(Color.argb(50, 10, 186, 181));
            this.highlightPaint = new Paint(this.shadowPaint);
            this.highlightPaint.setColor(Color.argb(50, 255, 198, 123));
            this.boundsPaint = new Paint();
            this.boundsPaint.setColor(Color.argb(50, 255, 0, 0));
            this.boundsPaint.setStyle(Paint.Style.FILL);
            this.boundsPaint.setAntiAlias(true);
            this.boundsPaint.setFilterBitmap(false);
            this.blueFillPaint = new Paint();
            this.blueFillPaint.setColor(Color.argb(50, 0, 0, 255));
            this.blueFillPaint.setStyle(Paint.Style.FILL);
            this.blueFillPaint.setAntiAlias(true);
            this.blueFillPaint.setFilterBitmap(false);
            this.strokePaint = new Paint();
            this.strokePaint.setColor(-16777216);
            this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
            this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setTextAlign(Paint.Align.LEFT);
            this.strokePaint.setTextSize(30.0f);
            this.debugPaintDefault = new Paint();
            this.debugPaintDefault.setColor(Color.argb(100, 0, 255, 0));
            this.debugPaintDefault.setStyle(Paint.Style.FILL);
            this.debugPaintDefault.setAntiAlias(true);
            this.debugPaintDefault.setFilterBitmap(false);
            this.debugPaintRed = new Paint();
            this.debugPaintRed.setColor(Color.argb(100, 0, 255, 100));
            this.debugPaintRed.setStyle(Paint.Style.FILL);
            this.debugPaintRed.setAntiAlias(true);
            this.debugPaintRed.setFilterBitmap(false);
            this.debugPaintGreen = new Paint();
            this.debugPaintGreen.setColor(Color.argb(100, 100, 255, 0));
            this.debugPaintGreen.setStyle(Paint.Style.FILL);
            this.debugPaintGreen.setAntiAlias(true);
            this.debugPaintGreen.setFilterBitmap(false);
            this.debugPaintBlue = new Paint();
            this.debugPaintBlue.setColor(Color.argb(100, 100, 255, 100));
            this.debugPaintBlue.setStyle(Paint.Style.FILL);
            this.debugPaintBlue.setAntiAlias(true);
            this.debugPaintBlue.setFilterBitmap(false);
        }
        this.doc = null;
        this.tileCache = new TileCache();
        this.pageCache = new PageCache();
        this.scroller = new OverScroller(ctx);
        this.scroller2 = new OverScroller(ctx);
        this.bitmapMatrix = new Matrix();
        this.drawMatrix = new Matrix();
        this.clipRect = new android.graphics.Rect();
        this.clipBounds = new android.graphics.Rect();
        this.pageBoundsF = new RectF();
        this.destRect = new RectF();
        // With long-press detection off, this detector never calls onLongPress above.
        this.gestureDetector.setIsLongpressEnabled(false);
        this.interactionEnabled = true;
        this.isZooming = false;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(true);
        // 50331648 is the value of View.SCROLLBARS_OUTSIDE_INSET.
        setScrollBarStyle(50331648);
        setWillNotDraw(false);
        this.builtInPageSliding = true;
        this.builtInPageSlidingEnabled = true;
        // Both animation durations come from the platform's standard animation-time resources, in
        // milliseconds.
        this.builtInPageSlidingDuration = ctx.getResources().getInteger(android.R.integer.config_longAnimTime);
        this.builtInPageSlidingThreshSpeed = 1000;
        this.scrollState = new ConversionOptions(this.builtInPageSlidingDuration, this.builtInPageSlidingThreshSpeed);
        this.builtInZoomAnimationDuration = ctx.getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.changeCollection = new PageSource(this.builtInZoomAnimationDuration);
        this.findTextResult = null;
        this.lastDocPages = 0;
        this.pageCount = 0;
        this.mRightToLeft = false;
        this.canvasOverlay = new DocumentLoader(this);
        long maxMemoryMb;
        // Any exception from native creation or the initial settings ends initialization here
        // without a report. If creation itself failed, the handles stay 0. Cache sizing and the
        // rect pool reserve are skipped either way.
        try {
            long[] ret = PDFViewCtrlCreate(new RenderCallback());
            this.mDocHandle = ret[0];
            this.mThumbCacheHandle = ret[1];
            this.javaScriptCallbackPtr = SetJavaScriptEventCallback(this.mDocHandle, new ReflowHandler(ctx), null);
            setImageSmoothing(false);
            setCaching(false);
            setOverprint(PdfxMode.PDFX);
            setPageViewMode(this.pageViewMode);
            setPageRefViewMode(this.pageViewMode);
            // The requested mode is kept aside and the field is refreshed from
            // getPagePresentationMode first, so the setter starts from the native state before the
            // saved mode is applied.
            PagePresentationMode tempMode = this.pagePresentationMode;
            this.pagePresentationMode = getPagePresentationMode();
            setPagePresentationMode(tempMode);
            // 1048576 bytes per megabyte; integer division drops the remainder.
            maxMemoryMb = Runtime.getRuntime().maxMemory() / 1048576L;
        } catch (Exception e) {
            return;
        }
        // A quarter of the heap limit, in megabytes
        double ratio = maxMemoryMb;
        // For example, a 256 MB heap limit gives a 64 MB cache.
        long cacheSize = (long) (ratio * 0.25);
        // A failure here also ends initialization silently, skipping the debug offset check and
        // the rect pool reserve.
        try {
            setRenderedContentCacheSize(cacheSize);
        } catch (Exception e) {
            return;
        }
        if (canvasCacheEnabled) {
            updateDebugFlag();
        }
        RectPool.getInstance().reserve(64);
    }

    /**
     * Any exception from the log call is swallowed, so logging never breaks the caller.
     */
    static void logMessage(int logLevel, String logMessage, int callerLine) {
        try {
            PDFNetInternalTools.log(logLevel, "WRAPPER - " + android.os.Process.myTid() + " - " + callerLine + ": " + logMessage, "PDFViewCtrl.java", callerLine);
        } catch (Exception e) {
        }
    }

    // Returns the source line of the caller (or of the current method) when debug output is on
    static int getCallerLine(boolean current) {
        int callerLine = 0;
        if (canvasCacheEnabled) {
            int stackTraceIndex;
            if (current) {
                stackTraceIndex = 0;
            } else {
                stackTraceIndex = 1;
            }
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            // When the stack is shallower than the offset expects, the index is clamped to the
            // deepest frame instead of reading past the array.
            if (defaultDebugFlag + stackTraceIndex >= ste.length) {
                stackTraceIndex = (ste.length - 1) - defaultDebugFlag;
            }
            callerLine = ste[defaultDebugFlag + stackTraceIndex].getLineNumber();
        }
        return callerLine;
    }

    // Two calls on one line report the same number only if the offset misses the caller's frame
    private static void updateDebugFlag() {
        if (canvasCacheEnabled && getCallerLine(true) == getCallerLine(true)) {
            defaultDebugFlag = 3;
        }
    }

    /**
     * initContext runs after super, so the view already has its context and resources.
     */
    public PDFViewCtrl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initContext(context);
    }

    /**
     * A null collection throws NullPointerException before anything reaches the document.
     */
    public void applyViewChange(ViewChangeCollection collection) throws PDFNetException {
        RefreshAndUpdate(this.mDocHandle, collection.impl);
    }
}
