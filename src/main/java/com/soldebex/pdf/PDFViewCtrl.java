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
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;
import android.view.View;
import java.util.Iterator;
import android.graphics.Region;
import android.view.KeyEvent;
import java.util.Vector;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import com.soldebex.sdf.Obj;
import com.soldebex.sdf.ObjSet;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.VideoView;
import com.soldebex.sdf.SecurityHandler;
import java.io.File;
import java.io.FileNotFoundException;
import android.content.res.Configuration;
import com.soldebex.filters.Filter;
import java.text.Bidi;
import android.annotation.TargetApi;
import com.soldebex.common.Matrix2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.os.Debug;
import com.soldebex.sdf.DictIterator;
import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import android.view.PointerIcon;
import java.util.LinkedList;
import java.util.Queue;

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

    public static enum ConversionStatus {
        FINISHED(0),
        PROGRESS(1),
        FAILED(2);

        private final int mValue;

        private ConversionStatus(int value) {
            this.mValue = value;
        }
    }

    public static interface ConversionStatusListener {
        void onConversionStatus(ConversionStatus status, int progress);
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
    static boolean debugLogging2;
    private static final String className = "com.soldebex.pdf.PDFViewCtrl";
    /**
     * Evaluated once at class load, while both logging flags still hold their default false;
     * setting either flag later does not change this value.
     */
    static boolean canvasCacheEnabled = (debugLogging || debugLogging2);
    // Stack depth offset used to find the caller's frame
    private static int defaultDebugFlag = 2;
    public static int defaultBackgroundColor = -1709592;
    public static int defaultPageSpacing = -14606047;
    public static int defaultForegroundColor;
    public static int deviceWidth;
    public static int deviceHeight;
    public static int primaryStaticValue;
    public static int secondaryStaticValue;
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
    private PageSwipeTracker scrollState;
    private Object findTextResult;
    private int lastDocPages;
    private int pageCount;
    private boolean mRightToLeft;
    private GestureKind gestureMode;
    private PageZoomMode cachedZoomType;
    private ArrayList<UpdateListener> pageListeners;
    private DocumentLoader canvasOverlay;
    private SparseArray<double[]> pageRects2;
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
    private boolean continuousMode = false;
    private int docVersion = 0;
    private android.graphics.Rect viewRect = new android.graphics.Rect();
    private android.graphics.Rect tileRect = new android.graphics.Rect();
    private android.graphics.Rect pageBoundsRect = new android.graphics.Rect();
    private android.graphics.Rect visiblePageRect = new android.graphics.Rect();
    private android.graphics.Rect visibleRegionInPage = new android.graphics.Rect();
    private android.graphics.Rect visibleRect = new android.graphics.Rect();
    private android.graphics.Rect clipRect2 = new android.graphics.Rect();
    private RectF pageRectF = new RectF();
    private RectF viewRectF = new RectF();
    private RectF scrollRectF = new RectF();
    /**
     * These four start at about plus or minus 2^127, far outside any real zoom or coordinate.
     */
    float lastX0 = 1.7014117E38F;
    float lastX1 = -1.7014117E38F;
    float lastY0 = 1.7014117E38F;
    float lastY1 = -1.7014117E38F;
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
            return PDFViewCtrl.this.onScroll2(e1, e2, distanceX, distanceY);
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e2.getButtonState() == 2) {
                return false;
            }
            PDFViewCtrl.this.isScrolling = false;
            PDFViewCtrl.this.isFlinging = true;
            return PDFViewCtrl.this.onFling2(e1, e2, velocityX, velocityY);
        }

        public boolean onDoubleTap(MotionEvent e) {
            if (e.getButtonState() == 2) {
                return false;
            }
            if (PDFViewCtrl.this.scrollState.animating) {
                return true;
            }
            PDFViewCtrl.this.isDoubleTapPending = true;
            return PDFViewCtrl.this.handleDoubleTap(e);
        }

        public boolean onDoubleTapEvent(MotionEvent e) {
            if (e.getButtonState() == 2) {
                return false;
            }
            if (PDFViewCtrl.this.scrollState.animating) {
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
            if (PDFViewCtrl.this.scrollState.animating) {
                return true;
            }
            return PDFViewCtrl.this.forwardDoubleTap(e);
        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (e.getButtonState() == 2) {
                return false;
            }
            if (PDFViewCtrl.this.scrollState.animating) {
                return true;
            }
            // The first tap confirmed after a zoom only clears isZooming and is not handled.
            if (!PDFViewCtrl.this.isZooming) {
                return PDFViewCtrl.this.onDown2(e);
            }
            PDFViewCtrl.this.isZooming = false;
            return false;
        }
    }, null, true);
    private ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(),
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        public boolean onScale(ScaleGestureDetector detector) {
            PDFViewCtrl.this.isLongPressing = false;
            return PDFViewCtrl.this.onScale2(detector);
        }

        // The flags are set before the handler runs, so handleScaleBegin already sees a pinch in
        // progress.
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            PDFViewCtrl.this.isPinching = true;
            PDFViewCtrl.this.longPressTriggered = true;
            PDFViewCtrl.this.pinchZoomHandled = false;
            return PDFViewCtrl.this.onScaleBegin2(detector);
        }

        // onScale clears isLongPressing on every step; it is set again once the pinch ends, before
        // handleScaleEnd runs.
        public void onScaleEnd(ScaleGestureDetector detector) {
            PDFViewCtrl.this.isLongPressing = true;
            PDFViewCtrl.this.onScaleEnd2(detector);
        }
    });
    private final AutoScrollHandler renderHandler = new AutoScrollHandler(this);
    private final RefreshHandler dispatchHandler = new RefreshHandler(this);
    private final UpdateHandler handler = new UpdateHandler(this);
    private final ReadyNotificationHandler fastHandler = new ReadyNotificationHandler(this);
    private final PageChangeHandler invalidateHandler = new PageChangeHandler(this);
    private final PageStateHandler layoutHandler = new PageStateHandler(this);
    private final DelayedUpdateHandler drawHandler = new DelayedUpdateHandler(this);
    private final LayoutHandler renderHandler2 = new LayoutHandler(this);
    private final ReadyHandler readyHandler = new ReadyHandler(this);
    private final DeferredCallbackHandler animationHandler = new DeferredCallbackHandler(this);
    private final ConversionEventHandler pageHandler = new ConversionEventHandler(this);
    private final StringHandler errorHandler = new StringHandler(this);
    private final ListenerHandler focusHandler = new ListenerHandler(this);
    private final ActionHandler actionHandler = new ActionHandler(this);
    private final FindTextHandler2 findTextHandler = new FindTextHandler2(this);
    private final FindTextHandler findTextHandler2 = new FindTextHandler(this);

    private void initContext(Context ctx) {
        this.notifyReady = false;
        this.canScroll = true;
        this.mRedrawNeeded = false;
        this.mDrawingInProgress = false;
        this.docChanged = false;
        this.layoutDirty = false;
        this.pageRects2 = new SparseArray<>();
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
        this.scrollState = new PageSwipeTracker(this.builtInPageSlidingDuration, this.builtInPageSlidingThreshSpeed);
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
            this.javaScriptCallbackPtr = SetJavaScriptEventCallback(this.mDocHandle, null, new ReflowHandler(ctx));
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

	private long getAvailableHeapSize() {
		long available = getAllowedMaxHeapSize() - getAllocatedHeapSize();
		// treat less than 10 MB as nothing left
		if (available < 10485760L) {
			available = 0L;
		}
		if (debugLogging2) {
			logMessage(1, "getAvailableHeapSize: " + available, getCallerLine(true));
		}
		return available;
	}

	private long getAllowedMaxHeapSize() {
		long maxMemory = Runtime.getRuntime().maxMemory();
		if (debugLogging2) {
			logMessage(1, "getAllowedMaxHeapSize: " + maxMemory, getCallerLine(true));
		}
		return maxMemory;
	}

	private long getAllocatedHeapSize() {
		// The in-use heap is total reserved memory minus its free part, not the maximum heap size.
		long allocated = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		if (debugLogging2) {
			logMessage(1, "getAllocatedHeapSize: " + allocated, getCallerLine(true));
		}
		return allocated;
	}

	public PDFViewCtrl(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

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
				bitmapLock.lock();
				try {
					for (int pageNum : cachedPageList) {
						android.graphics.Rect pageBounds = pageRects.get(pageNum, null);
						if (pageBounds != null) {
							RectPool.getInstance().release(pageBounds);
							pageRects.remove(pageNum);
						}
					}
				} finally {
					bitmapLock.unlock();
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
				ensureTileCache();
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
				if (debugLogging2) {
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
		if (debugLogging) {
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

    private android.graphics.Rect tileRectCopy = new android.graphics.Rect();
    private android.graphics.Rect tileLocalRect = new android.graphics.Rect();
    private android.graphics.Rect tileDrawRect = new android.graphics.Rect();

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
    private int firstVisiblePage2;
    private boolean continuousMode2 = true;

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
                this.currentCanvasOffset = getCanvasOffsetForPage(getCurCanvasId());
            }
            // The scroller works in canvas-local x; computeScroll adds canvasOffset back, so
            // subtracting it here keeps both sides in the same coordinate space.
            int startX = scrollX >= this.currentCanvasOffset && hasPageMargin() ? scrollX - this.currentCanvasOffset : scrollX;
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

    protected boolean forwardDoubleTap(MotionEvent e) {
        ViewListener listener = this.listener;
        return listener != null && listener.onDoubleTap2(e);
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
            return layoutOffsetX;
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
                    this.currentCanvasOffset = getCanvasOffsetForPage(getCurCanvasId());
                }
                currentCanvasOffset = this.currentCanvasOffset;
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
            int h = Math.max(0, getRectScrollOffset(getCanvasPageRects(scrollState.targetPage)) - viewHeight);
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
                    int y = scrollState.animStartCanvas < curCanvasId ? 0 : h;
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
            this.currentCanvasOffset = getCanvasOffsetForPage(getCurCanvasId());
        }
        int currentCanvasOffset = this.currentCanvasOffset;
        computePageRects(currentCanvasOffset, 0);
        float fx = x;
        float fy = y;
        beginGesture(fx, fy);
        beginZoomGesture(fx, fy);
        boolean ret = setZoomAtAnimated(x, y, zoom, animate);
        if (ret) {
            scrollToAnchor();
            updateVisibleRects(this.currentCanvasOffset, 0);
            computeDrawRects();

            // Outside continuous modes the rects are shifted by canvasOffset into scrolled view
            // coordinates.
            if (!isContinuousMode(pagePresentationMode)) {
                mClipBounds.left += (float) this.currentCanvasOffset;
                mClipBounds.right += (float) this.currentCanvasOffset;
                for (int i = 0; i < mPageRectsScrolled.size(); i++) {
                    RectF rf = mPageRectsScrolled.valueAt(i);
                    rf.left += (float) this.currentCanvasOffset;
                    rf.right += (float) this.currentCanvasOffset;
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
        mZoomLimitMode = mode;
        // Resetting the reference view mode makes the limits be worked out again from the new
        // bases.
        mRefViewMode = PageZoomMode.NOT_DEFINED;

        // Order matters: negatives go to 0, then max is raised to min, then relative limits are
        // forced to bracket 1. For example, RELATIVE with min 3 and max 2 gives 1 and 3.
        if (minZoom < 0.0) {
            minZoom = 0.0;
        }
        if (minZoom > maxZoom) {
            maxZoom = minZoom;
        }

        if (mZoomLimitMode == ZoomLimitMode.RELATIVE) {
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
        changeCollection.setActive(true);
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

    public boolean getDirectionalLockEnabled() {
        return directionalLockEnabled;
    }

    public void setDirectionalLockEnabled(boolean directionalLockEnabled) {
        this.directionalLockEnabled = directionalLockEnabled;
    }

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
                    Bitmap reusableBitmap = resMgr.getBitmap(viewWidth, viewHeight);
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
        return scrollToAdjacentPage(getCurrentPage(), false);
    }

    public boolean goToNextPage() {
        return scrollToAdjacentPage(getCurrentPage(), true);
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
        BitmapFilter previousFilter = pdfFilter;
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
        if (previousFilter != null && previousFilter != pdfFilter) {
            previousFilter.close();
        }
        addCanvasListener(defaultZoomMode);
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

    public void setToolManager(ViewListener listener) {
        this.listener = listener;
    }

    public ViewListener getToolManager() {
        return listener;
    }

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

    // Forwards the last touch event when triggered
    private static class DelayedUpdateHandler extends Handler {
        private final WeakReference<PDFViewCtrl> ctrlRef;

        DelayedUpdateHandler(PDFViewCtrl ctrl)
        {
            ctrlRef = new WeakReference<PDFViewCtrl>(ctrl);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            PDFViewCtrl ctrl = ctrlRef.get();
            if (ctrl == null) return;
            // The last stored touch event is replayed as a touch-down. isZooming is set only on
            // API level 18 and up.
            ctrl.forwardTouchDown(ctrl.lastMotionEvent);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                ctrl.isZooming = true;
            }
        }
    }
    
    public interface ReadyListener
    {
        void onReady();
    }
    
    /** An interface for getting a completed Action.*/
    public interface ActionListener
    {
        void onAction(Action action);
    }

     /**
     * Represents a text selection on a page.
     */
     public class Selection
    {
         private long mHandle;
         private Object mOwner;
         private Selection(long hndl, Object owner)
         {
        	 mHandle = hndl;
        	 mOwner = owner;
         }
		 
		 /**
		  * Gets an array of doubles describing the bounding quads
		  * of this selection.
		  * @return The bounding quads of this selection.
		  */
		 public double[] getQuads()
		 {
			 return SelectionGetQuads(mHandle);
		 }

		 /**
		  * Gets the selected text
		  */
		 public String getText()
		 {
			 return SelectionGetAsUnicode(mHandle);
		 }
    }

    public enum BoundsType
    {
        STRUCTURAL(0),
        RECTANGULAR(1);

        private final int mValue;

        BoundsType(int value)
        {
            mValue = value;
        }

        public int getValue()
        {
            return mValue;
        }
    }

    public enum FindTextResult
    {
        NOT_FOUND(0),
        FOUND(1),
        CANCELED(-1),
        INVALID_INPUT(2);

        private final int mValue;

        FindTextResult(int value)
        {
            mValue = value;
        }
    }
	public void addFindTextListener(PageChangeListener l)
	{
		if (findTextListeners == null)
		{
			findTextListeners = new CopyOnWriteArrayList<PageChangeListener>();
		}
		// Unlike addChangeListener, this allows the same listener to be added more than once.
		findTextListeners.add(l);
	}
	
	public void removeFindTextListener(PageChangeListener l)
	{
		if (findTextListeners != null)
			findTextListeners.remove(l);
	}
    public void setRenderingListener(ScrollListener listener)
    {
    	mStateListener = listener;
    }
    public void addChangeListener(ReadyListener listener)
    {
    	if (changeListeners == null)
    		changeListeners = new CopyOnWriteArrayList<ReadyListener>();

    	// Duplicates are ignored. The copy-on-write list lets listeners be removed while it is
    	// being iterated.
    	if (changeListeners.contains(listener) == false)
    		changeListeners.add(listener);    	
    }
    
    public void removeChangeListener(ReadyListener listener)
    {
    	if (changeListeners != null)
    		changeListeners.remove(listener);
    }
    /** Set a listener to be notified when error occurs*/
    public void setErrorReportListener(MessageListener listener)
    {
        errorReportListener = listener;
    }
    /** Add a listener to be notified of rendering*/
    public void addAnnotationListener(RenderListener listener)
    {
    	if (annotationListeners == null)
    		annotationListeners = new ArrayList<RenderListener>();

    	if (annotationListeners.contains(listener) == false)
    		annotationListeners.add(listener);    	
    }
    
    /** Remove a listener*/
    public void removeAnnotationListener(RenderListener listener)
    {
    	if (annotationListeners != null)
    		annotationListeners.remove(listener);
    }
    /** Set a listener to be notified when actions are completed*/
    public void setActionCompletedListener(ActionListener listener)
    {
        actionCompletedListener = listener;
    }
    
    public void setTextSearchListener(DocumentListener listener)
    {
    	findTextListener = listener;
    }
    public void setUniversalDocumentProgressIndicatorListener(ToolListener handler)
    { 
    	
    	this.toolHandler = handler;
    }
    
    public void clearToolManagerListener() {
    	if (this.listener != null) {
    		this.listener.onResume();
    	}
    }
    
    /**
	 * Converts a Point in screen coordinate space to a Point in canvas coordinate space.
     * @param x The x-coordinate of the screen Point.
     * @param y The y-coordinate of the screen Point.
     * @return A canvas Point.
     */
    public double[] convScreenPtToCanvasPt(double x, double y){return  ConvScreenPtToCanvasPt(	 mDocHandle, x, y);} 

    /**
     * Converts a Point in screen coordinate space to a Point on a specific page's PDF coordinate space.
     * @param x The x-coordinate of the screen Point.
     * @param y The y-coordinate of the screen Point.
     * @param pageNum The page number on which PDF coordinate space the conversion should be calculated on.
     * @return A page Point.
     */
    public double[] convScreenPtToPagePt(double x, double y, int pageNum) {return ConvScreenPtToPagePt(mDocHandle, x,y, pageNum);}
    
    /**
     * Converts a Point in canvas coordinate space to a Point on the screen.
     * @param x The x-coordinate of the canvas Point.
     * @param y The y-coordinate of the canvas Point.
     * @return A screen Point.
     */
    public double[] convCanvasPtToScreenPt(double x, double y) {return ConvCanvasPtToScreenPt(mDocHandle, x, y);}
    
    /**
     * Converts a Point on a PDF page coordinate space to a Point in the canvas coordinate space.
     * @param x The x-coordinate of the page Point.
     * @param y The y-coordinate of the page Point.
     * @param pageNum The page number on which PDF coordinate space the conversion should be calculated on.
     * @return A canvas Point.
     */
    public double[] convPagePtToCanvasPt(double x, double y, int pageNum) {return ConvPagePtToCanvasPt(mDocHandle, x, y, pageNum);}

    /**
     * Converts a Point on a PDF page coordinate space to a Point on the screen.
     * @param x The x-coordinate of the page Point.
     * @param y The y-coordinate of the page Point.
     * @param pageNum The page number on which PDF coordinate space the conversion should be calculated on.
     * @return A screen Point.
     */
    public double[] convPagePtToScreenPt(double x, double y, int pageNum) {return ConvPagePtToScreenPt(mDocHandle, x, y, pageNum);}

	/**
	 * Converts a Point on a PDF page coordinate space to a Point in the scroll coordinate space.
	 *
	 * @param x The x-coordinate of the page Point.
	 * @param y The y-coordinate of the page Point.
	 * @param pageNum The page number where the Point is located.
	 * @return The Point in scroll coordinate space.
	 */
	public double[] convPagePtToScrollPt(double x, double y, int pageNum)
	{
		int canvasId = toCanvasPageNumber(pageNum);

		double[] convResult = convPagePtToScreenPt(x, y, pageNum);

		// These branches must stay identical to those in convScrollPtToPagePt, which subtracts
		// exactly what is added here. For example, a screen x of 100 with a scroll x of 40 gives
		// 140 here and 100 again there. Outside continuous mode, x is offset by the canvas offset
		// of the page's canvas instead of getScrollX while animating or when viewWidth equals
		// tilingRegionWidth.
		if (!isContinuousMode(pagePresentationMode)) {
			if (viewWidth != tilingRegionWidth && !scrollState.animating) {
				convResult[0] += getScrollX();
				convResult[1] += getScrollY();
			}
			else {
				convResult[0] += getCanvasOffsetForPage(canvasId);
				convResult[1] += getScrollY();
			}
		}
		else {
			convResult[0] += getScrollX();
			convResult[1] += getScrollY();
		}

		return convResult;
	}

	/**
	 * Converts a Point in the scroll coordinate space to the PDF page coordinate space.
	 * See {@link #convPagePtToScrollPt(double, double, int)}.
	 *
	 * @param x The x-coordinate of the Point in the scroll space.
	 * @param y The y-coordinate of the Point in the scroll space.
	 * @param pageNum The page number on which the resulting Point will be located.
	 * @return The Point in the page coordinate space.
	 */
	public double[] convScrollPtToPagePt(double x, double y, int pageNum)
	{
		int canvasId = toCanvasPageNumber(pageNum);
		double convWinPt[] = new double[2];

		// This mirrors the branch in convPagePtToScrollPt; keep the two in step.
		if (!isContinuousMode(pagePresentationMode))
		{
			if (viewWidth != tilingRegionWidth && !scrollState.animating)
			{
				convWinPt[0] = x - getScrollX();
				convWinPt[1] = y - getScrollY();
			}
			else
			{
				convWinPt[0] = x - getCanvasOffsetForPage(canvasId);
				convWinPt[1] = y - getScrollY();
			}
		}
		else
		{
			convWinPt[0] = x - getScrollX();
			convWinPt[1] = y - getScrollY();
		}

		return convScreenPtToPagePt(convWinPt[0], convWinPt[1], pageNum);
	}

	public boolean isFacingCover()
	{
		return scrollState.animating && (scrollState.isWrapped || scrollState.wrapped);
	}
    
    public int getPageNumberFromScreenPt(double x, double y){return GetPageNumberFromScreenPt(mDocHandle, x, y);}
    
    /**
     * Loads the words on a PDF page so that they can be selected.
     *
     * @param pageNum The page number on which the words should be loaded.
     */
    public void preparePageWords(int pageNum){
    	try{
    		PrepareWords(mDocHandle, pageNum);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    /**
     * Checks whether the words on a page have been loaded, so that they can be selected.
     *
     * @param pageNum The page number to be checked.
     * @return True, if the words for the specified page have been loaded, otherwise 
     * 		   false.
     */
    public boolean arePageWordsPrepared(int pageNum){
    	boolean wordsPrepared = false;
    	// Failures are printed and reported as false.
    	try{
    		wordsPrepared = WereWordsPrepared(mDocHandle, pageNum);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		return wordsPrepared;
    }

    /**
     * Checks whether there is any text under a given rectangle.
     * 
     * @param x1 The coordinate for the left.
     * @param y1 The coordinate for the top.
     * @param x2 The coordinate for the right.
     * @param y2 The coordinate for the bottom.
	 * @return True, if there is any text in the rectangle, 
	 * 		   otherwise false.
     */
    public boolean isThereTextInRect(double x1, double y1, double x2, double y2){
    	boolean textInRect = false;
    	try{
    		textInRect = IsThereTextInRect(mDocHandle, x1, y1, x2, y2);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		return textInRect;
    }

	public void prepareAnnotsForMouse(int pageNum){
        // The default margins are 15 and 7 dp; they are converted to pixels before the native
        // call.
        prepareAnnotsForMouse(pageNum, 15, 7);
    }
    
    public void prepareAnnotsForMouse(int pageNum, double lineMarginDp, double marginDp){
    	try{
    		double lineMargin = dpToPx((float) lineMarginDp);
    		double margin = dpToPx((float) marginDp);
    		PrepareAnnotsForMouse(mDocHandle, pageNum, lineMargin, margin);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    public boolean areAnnotsForMousePrepared(int pageNum){
    	boolean annotsPrepared = false;
    	try{
    		annotsPrepared = WereAnnotsForMousePrepared(mDocHandle, pageNum);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		return annotsPrepared;
    }
    /**
     * Determines which type of annotation is under the given point.
     * @param x The x coordinate of the point.
     * @param y The y coordinate of the point.
     * @return The annotation type, or 28 if the lookup fails.
     */
    public int getAnnotTypeUnder(double x, double y){
    	int result = 28;
    	try{
    		result = GetAnnotTypeUnder(mDocHandle, x, y);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		return result;
    }
    
    
    /**
     * Sets the mode for the selection bounds.
     * @param mode The mode to use.
     * 
     * @see BoundsType
     */
    public void setTextSelectionMode(BoundsType mode){
    	// This passes the BoundsType value, 0 for STRUCTURAL or 1 for RECTANGULAR.
    	int nativeTracker = mode.getValue();
		SetTextSelectionMode(mDocHandle, nativeTracker);
    }

    /**
     * Selects text on the page between the two points.
     *
     * @param x1 The x-coordinate for the first point.
     * @param y1 The y-coordinate for the first point.
     * @param x2 The x-coordinate for the second point.
     * @param y2 The y-coordinate for the second point.
     *
     * @return True if text has been selected, otherwise false.
	 */
	public boolean select(double x1, double y1, double x2, double y2){
		return Select(mDocHandle, x1, y1, x2, y2);
	}
	
	public boolean selectByRect(double x1, double y1, double x2, double y2){
        return SelectByRect(mDocHandle, x1, y1 , x2, y2);
    }

	public boolean selectByStructWithSmartSnapping(double x1, double y1, double x2, double y2){
		return SelectByStructWithSmartSnapping(mDocHandle, x1, y1, x2, y2);
	}
    /**
     * Sets the selection based on the highlights that were provided.
     * 
     * @param highlights The text to be selected.
     * 
     * @return True if the selection was made, otherwise false.
     * 
     * @see Highlights
     */
    public boolean selectByHighlights(Highlights highlights){
        return SelectByHighlights(mDocHandle, highlights.handle);
    }
    
    /**
     * Selects the given highlights and scrolls them into view.
     *
     * @param highlights The highlights of the section of text to be selected.
     * @return <code>true</code>, if the text was selected.
     * <code>false</code>, otherwise.
     */
    public boolean selectByHighlightsAndScroll(Highlights highlights)
    {
        boolean result = this.selectByHighlights(highlights);
        if(result)
        {
            //invalidate the scroll position if we are not in continuous mode
            if( !isContinuousMode(pagePresentationMode) ){
        			updateScrollPositions();
            }

            // This applies the internal scroll position, recomputed above when not in continuous
            // mode.
            scrollTo(getHScrollPosInternal(), getVScrollPosInternal());
            invalidate();
        }

        return result;
    }
    
    /**
     * Sets the selection based on the Selection provided earlier using <code>getSelection</code>.
     * 
     * @param selection The text to be selected.
     * 
     * @return True if the selection was made, otherwise false.
     * 
     * @see Selection
     */
    public boolean selectBySelection(Selection selection){
    	return SelectBySelection(mDocHandle, selection.mHandle);
    }
    
    /**
     * Checks whether the document has a selection.
     * @return True if there is a selection, otherwise false.
     */
	public boolean hasSelection(){
		return HasSelection(mDocHandle);
	}
	
	/**
	 * Clears any selection in the document.
	 */
	public void clearSelection(){
		ClearSelection(mDocHandle);
	}
    
    /**
     * Gets the selection on a page.
     * To extract the text of the selection and its quads, use {@link Selection#getQuads()} and {@link Selection#getText()}.
     *
     * @param pageNum The page number to check for the selection.
     *
     * @return The selection on the page.
     */
	public Selection getSelection(int pageNum){
		return new Selection(GetSelection(mDocHandle, pageNum), this);
	}

	public int getSelectionBeginPage(){return GetSelectionBeginPage(mDocHandle);}
	public int getSelectionEndPage(){return GetSelectionEndPage(mDocHandle);}

	public boolean hasSelectionOnPage(int pageNumber){
		return HasSelectionOnPage(mDocHandle, pageNumber);
	}

	public void findTextAsync(final String pattern, boolean start, boolean wholeWord, boolean caseSensitive, boolean matchExp, final int page_count){
        String bidi_pattern = reorderBidiText(pattern);
        // Any earlier search is cancelled first, so its poller thread is interrupted and its
        // queued poll messages are dropped before a new search starts.
        cancelFindText();

        // Without a document the listener gets INVALID_INPUT synchronously, and neither
        // onFindTextStart nor the poller thread runs.
        if(doc == null){
        	if(findTextListener != null){
        		findTextListener.onFindTextResult(FindTextResult.INVALID_INPUT);
        	}
        	return;
        }

        
        synchronized(this) {
        	findTextPending++;
        }

        if(findTextListener != null){	
        	findTextListener.onFindTextStart();
        }
        // The poller posts message 0 to findTextHandler2 every 50 ms while findTextPending is
        // above zero. An interrupt from cancelFindText ends the loop quietly.
        findTextThread = new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					while(findTextPending > 0){
						Thread.sleep(50);
						findTextHandler2.sendEmptyMessage(0);
					}
				} catch (InterruptedException e) {

				}
			}
        });
        
        findTextThread.start();
        
        try {
        	// The native search receives the bidi-reordered pattern, not the raw argument.
        	FindTextAsync(mDocHandle, bidi_pattern, start, wholeWord, caseSensitive, matchExp, page_count);
		} catch (Exception e) {
			synchronized (this) {
				findTextWasCancelled = matchExp;
			}
			Message m = findTextHandler.obtainMessage(0);
			Vector v = new Vector();
			v.add(false);
			v.add(null);
			m.obj = v;
			m.sendToTarget();
		}
    }
	
	/**
	 * Cancels a current text search operation.
	 */
	public void cancelFindText(){
		synchronized(this){
		  // This does nothing when no search is pending.
		  if (findTextPending > 0)
		  {
			if (findTextThread != null)
				findTextThread.interrupt();
			findTextHandler2.removeMessages(0);
		
		    CancelFindText(mDocHandle);
		    findTextCancelled = true;
		  }
		}
	}

	public void cancelRendering(){
		// Queued messages on renderHandler are dropped even without a native handle. The native
		// cancel runs only with a handle, and its failures are ignored.
		renderHandler.removeMessages(0);
		if(mDocHandle != 0)
        try {
			CancelRendering(mDocHandle);
        } catch (Exception ignored) {}
	}
	
	public void cancelRenderingAsync(){
		renderHandler.removeMessages(0);
		if(mDocHandle != 0)
        try {
            CancelRenderingAsync(mDocHandle);
        } catch (Exception ignored) {}
	}
    public void requestRender()
    {
    	// Nothing is rendered without a native handle or while pageSnapEnabled is true, which
    	// onPauseViewer sets. On failure, memory is purged and the request is retried once. A
    	// second failure is only logged, and only when it carries a message.
    	if (mDocHandle != 0 && !pageSnapEnabled)
    	try
    	{
	    	RequestRender(mDocHandle);
    	}
    	catch (Exception e)
    	{
    		Log.e("PDFNet", "RR1 " + e.getMessage());
    		purgeMemory();
    		try
    		{
    	    	RequestRender(mDocHandle);
    		}
    		catch (Exception e2)
    		{
    			if (e2.getMessage() != null)
    				Log.e("PDFNet","RR2 " + e2.getMessage());
    		}
    	}
    }
	
    public boolean isFinishedRendering()
    {
    	// A failure counts as still rendering.
    	try {
			return IsFinishedRendering(mDocHandle, false);
		} catch (Exception e) {
			return false;
		}
    }
	
	@Override
	public boolean isHardwareAccelerated() {
		return super.isHardwareAccelerated();
	}
	public void updatePageLayout() throws PDFNetException
	{
		UpdatePageLayout(mDocHandle);
		resetTilingState();
		docDirty = true;
		requestLayout();
		// pageLock is held while cached entries are cleared and refilled. It is released in the
		// finally block even if re-reading fails.
		pageLock.lock();
		try
		{
			// clear the cached page boxes
			int idx[] = pageCache.keys();
			for(int i: idx){
				pageCache.get(i).thumbRect = null;
			}
			
			// lock doc
			int perm = getPageBox();				
			// A page box of 1 leaves every cached box null. For any other value the boxes are
			// re-read from the document under a read lock.
			if(perm != 1)
			{
				boolean docLocked = false;
				try{	
					lockDocumentRead();
					docLocked = true;
		
					PDFDoc doc = getDoc();
					for (int pageIndex : idx)
					{
						// Cache keys may refer to pages outside 1 to the page count; those entries
						// keep a null box.
						if (pageIndex < 1 || pageIndex > getPageCount())
							continue;
						
						PageCache.Entry entry = pageCache.get(pageIndex);
		
						Page page = doc.getPage(pageIndex);
		
						if (page != null)
						{
							entry.thumbRect = page.getBox(perm);
						}
					}
				} catch(PDFNetException ex)
				{
					ex.printStackTrace();
				} finally {
					// The read lock is released only if lockDocumentRead succeeded.
					if(docLocked) 	unlockDocumentRead();
				}
			}
		} catch(Exception ex)
		{
			ex.printStackTrace();
		} finally {
			pageLock.unlock();
		}
		if(doc != null){
			if (mZoomLimitMode == ZoomLimitMode.RELATIVE)
			{
				// Whether rendering was in progress is sampled before cancelRendering, so
				// rendering is restarted below only if it had been running.
				boolean rendering = !isFinishedRendering();
				double zoom = getZoom();
				cancelRendering();
				zoomLimitRefZoom = getZoomLimitRefZoom();
				mMaxRefZoom = clampToMinZoom(zoomLimitRefZoom);
				preferredRefZoom = getPreferredRefZoom();
				mMaxZoomCached = clampToMinZoom(preferredRefZoom);
				if (continuousMode) {
					setPageViewMode(cachedZoomType);
				}
				
				// Zoom limits are base factors times a reference zoom. Continuous mode uses the
				// preferred reference; otherwise the zoom-limit reference is used. For example,
				// mMinZoomBase 0.5 with a reference of 2.0 gives a minimum of 1.0, so a zoom of
				// 0.8 is raised to 1.0.
				double min, max;
				if (continuousMode)
				{
					min = (mMinZoomBase * preferredRefZoom);
					max = mMaxZoomBase * mMaxZoomCached;
				}
				else
				{
					min = (mMinZoomBase * zoomLimitRefZoom);
					max = mMaxZoomBase * mMaxRefZoom;
				}
		
				if (zoom < min)
				{
					setZoom(min);
				}
		
				if (zoom > max)
				{
					setZoom(max);
				}
				if(rendering) {
					requestRender();
				}
			}
		}
	}

	public void update() throws PDFNetException
	{
		// This is the same as update(false).
		update(false);
	}

	public void update(boolean b) throws PDFNetException {
		Update(this.mDocHandle, b);
	}

	public void update(Rect r) throws PDFNetException {
		Update(this.mDocHandle, r.handle);
	}
	
	public void update(Annot annot, int hash) throws PDFNetException {
		Update( this.mDocHandle, annot.handle, hash);
	}
	public void onResumeViewer()
	{
    	// pageSnapEnabled is cleared before requestRender below, because requestRender does
    	// nothing while it is true.
    	pageSnapEnabled = false;
        if (needsLayout)
        {
            requestLayout();
        }
        if (mDocHandle != 0 && doc != null)
        {
        	requestRender();
        }
        
	}

	public void onPauseViewer() {
		closeDocInternal();
		// This flag is set after closeDocInternal, so requestRender stays skipped until
		// onResumeViewer clears it again.
		pageSnapEnabled = true;
	}
	
	private void closeDocInternal()
	{
		try{
			if (docOpen)
			{
	        	// Listeners are told FAILED with "cancelled" before the document is closed.
	        	// docOpen is then cleared, so a repeated call skips this block.
	        	if (annotListeners != null) {
	        		for (AnnotationListener listener : annotListeners) {
	        			listener.onAnnotationEvent(ConversionEventType.FAILED, 0, 0, 0, "cancelled");			
	        		}
	        	}
	        	
				CloseDoc(mDocHandle);
				docOpen = false;
			}
			// The cleanup below runs even when no document was open. Any exception ends the method
			// silently.
			cancelAllThumbRequests();
			cancelRendering();
			cancelFindText();
			clearToolManagerListener();
			removeAllCallbacks();
        	
		} catch (Exception e)
		{
		}
	}
	
	public void closeDoc()
	{
		// There is nothing to close without a native handle. A second call also returns here once
		// Destroy has set the handle to 0.
		if (mDocHandle == 0) return;

		ResourceManager resMgr = ResourceManager.getInstance();
		
		// The resource manager is disabled while it and the RectPool are cleared, then re-enabled.
		resMgr.setEnabled(false);
		resMgr.clear();
		RectPool.getInstance().clear();
		resMgr.setEnabled(true);
		
		if (listener != null) listener.onFinish();
		
    	// docLock is held for the whole teardown. Each step's exceptions are swallowed or logged,
    	// so the lock is always released.
    	docLock.lock();
    	try
    	{
    		try
    		{
        		if (dialog != null && dialog.isShowing())
        			dialog.dismiss();
    		} catch (Exception e) {}
    		try
    		{
        		// onPauseViewer also sets pageSnapEnabled, so requestRender is skipped from here
        		// on.
        		onPauseViewer();
        		// The tile and page caches are cleared under pageLock, the same lock
        		// updatePageLayout holds while touching pageCache.
        		pageLock.lock();
        		try {
	        		tileCache.clear();
	        		pageCache.clear();
        		} finally {
        			pageLock.unlock();
        		}
        		CloseDoc(mDocHandle);
        		doc = null;
        		onPauseViewer();
        		if (mDocHandle != 0)
        		{
        			try {
        				Destroy(mDocHandle);
        				// mDocHandle is reset only if Destroy succeeded.
        				mDocHandle = 0;
        			} catch (Exception e) {}
        		}
        		removeAllCallbacks();
        		if (mThumbCacheHandle != 0)
        		{
        			try {
        				// The thumb cache handle is reset to 0 only after its data was destroyed.
        				DestroyRenderData(mThumbCacheHandle, 0, 0, 0, 0, 0, javaScriptCallbackPtr);
        				mThumbCacheHandle = 0;
        			} catch (Exception e) {}
        		}
        		if (pdfFilter != null)
        		{
        			pdfFilter.destroy();
        			pdfFilter = null;
        		}
    		} catch (Exception e)
    		{
    			if (e.getMessage() != null)
    			{
    				Log.e("PDFNet", e.getMessage());
    			}
    		}
    		
    	}
    	finally
    	{
    		docLock.unlock();
    	}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		if (listener != null) listener.onConfigChanged(newConfig);
	}

	public void purgeMemory()
	{
		// destroying stays true for the whole purge. It is reset, together with re-enabling the
		// resource manager, in the finally block.
		destroying = true;
		ResourceManager resMgr = ResourceManager.getInstance();
		resMgr.setEnabled(false);
		resMgr.clear();
		RectPool.getInstance().clear();
		try
		{
			cancelRendering();
			PurgeMemory(mDocHandle);
			bitmapLock.lock();
			// The back bitmap is dropped under bitmapLock.
			backBitmap = null;
			bitmapLock.unlock();
		} finally {
			resMgr.setEnabled(true);
			destroying = false;
		}
	}
	
	@Override
	public void requestLayout()
	{
		super.requestLayout();
	}
	
	public long[] getAllCanvasPixelSizes(){
		return GetAllCanvasPixelSizes(mDocHandle);
	}
	
	public double getCanvasWidth(){
		return GetCanvasWidth(mDocHandle);
	}
	
	public double getCanvasHeight(){
		return GetCanvasHeight(mDocHandle);
	}
	
	public int getViewCanvasWidth(){
		return tilingRegionWidth;
	}
	
	public int getViewCanvasHeight(){
		return tilingRegionHeight;
	}
	
	public PagePresentationMode getPagePresentationMode()
	{
		return PagePresentationMode.fromValue(GetPagePresentationMode(mDocHandle));
	}
	
	public void setPagePresentationMode( PagePresentationMode _pagePresentationMode )
	{
		try
		{
			// Setting the current mode again does nothing.
			if (_pagePresentationMode != pagePresentationMode)
			{
				// If we're currently scrolling, force the scroller to stop first
				if (!scroller.isFinished())
				{
					// An unfinished fling is stopped, and the view is scrolled by the gap between
					// its actual offset and the internal scroll position, so both agree before the
					// mode changes.
					scroller.forceFinished(true);

					// Need to adjust hScrollPos + vScrollPos here
					if (canScroll && doc != null)
					{
						int xOffset = getScrollX();
						int yOffset = getScrollY();

						if (continuousMode)
						{
							currentCanvasOffset = getCanvasOffsetForPage(getCurCanvasId());
						}

						// The canvas offset is subtracted only when the view is at or past it and
						// a page margin is shown.
						if (xOffset >= currentCanvasOffset && hasPageMargin()) // Take into account the screen margin
						{
							xOffset -= currentCanvasOffset;
						}

						xOffset = xOffset - getHScrollPosInternal();
						yOffset = yOffset - getVScrollPosInternal();

						if (xOffset != 0 || yOffset != 0)
						{
							scrollBy(xOffset, yOffset);
						}
					}
				}

				pagePresentationMode = _pagePresentationMode;
				SetPagePresentationMode(mDocHandle, pagePresentationMode.getValue());


				// Re-compute page layout now.
				requestLayout();

				// The minZoom/maxZoom might change based on the view mode, so re-set the zoom.
				if (doc != null && mZoomLimitMode == ZoomLimitMode.RELATIVE)
				{
					double zoom = getZoom();
					zoomLimitRefZoom = getZoomLimitRefZoom();
					mMaxRefZoom = clampToMinZoom(zoomLimitRefZoom);
					preferredRefZoom = getPreferredRefZoom();
					mMaxZoomCached = clampToMinZoom(preferredRefZoom);
					double min, max;
					if (continuousMode) {
						min = (mMinZoomBase * preferredRefZoom);
						max = mMaxZoomBase * mMaxZoomCached;
					} else {
						min = (mMinZoomBase * zoomLimitRefZoom);
						max = mMaxZoomBase * mMaxRefZoom;
					}

					// If the current zoom is outside of the range, clamp it to the range.
					if (zoom < min) {
						setZoom(min);
						// This returns right after clamping, skipping the tiling reset and
						// scrollTo below.
						return;
					}
					if (zoom > max) {
						setZoom(max);
						return;
					}
				}

				// Otherwise, re-do the current layout.
				resetTilingState();
				scrollTo(getHScrollPosInternal(), getVScrollPosInternal());
			}
		} catch (Exception e) {}
	}

	public PageZoomMode getPageViewMode() {
		return PageZoomMode.fromValue(GetPageViewMode(mDocHandle));
	}
    private int mPageSpacingLeft = 3;

    /**
     * The zoom range is checked against the new mode. Reaching that check through force=true
     * reapplies the same mode, so the range is rechecked even when nothing changed.
     */
    private void applyPageViewMode(PageZoomMode mode, boolean force)
    {
        if (getPageViewMode() != mode || force) {

            // A running fling is stopped first. The view scroll is then moved to the control's own
            // scroll position, so the mode change starts from where the content really is. In
            // canvas mode with a page margin, the canvas offset is removed from the view's x
            // before comparing.
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);

                if (canScroll && doc != null) {
                    int tx = getScrollX();
                    if (continuousMode)
                        currentCanvasOffset = getCanvasOffsetForPage(getCurCanvasId());
                    if (tx >= currentCanvasOffset && hasPageMargin())
                        tx -= currentCanvasOffset;
                    int deltaX = tx - getHScrollPosInternal();
                    int deltaY = getScrollY() - getVScrollPosInternal();
                    if (deltaX != 0 || deltaY != 0)
                        scrollBy(deltaX, deltaY);
                }
            }

            // The native mode is set before the zoom is read below, so getZoom reflects the new
            // mode.
            SetPageViewMode(mDocHandle, mode.getValue());

            pageViewMode = mode;
            requestLayout();

            // In relative mode the limits scale with a reference zoom. For example, mMinZoomBase 1
            // with a reference of 0.5 gives a minimum of 0.5. With mMaxZoomBase 8, the same
            // reference is clamped up to mMinZoomLimit 1.0, giving a maximum of 8. getMinZoom and
            // getMaxZoom repeat these rules and must stay in step with this block.
            if (doc != null && mZoomLimitMode == ZoomLimitMode.RELATIVE) {
                double zoom = getZoom();
                double minZoom, maxZoom;
                zoomLimitRefZoom = getZoomLimitRefZoom();
                mMaxRefZoom = clampToMinZoom(zoomLimitRefZoom);

                if (continuousMode) {
                    minZoom = mMinZoomBase * preferredRefZoom;
                    maxZoom = mMaxZoomBase * mMaxZoomCached;
                } else {
                    minZoom = mMinZoomBase * zoomLimitRefZoom;
                    maxZoom = mMaxZoomBase * mMaxRefZoom;
                }

                if (zoom < minZoom) {
                    setZoom(minZoom);
                    // Returning here skips resetTilingState and the scrollTo below whenever the
                    // zoom had to be pulled into range.
                    return;
                } else if (zoom > maxZoom) {
                    setZoom(maxZoom);
                    return;
                }
            }

            resetTilingState();
            scrollTo(getHScrollPosInternal(), getVScrollPosInternal());

        }
    }

    /**
     * Sets the viewing mode of the View Control.
     *
     * @param mode the desired mode.
     * @see PageZoomMode
     */
    public void setPageViewMode(PageZoomMode mode) {
        // force is false, so setting the current mode again does nothing. Failures are swallowed.
        try {
            applyPageViewMode(mode, false);
        } catch (Exception e) {
        }
    }

    /**
     * Sets the viewing mode, keeping the given point in place when keep_page_lock is true.
     *
     * @param zoomType       page view mode
     * @param x              x point on the canvas
     * @param y              y point on the canvas
     * @param keep_page_lock whether to keep the given point in place
     */
    public void applyPageViewModeAtOffset(PageZoomMode zoomType, int x, int y, boolean keep_page_lock) {
        if (!keep_page_lock)
            setPageViewMode(zoomType);
        else {
            // The change collection is frozen, and the visible rects are captured, before the mode
            // changes. The before and after layouts are then both known when the rects are handed
            // over below.
            this.changeCollection.setActive(true);
            if (continuousMode) this.currentCanvasOffset = this.getCanvasOffsetForPage(this.getCurCanvasId());
            this.computePageRects(this.currentCanvasOffset, 0);

            // The gesture is anchored at (x, y) so scrollToAnchor can bring that point back to the
            // same screen spot after the mode change.
            beginGesture(x, y);
            beginZoomGesture(x, y);
            cachedPageList.clear();
            setPageViewMode(zoomType);
            scrollToAnchor();
            updateVisibleRects(this.currentCanvasOffset, 0);
            computeDrawRects();
            // Only outside continuous presentation are the clip bounds and every scrolled page
            // rect shifted horizontally by the current scroll x.
            if (!this.isContinuousMode(pagePresentationMode)) {
                this.mClipBounds.left += this.getScrollX();
                this.mClipBounds.right += this.getScrollX();

                for (int i = 0; i < this.mPageRectsScrolled.size(); i++) {
                    RectF rect = this.mPageRectsScrolled.valueAt(i);
                    rect.left += this.getScrollX();
                    rect.right += this.getScrollX();
                }
            }
            ViewListener listener = this.listener;
            if (listener != null) listener.onDestroy();
            // Rects are handed over after the listener has been told of the layout change.
            this.changeCollection.setRects(this.mRefBounds, this.mClipBounds, this.mPageRects, this.mPageRectsScrolled);
            layoutDirty = true;
        }
    }

    /**
     * Gets the reference page view mode.
     *
     * @return The reference page view mode
     * @see PageZoomMode
     */
    public PageZoomMode getPageRefViewMode() {
        return PageZoomMode.fromValue(GetPageRefViewMode(mDocHandle));
    }

    /**
     * Sets the reference page view mode.
     *
     * @param mode the desired reference mode
     * @see PageZoomMode
     */
    public void setPageRefViewMode(PageZoomMode mode) throws PDFNetException {
        // The check comes before the native call, so a rejected mode leaves the reference mode
        // unchanged.
        if (mode != PageZoomMode.ZOOM && continuousMode) {
            throw new PDFNetException("", 0, "PDFViewCtrl", "setPageRefViewMode", "Page Ref View Mode cannot be other than PAGE_VIEW_ZOOM when maintain zoom level feature is enabled.");
        }
        SetPageRefViewMode(mDocHandle, mode.getValue());
    }


    public enum PagePresentationMode
    {
        /**
         * A single page mode.
         */
        SINGLE(1),
        /**
         * A single page, continuous mode.
         */
        SINGLE_CONT(2),
        /**
         * A facing page mode.
         */
        FACING(3),
        /**
         * A facing page, continuous mode.
         */
        FACING_CONT(4),
        /**
         * A facing page with cover page mode.
         */
        FACING_COVER(5),
        /**
         * A facing page with cover page, continuous mode.
         */
        FACING_COVER_CONT(6);

        private static SparseArray<PagePresentationMode> modeMap = new SparseArray<>(7);

        static {
            for (PagePresentationMode it : PagePresentationMode.values()) {
                modeMap.put(it.value, it);
            }
        }

        private final int value;

        PagePresentationMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for values outside 1 to 6.
         */
        public static PagePresentationMode fromValue(int value) {
            return modeMap.get(value);
        }
    }

    /**
     * Sets the preferred view mode of the View Control for the document.
     *
     * @param mode the desired preference.
     * @see PageZoomMode
     */
    public void setPreferredViewMode(PageZoomMode mode) {
        cachedZoomType = mode;
    }

    /**
     * Get the preferred viewing mode of the PDF document.
     *
     * @return The preferred view mode of the document.
     */
    public PageZoomMode getPreferredViewMode() {
        return cachedZoomType;
    }

    public void setVerticalAlign(int alignment) throws PDFNetException {
        SetVerticalAlign(mDocHandle, alignment);
    }

    public void setHorizontalAlign(int alignment) throws PDFNetException {
        SetHorizontalAlign(mDocHandle, alignment);
    }

    private double getMinZoom() {
        if (mZoomLimitMode == ZoomLimitMode.RELATIVE) {
            if (continuousMode)
                return mMinZoomBase * preferredRefZoom;
            else
                return mMinZoomBase * zoomLimitRefZoom;
        } else
            return mMinZoomBase;
    }

    private double getMaxZoom() {
        if (mZoomLimitMode == ZoomLimitMode.RELATIVE) {
            if (continuousMode)
                return mMaxZoomBase * mMaxZoomCached;
            else
                return mMaxZoomBase * mMaxRefZoom;
        } else
            return mMaxZoomBase;
    }

    private double getZoomLimitRefZoom() {
        double zoomRef;
        // A fit mode stored in mRefViewMode takes precedence. Otherwise the native reference view
        // mode is used.
        if (mRefViewMode == PageZoomMode.FIT_PAGE || mRefViewMode == PageZoomMode.FIT_WIDTH ||
                mRefViewMode == PageZoomMode.FIT_HEIGHT)
        {
            zoomRef = GetRefZoom(mDocHandle, mRefViewMode.getValue());
        } else {
            zoomRef = GetRefZoom(mDocHandle, getPageRefViewMode().getValue());
        }
        return zoomRef;
    }

    /**
     * Raises a zoom below mMinZoomLimit (default 1.0) to that limit. For example, 0.4 becomes 1.0
     * and 2.5 stays 2.5.
     */
    private double clampToMinZoom(double zoom) {
        return (zoom < mMinZoomLimit) ? mMinZoomLimit : zoom;
    }

    private double getPreferredRefZoom() {
        // ZOOM, NOT_DEFINED and a null preferred mode all give a reference zoom of 1.
        double zoomRef = 1;
        if (cachedZoomType == PageZoomMode.FIT_PAGE || cachedZoomType == PageZoomMode.FIT_WIDTH ||
                cachedZoomType == PageZoomMode.FIT_HEIGHT) {
            zoomRef = GetRefZoom(mDocHandle, cachedZoomType.getValue());
        }
        return zoomRef;
    }

    private double getPreferredRefZoomForPage(int pageNum) {
        // The same fallback to 1 as getPreferredRefZoom, but measured for one page.
        double zoomRef = 1;
        if (cachedZoomType == PageZoomMode.FIT_PAGE || cachedZoomType == PageZoomMode.FIT_WIDTH ||
                cachedZoomType == PageZoomMode.FIT_HEIGHT) {
            zoomRef = GetRefZoomForPage(mDocHandle, cachedZoomType.getValue(), pageNum);
        }
        return zoomRef;
    }

    /**
     * Sets spacing between pages, in dp.
     *
     * @param top    spacing above each page.
     * @param left   spacing to the left of each page.
     * @param bottom spacing below each page.
     * @param right  spacing to the right of each page.
     */
    public void setPageSpacingDp(int top, int left, int bottom, int right) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values. For
        // example, 7.875 px becomes 8.
        int forTop = (int)(dpToPx((float) top) + 0.5f);
        int forLeft = (int)(dpToPx((float) left) + 0.5f);
        int forBottom = (int)(dpToPx((float) bottom) + 0.5f);
        int forRight = (int)(dpToPx((float) right) + 0.5f);
        setPageSpacingValues(forTop, forLeft, forBottom, forRight);
    }

    public void setPageSpacingValues(int top, int left, int bottom, int right) {
        mPageSpacingTop = top;
        mPageSpacingLeft = left;
        curPageOffset = bottom;
        mPageSpacingRight = right;
        SetPageSpacing(mDocHandle, top, left, bottom, right);
    }

    private int mDisplayCutoutTop = 0;

    private int mDisplayCutoutBottom = 0;

    public void setDisplayCutoutInsets(int cutoutTop, int cutoutBottom) {
        mDisplayCutoutTop = cutoutTop;
        mDisplayCutoutBottom = cutoutBottom;
        // The last top, left and bottom spacing are reused, and the right spacing becomes the
        // larger inset. For example, insets of 24 and 48 set it to 48.
        setPageSpacingValues(mPageSpacingTop, mPageSpacingLeft, curPageOffset, Math.max(cutoutTop, cutoutBottom));
    }

    public int getDisplayCutoutTop() {
        return mDisplayCutoutTop;
    }

    public int getDisplayCutoutBottom() {
        return mDisplayCutoutBottom;
    }

    /**
     * @hide
     */
    public void setProgressiveRendering(boolean animating) {
        mAnimating = animating;
    }

	/**
	 * @hide
	 */
    public void setupThumbnailsInternal(boolean show_missing_thumb, boolean show_personalized_thumb,
                                        boolean thumb_rotated, int timeout, long template_cache_size, double zoom_scale) throws PDFNetException {
        // Rendering is cancelled and the page cache emptied before reconfiguring, so content
        // produced under the old thumbnail settings is not reused. Message 0 then refreshes
        // without a completion callback.
        cancelRendering();

        pageCache.clear();

        SetupThumbnails(mDocHandle, show_missing_thumb, show_personalized_thumb, thumb_rotated, timeout, template_cache_size, zoom_scale);
        dispatchHandler.sendEmptyMessage(0);
    }

    /**
     * Sets the optional content context for this PDF document.
     *
     * @param ctx the {@link com.soldebex.pdf.ocg.Context} object, or null to clear it
     * @see com.soldebex.pdf.ocg.Context
     */
    public void setOCGContext(com.soldebex.pdf.ocg.Context ctx) throws PDFNetException {
        // Null is passed to the native side as handle 0, which clears the context.
        if (ctx == null)
            SetOCGContext(mDocHandle, 0);
        else
            SetOCGContext(mDocHandle, ctx.getHandle());
    }

    /**
     * Get the optional content context of this PDF document.
     *
     * @return the {@link com.soldebex.pdf.ocg.Context} object
     */
    public com.soldebex.pdf.ocg.Context getOCGContext() throws PDFNetException {
        long ctx = GetOCGContext(mDocHandle);
        return com.soldebex.pdf.ocg.Context.create(ctx, this);
    }
    public void cancelAllThumbRequests() throws PDFNetException {
        // Nothing is cancelled before a document handle exists.
        if (mDocHandle != 0)
            CancelAllThumbRequests(mDocHandle);
    }

    /**
     * Requests a thumbnail image for the given page in the background.
     *
     * @param page_num the page number.
     */
    public void requestThumbAsync(int page_num) throws PDFNetException {
        GetThumbAsync(mDocHandle, page_num, mThumbCacheHandle);
    }

    /**
     * Checks whether progressive rendering mode is enabled.
     *
     * @return true if progressive rendering is enabled; false otherwise.
     */
    public boolean getProgressiveRendering() {
        return mAnimating;
    }

    /**
     * Enables or disables low-level document caching.
     *
     * @param enable enables caching if it is turned true; disables otherwise.
     */
    public void setCaching(boolean enable) throws PDFNetException {
        SetCaching(mDocHandle, enable);
    }

	/**
	 * Enable or disable URL extraction for the document.
	 *
	 * @param extract_links true if URL extraction should be performed;
	 *                      otherwise false
	 */
    public void setUrlExtraction(boolean extract_links) throws PDFNetException {
        SetUrlExtraction(mDocHandle, extract_links);
    }

	/**
	 * Gets the link information at the specified position.
	 *
	 * @param x The X screen position
	 * @param y The Y screen position
	 * @return The LinkInfo object.
	 */
    public LinkInfo getLinkInfoAt(int x, int y) throws PDFNetException {
        return GetLinkAt(mDocHandle, x, y);
    }

    /**
     * Sets the maximum number of megabytes allocated for rendered content cache.
     *
     * @param cache_size The maximum size of cache in megabytes.
     */
    public void setRenderedContentCacheSize(long cache_size) throws PDFNetException {
        // Megabytes are converted to bytes in long arithmetic so large sizes do not overflow int.
        // For example, 64 gives 67,108,864.
        SetMemInfo(mDocHandle, 0.0, cache_size * 1024L * 1024L);
    }

    /**
     * Enables or disables image smoothing.
     *
     * @param enabled true to enable smoothing; false to disable it.
     */
    public void setImageSmoothing(boolean enabled) throws PDFNetException {
        SetImageSmoothing(mDocHandle, enabled);
        update();
    }

    /**
     * Reorders text runs for display, reversing right-to-left runs.
     *
     * @param input Text to be reordered.
     */
    private static String reorderBidiText(String input) {
        StringBuilder result = new StringBuilder(input);
        char[] data = input.toCharArray();
        int i = 0;

        final int count = input.length();

        // Text needing no bidi processing is returned unchanged. Otherwise each odd-level
        // (right-to-left) run has its characters reversed, while the runs stay in logical order. A
        // run "XYZ" at level 1 becomes "ZYX". StringBuffer.reverse keeps surrogate pairs intact.
        if (Bidi.requiresBidi(data, 0, count)) {
            Bidi bidi = new Bidi(input, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
            result = new StringBuilder();

            for (i = 0; i < bidi.getRunCount(); i++) {
                String snippet = input.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
                if (bidi.getRunLevel(i) % 2 == 1) {
                    StringBuffer buffer = new StringBuffer(snippet);
                    snippet = buffer.reverse().toString();
                }
                result.append(snippet);
            }
        }

        return result.toString();
    }

    /**
     * Gets whether Bidi text reordering for Right-to-Left (RTL) languages is
     * enabled.
     *
     * @return boolean
     */
    public boolean getRightToLeftLanguage() {
        return mRightToLeft;
    }

    /**
     * Enables or disables Bidi text reordering for Right-to-Left (e.g., Arabic,
     * Hebrew) languages.
     *
     * @param rtl true to enable Bidi text reordering.
     */
    public void setRightToLeftLanguage(boolean rtl) throws PDFNetException {
        // Only an actual change triggers the relayout and full update.
        if (rtl != mRightToLeft) {
            mRightToLeft = rtl;
            SetRightToLeftLanguage(mDocHandle, rtl);
            updatePageLayout();
            update(true);
        }
    }

    /**
     * Gets the "page box" used for the PDF page boundary.
     *
     * @return The page box used for the PDF page boundary.
     */
    public int getPageBox() throws PDFNetException {
        return GetPageBox(mDocHandle);
    }

    /**
     * Sets the "page box" used for the PDF page boundary when rendering.
     *
     * @param pageBox The page box used for the PDF page boundary.
     */
    public void setPageBox(int pageBox) throws PDFNetException {
        SetPageBox(mDocHandle, pageBox);
    }

    /**
	 * Sets the default page color.
	 *
	 * @param col the color value that determines the page color.
	 */
    public void setDefaultPageColor(int col) throws PDFNetException {
        int r = Color.red(col), g = Color.green(col), b = Color.blue(col);
        int fullAlphaCol = Color.argb(Color.alpha(col), r, g, b);
        // lastPageCount holds the color the page paint currently uses, so the native call and
        // redraw are skipped when it already matches. The native side gets only RGB; alpha reaches
        // only the paint.
        if (lastPageCount != fullAlphaCol) {
            SetDefaultPageColor(mDocHandle, (byte) r, (byte) g, (byte) b);
            // lastVisibleCount keeps the chosen page color so post-process mode 0 can restore it
            // and mode 3 can invert it.
            lastPageCount = lastVisibleCount = fullAlphaCol;
            bitmapPaint.setColor(lastPageCount);
            this.update();
        }
    }



    /**
     * Set the background color of the renderer
     * 
     * @param r     the red component of the background color
     * @param g     the green component of the background color
     * @param b     the blue component of the background color
     * @param alpha if set to true then the background is transparent.
     */
    public void setBackgroundColorRgb(int r, int g, int b, boolean alpha) throws PDFNetException {
        // alpha true means fully transparent (0); false means opaque (255).
        int newColor = Color.argb((alpha) ? 0 : 255, r, g, b);

        if (mClientBackgroundColor != newColor) {
            // Components are read back from the packed color, so the native side gets the same 0
            // to 255 values the view uses.
            int red = Color.red(newColor), green = Color.green(newColor), blue = Color.blue(newColor),
                alphaValue = Color.alpha(newColor);

            // Casting to byte keeps the bit pattern, so values above 127 arrive as negative bytes.
            SetBackgroundColor(mDocHandle, (byte) red, (byte) green, (byte) blue, (byte) alphaValue);
            mClientBackgroundColor = newColor;
            this.setBackgroundColor(mClientBackgroundColor);
            mBackgroundPaint.setColor(mClientBackgroundColor);
            invalidate();
        }
    }

    /**
     * Temporarily hides the annotation.
     * 
     * @param annot annotation to be hidden.
     */
    public void addHiddenAnnot(Annot annot) {
        // In floating-tile mode hiding is tracked by id in a set, so hiding twice is undone by a
        // single show. Hide and show must run in the same mode, because the set and the native
        // state are separate.
        if (mFloatingTilesEnabled) {
            loadingPages.add(annot.getId());
            invalidate();
        } else {
            HideAnnotation(mDocHandle, annot.handle);
        }
    }

    /**
     * Shows an annotation that was hidden.
     * 
     * @param annot
     *            annotation to be restored.
     */
    public void showHiddenAnnot(Annot annot) {
        if (mFloatingTilesEnabled) {
            loadingPages.remove(annot.getId());
            invalidate();
        } else {
            ShowAnnotation(mDocHandle, annot.handle);
        }
    }
    /**
     * Get the background color set by the user.
     * 
     * @return The background color set by the users.
     */
    public int getClientBackgroundColor() {
        return mClientBackgroundColor;
    }

    /**
     * Toggle Rendering Annotation On Top of the Document Content
     * 
     * @param draw true to draw annotations; otherwise false.
     */
    public void setDrawAnnotations(boolean draw) throws PDFNetException {
        SetDrawAnnotations(mDocHandle, draw);
        update(true);
    }

    /**
     * Set Anti-Aliasing Feature
     * 
     * @param enable If true, Anti-Aliasing feature will be On
     */
    public void setAntiAliasing(boolean enable) throws PDFNetException {
        SetAntiAliasing(mDocHandle, enable);
        update(true);
    }

    /**
     * Enables or disables highlighting of form fields.
     *
     * @param enable true to highlight form fields
     */
    public void setHighlightFields(boolean enable) throws PDFNetException {
        SetHighlightFields(mDocHandle, enable);
        update(true);
    }

    /**
     * Sets the path hinting flag
     * 
     * @param enable enables path hinting if it is turned on; disables otherwise
     */
    public void setPathHinting(boolean enable) throws PDFNetException {
        SetPathHinting(mDocHandle, enable);
        update(true);
    }

    /**
     * Enable or disable page border visibility for the document.
     * 
     * @param show true to make page boundaries visible, false to make them
     *             invisible
     */
    public void setPageBorderVisibility(boolean show) throws PDFNetException {
        SetPageBorderVisibility(mDocHandle, show);
    }

    /**
     * Enable or disable transparency for the document.
     * 
     * @param trans_grid true to semi-transparent background, false to
     *                   opaque background
     */
    public void setPageTransparencyGrid(boolean trans_grid) throws PDFNetException {
        SetPageTransparencyGrid(mDocHandle, trans_grid);
    }

    /**
     * @param mode The desired overprint mode.
     */
    public void setOverprint(PdfxMode mode) throws PDFNetException {
        SetOverprint(mDocHandle, mode.getValue());
        update(true);
    }

    /**
	 * Sets gamma during rendering.
	 *
	 * @param gamma gamma value
	 */
    public void setGamma(double gamma) throws PDFNetException {
        SetGamma(mDocHandle, gamma);
        update(true);
    }

    public void setScrollAnchor(int horizontal, int vertical, boolean fit_parent) {
        this.mScrollAnchorX = horizontal;
        this.mScrollAnchorY = vertical;
        this.fitToHeight = fit_parent;
    }

    public void computeContentSize(int[] dims) {
        final int regionWidth = tilingRegionWidth;
        final int regionHeight = tilingRegionHeight;
        // five values per page; entries 1 to 4 hold the corner coordinates
        double[] intersected = getPageRectsInRegion(0, 0, regionWidth, regionHeight);
        // Each page's two corners may come in either order, which is why min and max are taken
        // across both. Values are truncated to int at every step.
        int min_x = 0, max_x = 0, min_y = 0, max_y = 0;
        if (intersected.length > 0) {
            min_x = (int) Math.min(intersected[1], intersected[3]);
            max_x = (int) Math.max(intersected[1], intersected[3]);
            min_y = (int) Math.min(intersected[2], intersected[4]);
            max_y = (int) Math.max(intersected[2], intersected[4]);
            int length = intersected.length;
            // The loop starts at the second page. The bounds are seeded from the first page's
            // corners rather than from 0, so content that does not reach the origin is not
            // stretched back to it.
            for (int i = 5; i < length; i += 5) {
                min_x = (int) Math.min(intersected[i + 1], Math.min(intersected[i + 3], min_x));
                max_x = (int) Math.max(intersected[i + 1], Math.max(intersected[i + 3], max_x));
                min_y = (int) Math.min(intersected[i + 2], Math.min(intersected[i + 4], min_y));
                max_y = (int) Math.max(intersected[i + 2], Math.max(intersected[i + 4], max_y));
            }
        }

        // add spacing to each dimension
        int[] spacing = GetPageSpacing(mDocHandle);
        // Each side of the width gets spacing[2] and each side of the height gets spacing[3]. For
        // example, pages spanning x 10 to 610 with spacing[2] of 3 give a width of 606. With no
        // pages in the region, only the spacing is returned.
        dims[0] = (max_x - min_x) + spacing[2] + spacing[2];
        dims[1] = (max_y - min_y) + spacing[3] + spacing[3];
    }

    public void setPixelDensity(double xres, double yres) {
        SetDevicePixelDensity(mDocHandle, xres, yres);
    }

    /**
     * Gets the on-screen rectangle of an annotation (screen space).
     * 
     * @param annot the annotation.
     * @param pageNum the page number.
     * @return The bounding Rect of an annotation on the specified page.
     */
    public Rect getAnnotScreenRect(Annot annot, int pageNum) throws PDFNetException {
        return new Rect(GetScreenRectForAnnot(mDocHandle, annot.handle, pageNum));
    }

    /**
     * Gets the bounds of an annotation (page space).
     * 
     * @param annot the annotation.
     * @param pageNum the page number.
     * @return The bounding Rect of an annotation on the specified page.
     */
    public Rect getAnnotScreenBounds(Annot annot, int pageNum) throws PDFNetException {
        // Converting to page space can swap the corner order. For example, a screen y1 below y2
        // can give a page y1 above y2, so each axis is reordered to make start no greater than
        // end.
        Rect rect = getAnnotScreenRect(annot, pageNum);
        double[] firstPt = convScreenPtToPagePt(rect.getX1(), rect.getY1(), pageNum);
        double x1 = firstPt[0];
        double y1 = firstPt[1];
        double[] secondPt = convScreenPtToPagePt(rect.getX2(), rect.getY2(), pageNum);
        double x2 = secondPt[0];
        double y2 = secondPt[1];
        double start_x = (x1 < x2) ? x1 : x2;
        double end_x = (x1 > x2) ? x1 : x2;
        double start_y = (y1 < y2) ? y1 : y2;
        double end_y = (y1 > y2) ? y1 : y2;
        return new Rect(start_x, start_y, end_x, end_y);
    }
    /**
     * Gets the annotation object at the given point.
     * 
     * @param x1 The X screen position
     * @param y1 The Y screen position
     * @return The Annot object.
     */
    public Annot getAnnotAt(int x1, int y1) {
        // The default proximity is 15 by 7 dp, which findAnnotAt converts to pixels.
        return findAnnotAt(x1, y1, 15.0, 7.0);
    }

    /**
     * Gets the annotation object at the given point.
     * 
     * @param x1 The X screen position
     * @param y1 The Y screen position
     * @param rx The x proximity
     * @param ry The y proximity
     * @return The Annot object.
     */
    public Annot findAnnotAt(int x1, int y1, double rx, double ry) {
        // Without a document, or when the native lookup or Annot construction throws, no
        // annotation is returned.
        if (doc == null) {
            return null;
        }

        double rx1 = dpToPx((float) rx);
        double ry1 = dpToPx((float) ry);

        try {
            return new Annot(GetAnnotationAt(mDocHandle, x1, y1, rx1, ry1), this);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets the annotation object within the quad region.
     * 
     * @param x1 Left bound
     * @param y1 Lower bound
     * @param x2 Right bound
     * @param y2 Upper bound
     * @return The annotations
     */
    public ArrayList<Annot> getAnnotsInRect(int x1, int y1, int x2, int y2) {
        ArrayList<Annot> list = new ArrayList<>();
        // On failure the list is returned as built so far, which may be empty or partial.
        try {
            long[] annots = GetAnnotationListAt(mDocHandle, x1, y1, x2, y2);
            for (long longAnnot : annots)
                list.add(new Annot(longAnnot, this));
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Gets the annotation objects on the given page.
     * 
     * @param pageNum the page number. 
     * @return The annotations
     */
    public ArrayList<Annot> getAnnotsOnPage(int pageNum) {
        ArrayList<Annot> list = new ArrayList<>();
        // As in getAnnotsInRect, a failure returns the list built so far.
        try {
            long[] annots = GetAnnotationsOnPage(mDocHandle, pageNum);
            for (long longAnnot : annots)
                list.add(new Annot(longAnnot, this));
        } catch (Exception e) {
        }
        return list;
    }

    public PageBitmap getCachedPageImage(int page_num, long timeout) {
        // The tile lookup runs under pageLock. A missing tile or a tile without an image gives
        // null.
        pageLock.lock();
        try {
            Tile curt = tileCache.getTile(page_num, timeout, 1);
            return (curt == null || curt.image == null) ? null : PageBitmap.from(curt.image);
        } finally {
            pageLock.unlock();
        }
    }

    /**
     * setColorPostProcessMode
     * 
     * @param mode the color post process mode.
     */
    public void setColorPostProcessMode(int mode) throws PDFNetException {
        int curPostProcessMode = getColorPostProcessMode();
        if (mode != curPostProcessMode) {
            SetColorPostProcessMode(mDocHandle, mode);

            // mode 3 uses the inverted page color, mode 0 restores it
            if (mode == 3) {
                lastPageCount = invertColor(lastVisibleCount);
                bitmapPaint.setColor(lastPageCount);
            } else if (mode == 0) {
                lastPageCount = lastVisibleCount;
                bitmapPaint.setColor(lastPageCount);
            }

            this.update();
        }
    }

    /**
     * Sets the two colors to use when rendering with color post processing.
     * The first color also becomes the page color.
     * 
     * @param background_col the background color.
     * @param text_col the text color.
     */
    public void setColorPostProcessColors(int background_col, int text_col) throws PDFNetException {
        SetColorPostProcessColors(mDocHandle, background_col, text_col);
        // Only the paint color changes here, not lastVisibleCount, so a later switch to mode 0
        // returns to the default page color.
        lastPageCount = background_col;
        bitmapPaint.setColor(lastPageCount);
        this.update();
    }

    /**
     * Sets the color map file to use when rendering with color post
     * processing.
     * 
     * @param filter the color map file.
     */
    public void setColorPostProcessMapFile(Filter filter) throws PDFNetException {
        SetColorPostProcessMapFile(mDocHandle, filter.getHandle());
        lastPageCount = 0xFFFFEAD2;
        bitmapPaint.setColor(lastPageCount);
        this.update();
    }

    /**
     * postProcessColor
     * 
     * @param color_in the input color.
     * @return The post-processed color.
     */
    public ColorPt postProcessColor(ColorPt color_in) {
        return new ColorPt(GetPostProcessedColor(mDocHandle, color_in.getHandle()));
    }

    /**
     * Check whether Undo/Redo mode is enabled.
     * 
     * @return true if Undo/Redo mode is enabled.
     */
    public boolean isUndoRedoEnabled() {
        return mUndoRedoEnabled;
    }

    public void enableUndoRedoMode() throws PDFNetException {
        EnableUndoRedo(mDocHandle);
        // The flag is set only after the native call succeeds.
        mUndoRedoEnabled = true;
    }
    /**
     * Undo the last action.
     * 
     * @return A serialized string that represents all the undone actions.
     */
    public String undoLastAction() throws PDFNetException {
        // With an external manager set, undo is handled by it and the native stack is not used.
        // The same applies to the methods below.
        if (annotManager != null) {
            return annotManager.undo();
        }
        return Undo(mDocHandle);
    }

    /**
     * Redo the last action.
     * 
     * @return A serialized string that represents all the redone actions.
     */
    public String redoLastAction() throws PDFNetException {
        if (annotManager != null) {
            return annotManager.redo();
        }
        return Redo(mDocHandle);
    }

    /**
     * Takes snapshot after annotation has been committed.
     *
     * @param xfdf The XFDF string that captures the delta of the last annotation committed.
     * @return A serialized string that represents the current action.
     */
    public String takeSnapshot(String xfdf) throws PDFNetException {
        if (annotManager != null) {
            return annotManager.takeSnapshot(xfdf);
        }
        TakeSnapshot(mDocHandle, xfdf);
        // The native path records the snapshot but returns no serialized action.
        return null;
    }

    /**
     * Returns the next Undo stack item.
     * 
     * @return A serialized string that represents the current action.
     */
    public String getNextUndoInfo() throws PDFNetException {
        if (annotManager != null) {
            return annotManager.getNextUndoInfo();
        }
        return GetNextUndoInfo(mDocHandle);
    }

    /**
     * Returns the next Redo stack info.
     *
     * @return A serialized string that represents the current action.
     */
    public String getNextRedoInfo() throws PDFNetException {
        if (annotManager != null) {
            return annotManager.getNextRedoInfo();
        }
        return GetNextRedoInfo(mDocHandle);
    }

    /**
     * Gets the external annotation manager.
     */
    public ExternalAnnotManager getExternalAnnotManager() throws PDFNetException, NullPointerException {
        if (annotManager == null) {
            throw new NullPointerException("ExternalAnnotManager is not set");
        }
        return annotManager;
    }

    public void enableFloatingAnnotTileMode() {
        EnableFloatingAnnotTiles(mDocHandle, mThumbCacheHandle, 33);
        mFloatingTilesEnabled = true;
    }

    public boolean isFloatingAnnotTilesEnabled() {
        return mFloatingTilesEnabled;
    }

    /**
     * Get color post process mode
     * 
     * @return mode the color post process mode.
     */
    public int getColorPostProcessMode() throws PDFNetException {
        return GetColorPostProcessMode(mDocHandle);
    }

    // Follows the chain of next actions; true once an action of type 0 or 9 is
    // reached. A missing action or an object seen before gives false.
    private boolean isActionSafe(Obj action, HashSet<Long> visited) {
        boolean safe = false;
        if (action != null) {
            try {
                Long obj_id = action.getObjNum();
                if (!visited.contains(obj_id)) {
                    visited.add(obj_id); // track

                    Action action_ = new Action(action);
                    int type = action_.getType();
                    // Types 0 and 9 end the chain without looking further. Any other type depends
                    // on its next action. Marking the object as visited before recursing makes a
                    // cycle end with false instead of looping.
                    if (type != 0 && type != 9 && !isActionSafe(action_.getNext(), visited)) {
                        return safe;
                    }
                    safe = true;
                }
            } catch (PDFNetException e) {
                e.printStackTrace();
            }
        }
        return safe;
    }

    /**
     * Renderer PdfxMode type.
     */
    public enum PdfxMode
    {
        /**
         * PdfxMode Off
         */
        OFF(0),
        /**
         * PdfxMode On
         */
        ON(1),
        /**
         * PdfxMode Pdfx Preview
         */
        PDFX(2);

        private final int value;

        PdfxMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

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
                getPageRect(new_page);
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

        canvasOverlay.startRender();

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
                    // first, previous, next and last pass no page: the one reached is meant below
                    pageNum = getCurrentPage();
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
            refreshBackBitmap();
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
        canvasOverlay.cancelRender();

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
                        c.clipRect(x1 + offset,
                                        y1,
                                        x2 + offset,
                                        y2, Region.Op.INTERSECT);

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
                    canvasOverlay.setRunning(true);
                    canvasOverlay.updateRect(x1, y1, x2, y2);
                    onCurrentPage = true;
                }
            }
        }

        // The overlay is hidden whenever the current page was not drawn as a placeholder in this
        // pass.
        if (!onCurrentPage) {
            canvasOverlay.setRunning(false);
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

    /**
     * Runs only while animating and with colour post-processing off. Exceptions are swallowed.
     * Running out of memory asks for another update instead of failing the render loop.
     */
    private void renderProgressively(){
        try {
            if (mAnimating) {
                if (getColorPostProcessMode() == 0) {
                    DoProgressiveRender(mDocHandle);
                }
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            if (debugLogging2) {
                logMessage(Log.INFO, "progressive render ran out of memory", getCallerLine(true));
            } else {
                Log.e("PDFNet", "progressive render ran out of memory");
            }
            handler.requestUpdate();
        }
    }


    private double[] getPageRectsInRegion(double upperLeftX, double upperLeftY, double bottomRightX, double bottomRightY) {
        return GetPageRects(mDocHandle, upperLeftX, upperLeftY, bottomRightX, bottomRightY);
    }

    private double[] getCanvasPageRects(int canvasId) {
        return GetPageRectsOnCanvas(mDocHandle, canvasId);
    }

    public int getCurCanvasId() {
        return GetCurCanvasId(mDocHandle);
    }

    private int getHScrollPosInternal() {
        // Adding .5 before the int cast rounds non-negative positions to the nearest pixel.
        return (int)(GetHScrollPos(mDocHandle)+.5);
    }

    private int getVScrollPosInternal() {
        return (int)(GetVScrollPos(mDocHandle)+.5);
    }

    private int getTilingRegionWidth() {
        return GetTilingRegionWidth(mDocHandle);
    }

    private int getTilingRegionHeight() {
        return GetTilingRegionHeight(mDocHandle);
    }

    private int getCellSideLength() {
        return GetCellSideLength(mDocHandle);
    }

    private int getCoreCellPerRow() {
        return GetCellPerRow(mDocHandle);
    }

    private int getCoreCellPerCol() {
        return GetCellPerCol(mDocHandle);
    }

    private Bitmap getThumbnailForPage(int pageNum, RectF cropBox) {
        final PageCache.Entry rpage = pageCache.get(pageNum);
        if (rpage != null) {
            return rotateThumbnail(rpage.bitmap, pageNum, rpage.pageRect, rpage.thumbRect, cropBox);
        }
        return null;
    }
    /**
     * Returns the cached page thumbnail cropped to the part that maps to the page and turned to
     * the view's rotation. As a side effect it writes the sub-pixel parts of that crop, per side,
     * into cropBox2. If the crop or rotation fails, the uncropped original is returned.
     */
    private Bitmap rotateThumbnail(Bitmap orig, int pageNum, Rect pageRect, Rect pageThumbRect, RectF cropBox2) {
        if (orig == null) return null;
        int rotation = getPageRotation();
        int cropWidth = orig.getWidth();
        int cropHeight = orig.getHeight();
        int origWidth = cropWidth;
        int origHeight = cropHeight;
        int cropX = 0;
        int cropY = 0;

        try {

            // In this branch cropX and cropY stay 0 and the whole bitmap is kept.
            if (GetPageBox(mDocHandle) == 1 || pageRect == null || pageThumbRect == null) {
                cropBox2.set(0f, 0f, 0f, 0f);  // no viewport clipping.
            } else if (pageRect.getHeight() > 0 && pageThumbRect.getWidth() > 0) {
                // Margins of the thumbnail rect inside the page rect, as fractions of the page size.
                double left = (pageThumbRect.getX1() - pageRect.getX1()) / pageRect.getWidth();
                double right = (pageRect.getX2() - pageThumbRect.getX2()) / pageRect.getWidth();
                double top = (pageRect.getY2() - pageThumbRect.getY2()) / pageRect.getHeight();
                double bottom = (pageThumbRect.getY1() - pageRect.getY1()) / pageRect.getHeight();
                // The page's own rotation is in quarter turns. The four margins are relabelled so
                // each one names the bitmap side it falls on.
                switch (doc.getPage(pageNum).getRotation()) {
                    case 1: {
                        double t1 = left;
                        double t2 = right;
                        double t3 = top;
                        double t4 = bottom;
                        left = t4;
                        right = t3;
                        top = t1;
                        bottom = t2;
                    }
                    break;
                    case 2: {
                        double t1 = left;
                        double t3 = top;
                        left = right;
                        right = t1;
                        top = bottom;
                        bottom = t3;
                    }
                    break;
                    case 3: {
                        double t1 = left;
                        double t2 = right;
                        double t3 = top;
                        double t4 = bottom;
                        left = t3;
                        right = t4;
                        top = t2;
                        bottom = t1;
                    }
                    break;
                    default:
                        break;
                }
                // Starts are floored and ends are ceiled, so the crop never cuts into content. For
                // example, origWidth 200, left 0.1234 and right 0.1 give fcropX 24.68, so cropX is
                // 24, and fcropRight 180.0, so cropRight is 180. cropWidth is then 156.
                final double fcropX = left * origWidth;
                final double fcropRight = (1.0 - right) * origWidth;
                final double fcropY = top * origHeight;
                final double fcropBottom = (1.0 - bottom) * origHeight;
                cropX = (int) fcropX;
                final int cropRight = (int) Math.ceil(fcropRight);
                cropY = (int) fcropY;
                final int cropBottom = (int) Math.ceil(fcropBottom);
                // Stores how far the integer crop overshoots on each side, 0.68 on the left in the
                // example above, so the drawing side can trim the remainder.
                cropBox2.set((float) (fcropX - cropX), (float) (fcropY - cropY), (float) (cropRight - fcropRight), (float) (cropBottom - fcropBottom));
                cropWidth = cropRight - cropX;
                cropHeight = cropBottom - cropY;
            }
        } catch (Exception e){
            cropBox2.set(0f, 0f, 0f, 0f);
        }

        // The view rotation, also in quarter turns, moves the sub-pixel remainders to the side
        // they occupy once the bitmap is rotated by the same angle below.
        float degrees;
        switch (rotation) {
            case 1: {
                float tt = cropBox2.left;
                cropBox2.left = cropBox2.bottom;
                cropBox2.bottom = cropBox2.right;
                cropBox2.right = cropBox2.top;
                cropBox2.top = tt;
                degrees = 90f;
                break;
            }
            case 2: {
                float tt = cropBox2.left;
                cropBox2.left = cropBox2.right;
                cropBox2.right = tt;
                tt = cropBox2.top;
                cropBox2.top = cropBox2.bottom;
                cropBox2.bottom = tt;
                degrees = 180f;
                break;
            }
            case 3: {
                float tt = cropBox2.left;
                cropBox2.left = cropBox2.top;
                cropBox2.top = cropBox2.right;
                cropBox2.right = cropBox2.bottom;
                cropBox2.bottom = tt;
                degrees = 270f;
                break;
            }
            default:
                degrees = 0;
                break;
        }
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Crop and rotation are done in one filtered copy. If this throws or runs out of
            // memory, the original bitmap is returned.
            Bitmap bm2 = Bitmap.createBitmap(orig, cropX, cropY, cropWidth, cropHeight, matrix, true);
            return bm2;
        } catch (Exception e) {
            return orig;
        } catch (OutOfMemoryError e) {
            if (debugLogging2) {
                logMessage(Log.INFO, "Rotate thumbnail for page " + pageNum + " ran out of memory", getCallerLine(true));
            } else {
                Log.e("PDFNet", "Rotate thumbnail for page " + pageNum + " ran out of memory");
            }
            handler.requestUpdate();
            return orig;
        }
    }

    /**
     * In continuous mode, layoutOffsetX becomes the offset just past the last canvas:
     * maxNumCanvases left to right, or the leftmost ID in right-to-left. That return skips the
     * lastTargetScrollX/lastCanvasOffset update at the end. Nothing changes while pinching freely.
     */
    private void updateScrollPositions() {
        final PagePresentationMode pagePresentationMode = getPagePresentationMode();
        int numPages = getPageCount();
        int maxNumCanvases;
        if (continuousMode) {
            if (isPinchingFree()) {
                return;
            }
            int oddPageAdjust = 0;
            maxNumCanvases = numPages + 1;
            if (pagePresentationMode == PagePresentationMode.FACING) {
                maxNumCanvases = (isEven(maxNumCanvases)) ? maxNumCanvases + 2 : maxNumCanvases + 1;
            } else if (pagePresentationMode == PagePresentationMode.FACING_COVER) {
                oddPageAdjust = -1;
                maxNumCanvases = (isEven(maxNumCanvases)) ? maxNumCanvases + 1 : maxNumCanvases + 2;
            }
            currentCanvasOffset = getCanvasOffsetForPage(getCurCanvasId());
            if (mRightToLeft) {
                layoutOffsetX = getCanvasOffsetForPage(oddPageAdjust);   // canvas ID 1 is at right in right-to-left.
            } else {
                layoutOffsetX = getCanvasOffsetForPage(maxNumCanvases);
            }
            return;
        }

        // When the view width differs from the tiling width, pages are not laid out side by side,
        // so both offsets are 0.
        if (viewWidth != tilingRegionWidth) {
            layoutOffsetX = 0;
            currentCanvasOffset = 0;
            return;
        }
        if (pagePresentationMode == PagePresentationMode.SINGLE) {
            // n slots of one view width plus n-1 gaps. For example, FACING with 5 pages gives
            // ceil(2.5) = 3 slots, so 3*viewWidth + 2*minSwipeDist.
            layoutOffsetX = (int) (viewWidth * numPages + scrollState.minSwipeDist * (numPages-1));
            currentCanvasOffset = getCanvasOffsetForPage(getCurCanvasId());
        } else if (pagePresentationMode == PagePresentationMode.FACING) {
            layoutOffsetX = (int) (viewWidth * ((int)(Math.ceil((double)numPages/2.0)))
                    + scrollState.minSwipeDist * ((int)(Math.ceil((double)numPages/2.0) - 1.0)));  // Note: truncate before subtracting 1.
            currentCanvasOffset = getCanvasOffsetForPage(getCurCanvasId());

        } else if (pagePresentationMode == PagePresentationMode.FACING_COVER) {
            layoutOffsetX = (int) (viewWidth * ((int)(Math.ceil((double)(numPages+1)/2.0))) + scrollState.minSwipeDist * ((int) (Math.ceil((double)(numPages+1)/2.0) - 1.0)));
            currentCanvasOffset = getCanvasOffsetForPage(getCurCanvasId());
        }
        lastTargetScrollX = layoutOffsetX;
        lastCanvasOffset = currentCanvasOffset;
    }

    /**
     * Returns 0 for null or fewer than five values. Otherwise the value at index 4 is used, or the
     * one at index 9 when index 3 is less than index 8 (greater in right-to-left).
     */
    private int getRectScrollOffset(double[] rectArray) {
        if (rectArray == null || rectArray.length < 5) {
            return 0;
        }
        int y = (int) rectArray[4];
        if (rectArray.length > 5) {
            if ((mRightToLeft == false && rectArray[3] < rectArray[8])
                    || (mRightToLeft == true && rectArray[3] > rectArray[8])) {
                y = (int) rectArray[9];
            }
        }
        return y;
    }

    /**
     * searchMode is compared as a page number. A true result means the search should stop here,
     * even when no page turn could be started.
     */
    public boolean scrollToAdjacentPage(int searchMode, boolean searchDirection) {
        if (isContinuousMode(pagePresentationMode)) {
            return false;
        }
        if (viewWidth == tilingRegionWidth) {
            if (searchDirection) {  // to next page
                if (searchMode < getPageCount()) {
                    nextPageInstant();
                    return true;
                }
            } else {   // to prev page
                if (searchMode > 1) {
                    previousPageInstant();
                    return true;
                }
            }
            return false;
        }

        // A page turn starts only once the view is scrolled to the matching edge of the current
        // canvas, within one pixel.
        if (searchMode > 0) {
            if (continuousMode) {
                currentCanvasOffset = getCanvasOffsetForPage(getCurCanvasId());
            }

            int xOffsetOnCanvas = getScrollX() - currentCanvasOffset;
            if (searchDirection) {  // Search from left to right.
                if (xOffsetOnCanvas + getWidth() >= tilingRegionWidth - 1.0f) {
                    if (searchMode < getPageCount()) {
                        if (mRightToLeft == false) {
                            scrollState.reset().animateToPage(scrollState.getNextPage(getCurCanvasId()), 0);
                        } else {
                            scrollState.reset().animateToPage(scrollState.getPrevPage(getCurCanvasId()), 0);
                        }
                    }
                    return true;  // stop searching here even if we can't scroll.
                }
            } else { // Search from right to left.
                if (xOffsetOnCanvas <= 1.0f) {
                    if (searchMode > 1) {
                        scrollState.reset();
                        if (mRightToLeft == false) {
                            scrollState.reset().animateToPage(scrollState.getPrevPage(getCurCanvasId()), 0);
                        } else {
                            scrollState.reset().animateToPage(scrollState.getNextPage(getCurCanvasId()), 0);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the horizontal scroll position where the given canvas ID begins.
     */
    public int getCanvasOffsetForPage(int curCanvasID1Based) {
        final PagePresentationMode pagePresentationMode = getPagePresentationMode();
        int numPages = getPageCount();
        if (continuousMode) {
            final int curCanvasID = curCanvasID1Based;
            int maxNumCanvases = numPages;
            if ((pagePresentationMode == PagePresentationMode.FACING_COVER && isEven(maxNumCanvases))
                    || (pagePresentationMode == PagePresentationMode.FACING && !isEven(maxNumCanvases))) {
                ++maxNumCanvases;
            }
            final int canvasDelta = (pagePresentationMode == PagePresentationMode.SINGLE) ? 1 : 2;
            if (!isPinchingFree() && !canvasOffsetsValid) {
                final int minSwipe = (int) scrollState.minSwipeDist;
                long[] widths = getAllCanvasPixelSizes();
                if (widths == null || widths.length == 0) {
                    return 0;
                }

                // The offset table is cumulative and is reused until canvasOffsetsValid is
                // cleared. It is not rebuilt while pinching freely.
                canvasOffsets = new int[numPages + 2];
                canvasOffsets[0] = 0;
                int canvasID = (pagePresentationMode == PagePresentationMode.FACING) ? 2 : 1;
                // Canvas sizes come in triples, with the width at position 1. Right-to-left walks
                // from the last triple's width backwards.
                int curCanvasSizeIndex  = (mRightToLeft == false) ?  1 : widths.length - 2;
                final int canvasSizeIndexStep = (mRightToLeft == false) ? 3 : -3;
               int curOffset = 0;
                for (  ; canvasID <= maxNumCanvases; canvasID += canvasDelta, curCanvasSizeIndex += canvasSizeIndexStep) {
                    canvasOffsets[canvasID] = curOffset = curOffset + (int) widths[curCanvasSizeIndex] + minSwipe;
                }

                canvasOffsetsValid = true;
            }
            if (canvasOffsets == null || canvasOffsets.length == 0) {
                return 0;
            }
            if (mRightToLeft == false) {
               // A canvas starts where the previous one ended. For example, SINGLE with 800-pixel
               // widths and a minimum swipe of 20 stores offsets[1] = 820 and offsets[2] = 1640.
               // Canvas 3 then reads offsets[2], which is 1640, and canvas 1 reads offsets[0],
               // which is 0. The index is clamped to the table.
               return canvasOffsets[Math.min(canvasOffsets.length-1, Math.max(0, curCanvasID - canvasDelta))];
            } else {
                int factorOutMaxID = (pagePresentationMode == PagePresentationMode.FACING_COVER) ? maxNumCanvases-1 : maxNumCanvases;
                return canvasOffsets[Math.min(canvasOffsets.length-1, Math.max(0, factorOutMaxID - curCanvasID))];
            }
        }

        if (mRightToLeft) {
            int maxNum = 1;
            if (getPagePresentationMode() == PagePresentationMode.FACING) {
                numPages = (isEven(numPages)) ? numPages : numPages + 1;
                maxNum = 2;
            } else if (getPagePresentationMode() == PagePresentationMode.FACING_COVER) {
                numPages = (isEven(numPages)) ? numPages + 1 : numPages;
            }
            // Mirrors the ID so the last canvas takes the first slot. For example, FACING with 5
            // pages turns numPages into 6, and canvas 2 maps to 6 - 2 + 2 = 6, the rightmost slot.
            curCanvasID1Based = numPages - curCanvasID1Based + maxNum;
        }

        int offset = 0;
        if (pagePresentationMode == PagePresentationMode.SINGLE) {
            // Each slot is one view width plus one minimum swipe gap. FACING uses slot id/2 and
            // FACING_COVER uses (id+1)/2.
            offset = (int) (viewWidth * (curCanvasID1Based-1) + scrollState.minSwipeDist * (curCanvasID1Based-1));
        } else if (pagePresentationMode == PagePresentationMode.FACING) {
            offset = (int) (viewWidth * (curCanvasID1Based/2-1) + scrollState.minSwipeDist * (curCanvasID1Based/2-1));
        } else if (pagePresentationMode == PagePresentationMode.FACING_COVER) {
            offset = (int) (viewWidth * ((curCanvasID1Based+1)/2-1) + scrollState.minSwipeDist * ((curCanvasID1Based+1)/2-1));
        }
        return offset;
    }

    private int findPageAtScrollX(int x) {
        final PagePresentationMode pagePresentationMode = getPagePresentationMode();
        int numPages = getPageCount();
        int curCanvasID;
        if (continuousMode) {
            int maxNumCanvases;
            int max;
            int curCanvasDelta;
            int offsetFor1;
            if (pagePresentationMode == PagePresentationMode.FACING) {
                max = (numPages + 1) / 2;
                maxNumCanvases = (isEven(numPages)) ? numPages + 1 : numPages;
                offsetFor1 = 2;
                curCanvasDelta = 2;
            } else if (pagePresentationMode == PagePresentationMode.FACING_COVER) {
                max = (numPages + 2) / 2;
                maxNumCanvases = (isEven(numPages)) ? numPages + 1 : numPages;
                offsetFor1 = 1;
                curCanvasDelta = 2;
            } else {
                max = numPages;
                maxNumCanvases = numPages;
                offsetFor1 = 1;
                curCanvasDelta = 1;
            }
            // Binary search for the canvas whose offset covers x.
            curCanvasID = 1;
            // Throughout the loop the answer stays within curCanvasID..max. The slot whose
            // following canvas starts beyond x is the one containing x.
            while (curCanvasID != max) {
                int candidate = (curCanvasID + max) / 2;
                int lID = offsetFor1 + candidate*curCanvasDelta;
                if (mRightToLeft == true) {
                    lID = maxNumCanvases - lID + 1;  // examine id's from rightmost to leftmost.
                }
                final int offsetAtMidpoint = getCanvasOffsetForPage(lID);
                if (offsetAtMidpoint <= x) {
                    curCanvasID = candidate + 1;
                } else {  // Discard any value >= candidate.
                    max = candidate;
                }
            }
            // Converts the 1-based slot back to a canvas ID: slot c is c in SINGLE, 2c in FACING
            // and 2c-1 in FACING_COVER.
            curCanvasID = curCanvasID * curCanvasDelta - (curCanvasDelta - 1) * (2 - offsetFor1);

            if (mRightToLeft == true) {
                curCanvasID = maxNumCanvases - curCanvasID + 1;// examine id's from rightmost to leftmost.
            }
            return curCanvasID;
        }

        // Non-continuous mode:
        final float xf = x + 0.5f;
        curCanvasID = getCurCanvasId();  // default.
        if (pagePresentationMode == PagePresentationMode.SINGLE) {
            curCanvasID = Math.max(
                    1,
                    Math.min((int) (xf / (viewWidth + scrollState.minSwipeDist)) + 1, getPageCount()));
        } else if (pagePresentationMode == PagePresentationMode.FACING) {
            final int maxCanvasID = isEven(getPageCount()) ? getPageCount() : getPageCount() + 1;
            curCanvasID = Math.max(
                    2,
                    Math.min(((int) (xf / (viewWidth + scrollState.minSwipeDist)) + 1) * 2, maxCanvasID));
        } else if (pagePresentationMode == PagePresentationMode.FACING_COVER) {
            int maxCanvasID = isEven(getPageCount()) ? getPageCount()+1 : getPageCount();
            curCanvasID = Math.max(
                    1,
                    Math.min(((int) (xf / (viewWidth + scrollState.minSwipeDist)) + 1) * 2 - 1, maxCanvasID));
        }
        if (mRightToLeft == true) {
            int maxNum = 1;
            numPages = getPageCount();
            if (getPagePresentationMode() == PagePresentationMode.FACING) {
                numPages = (isEven(numPages)) ? numPages : numPages + 1;
                maxNum = 2;
            } else if (getPagePresentationMode() == PagePresentationMode.FACING_COVER) {
                numPages = (isEven(numPages)) ? numPages + 1 : numPages;
            }
            curCanvasID = numPages - curCanvasID + maxNum;
        }

        return curCanvasID;
    }

    private int getCanvasIdFromScrollX() {
        // Uses the centre of the view. When pages are not laid out side by side, the stored canvas
        // offset stands in for the live scroll position.
        final int rawScrollX = ((viewWidth != tilingRegionWidth) && !continuousMode) ? lastCanvasOffset : getScrollX();
        final int half = viewWidth / 2;
        final int x = rawScrollX + half;
        return findPageAtScrollX(x);
    }

    public int getSlidingDelta(int curCanvas) {
        if (continuousMode && scrollState.animating) {
            int startCanvas = scrollState.startCanvas;
            if (startCanvas != toCanvasPageNumber(curCanvas))
                return scrollState.savedScrollX - getCanvasOffsetForPage(startCanvas);
        }
        return 0;
    }

    /**
     * During a sliding animation, the starting canvas keeps its saved vertical scroll. Earlier
     * canvases sit at their bottom, floored at 0. A per-canvas saved value wins whenever one
     * exists, and Integer.MIN_VALUE marks "none saved".
     */
    public int getPageScrollOffset(int curCanvas) {
        int startCanvas, curCanvasPage;
        int offset = 0;
        if (continuousMode && scrollState.animating) {
            startCanvas = scrollState.startCanvas;
            curCanvasPage = toCanvasPageNumber(curCanvas);
            if (curCanvasPage == startCanvas) {
                offset = scrollState.savedScrollY;
            } else if (curCanvasPage < startCanvas) {
                double[] pageRect = pageRects2.get(curCanvasPage);
                if (pageRect != null) {
                    offset = getRectScrollOffset(pageRect);
                    offset = Math.max(0, offset - viewHeight);
                }
            }
            if (curCanvasPage != startCanvas) {
                int saved = savedVScroll.get(curCanvasPage, Integer.MIN_VALUE);
                if (saved != Integer.MIN_VALUE) {
                    offset = saved;
                }
            }
        }
        return offset;
    }

    public boolean isSlidingPage(int curCanvas) {
        return scrollState.startCanvas == toCanvasPageNumber(curCanvas);
    }

    public int getSlidingScrollY() {
        return scrollState.animating ? scrollState.savedScrollY : 0;
    }

    private ArrayList<Integer> getVisiblePageNumbers(int curCanvasID) {
        ArrayList<Integer> visiblePages = new ArrayList<Integer>();
        if (getPagePresentationMode() == PagePresentationMode.SINGLE) {
            visiblePages.add(Math.max(1, Math.min(curCanvasID, getPageCount())));
        } else if (getPagePresentationMode() == PagePresentationMode.FACING || getPagePresentationMode() == PagePresentationMode.FACING_COVER) {
            // The pair is listed left page first. Near the ends, clamping can give the same page
            // twice, so it is added once.
            int pageNum = Math.max(1, Math.min(curCanvasID, getPageCount()));
            visiblePages.add(pageNum);
            int prevPageNum = Math.max(1, Math.min(curCanvasID - 1, getPageCount()));
            // Do not add the same page number twice.
            if (prevPageNum != pageNum) {
                visiblePages.add(0, prevPageNum);
            }
        }

        return visiblePages;
    }

    /**
     * FACING canvases carry even IDs and FACING_COVER canvases odd IDs. For example, in FACING 3
     * becomes 4, and in FACING_COVER 2 becomes 3.
     */
    private int toCanvasPageNumber(int arraySubscript) {
        if (getPagePresentationMode() == PagePresentationMode.FACING) {
            return isEven(arraySubscript) ? arraySubscript : arraySubscript + 1;
        } else if (getPagePresentationMode() == PagePresentationMode.FACING_COVER) {
            return isEven(arraySubscript) ? arraySubscript + 1 : arraySubscript;
        }
        return arraySubscript;
    }

    private void notifyPresentationListener() {
        if (listener != null) {
            listener.onStop();
        }
    }

    /**
     * Reads until end of stream. The stream is not closed, so closing stays with the caller.
     */
    private static byte[] readStreamToBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = in.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        return bos.toByteArray();
    }

    /**
     * Refreshes the view; a message with {@link Message#what} set to 1 also notifies the view listener.
     */
    private static class RefreshHandler extends Handler {
        private final WeakReference<PDFViewCtrl> ctrlRef;

        RefreshHandler(PDFViewCtrl ctrl) {
            ctrlRef = new WeakReference<PDFViewCtrl>(ctrl);
        }

        @Override
        public void handleMessage(Message msg) {
            PDFViewCtrl ctrl = ctrlRef.get();

            if (ctrl != null) {
                ctrl.requestRender();

                if (msg.what == 1 && ctrl.listener != null) {
                    ctrl.listener.onLayout2();
                }
            }
        }
    }

    /**
     * Bounding box and target URL of a link on the document. Instances come only from the private
     * constructor, so code outside this class gets them from calls such as GetLinkAt rather than
     * building them.
     */
    public static class LinkInfo {
        private double mX1 = 0;
        private double mX2 = 0;
        private double mY1 = 0;
        private double mY2 = 0;
        private String mUrl = "";

        /**
         * The class has no setters and no Java code assigns these fields after their defaults. Any
         * other values must be written from outside Java.
         */
        private LinkInfo() {
        }

        /**
         * Returns the URL of the link
         *
         * @return the url String of link
         */
        public String getURL() {
            // Returns the "" default when no URL was stored.
            return mUrl;
        }

        /**
         * The link's bounding box on the document
         *
         * @return the rectangle
         */
        public Rect getRect() {
            // The Rect arguments are ordered x1, y1, x2, y2, which differs from the field
            // declaration order x1, x2, y1, y2. Keep this order when editing the call.
            try {
                return new Rect(mX1, mY1, mX2, mY2);
            } catch (PDFNetException e) {
                // The Rect constructor can throw PDFNetException. Callers get null instead of an
                // exception, so they must null-check the result.
                return null;
            }
        }
    }

    // Native method prototypes
    private native long[] PDFViewCtrlCreate(RenderCallback cb);

    private static native void Destroy(long nativeClass);

    private static native void CloseDoc(long nativeClass);

    private static native void SetAntiAliasing(long nativeClass, boolean e);

    private static native void SetImageSmoothing(long nativeClass, boolean e);

    private static native void SetHighlightFields(long nativeClass, boolean e);

    private static native void SetGamma(long nativeClass, double val);

    private static native void SetThinLineAdjustment(long nativeClass, boolean in_grayscale_adjustment, boolean in_black_thresholding);

    /**
     * Java bytes are signed, so channel values above 127 arrive as negatives. For example,
     * (byte)200 is -56 and (byte)255 is -1. The same applies to SetDefaultPageColor.
     */
    private static native void SetBackgroundColor(long nativeClass, byte red, byte green, byte blue, byte alpha);

    private static native void SetDefaultPageColor(long nativeClass, byte red, byte green, byte blue);

    private static native void SetPageTransparencyGrid(long nativeClass, boolean e);

    private static native void RequestRender(long nativeClass);

    private static native boolean IsFinishedRendering(long nativeClass, boolean followProgressiveRender);

    private static native void CancelRendering(long nativeClass);

    private static native void CancelRenderingAsync(long nativeClass);

    private static native void SetOverprint(long nativeClass, int op);

    private static native void SetPathHinting(long nativeClass, boolean e);

    private static native void SetColorPostProcessMode(long nativeClass, int mode);

    private static native int GetColorPostProcessMode(long nativeClass);

    private static native void SetColorPostProcessMapFile(long nativeClass, long cppmapfile);

    private static native void SetColorPostProcessColors(long nativeClass, int a, int b);

    private static native long GetPostProcessedColor(long nativeClass, long color);

    private static native long GetScreenRectForAnnot(long nativeClass, long annot, int page);

    /**
     * The three Update overloads are chosen by argument type and count. An int literal in the
     * second position widens to long and picks the annot form, never the boolean form.
     */
    private static native void Update(long nativeClass, boolean onPageCommitLayer);

    private static native void Update(long nativeClass, long annot);

    private static native void Update(long nativeClass, long annot, int page_num);

    private static native void EnableFloatingAnnotTiles(long nativeClass, long annot, int page_num);

    private static native void ShowAnnotation(long nativeClass, long annot);

    private static native void HideAnnotation(long nativeClass, long annot);

    private static native void UpdatePageLayout(long nativeClass);

    private static native long GetDeviceTransform(long nativeClass, int pageNumber);

    private static native long GetOCGContext(long nativeClass);

    private static native void SetOCGContext(long nativeClass, long ctx);

    private static native void RefreshAndUpdate(long nativeClass, long oBuf);

    private static native void UpdateOCGContext(long nativeClass);

    private static native boolean ShowRect(long nativeClass, int pageNumber, long rect);

    /**
     * The page-specific overload also takes ref_pane. Both overloads report their outcome as a
     * boolean.
     */
    private static native boolean SetZoom(long nativeClass, double zoom, boolean refresh_layout);

    private static native boolean SetZoom(long nativeClass, int page_num, int ref_pane, double zoom, boolean refresh_layout);

    private static native double GetZoom(long nativeClass);

    private static native double GetRefZoom(long nativeClass, int ref_pane);

    private static native double GetRefZoomForPage(long nativeClass, int ref_pane, int page_number);

    private static native int GetRotation(long nativeClass);

    private static native void RotateClockwise(long nativeClass);

    private static native void RotateCounterClockwise(long nativeClass);

    private static native boolean Select(long nativeClass, double x1, double y1, double x2, double y2);

    private static native boolean Select(long nativeClass, double x1, double y1, int page1, double x2, double y2, int page2);

    private static native boolean SelectByRect(long nativeClass, double x1, double y1, double x2, double y2);

    private static native boolean SelectByStruct(long nativeClass, double x1, double y1, double x2, double y2);

    private static native boolean SelectByStructWithSmartSnapping(long nativeClass, double x1, double y1, double x2, double y2);

    private static native boolean SelectBySelection(long nativeClass, long sel);

    private static native boolean SelectByHighlights(long nativeClass, long h);

    private static native long GetSelection(long nativeClass, int page_num);

    private static native int SelectionGetPageNum(long nativeClass);

    private static native double[] SelectionGetQuads(long nativeClass);

    private static native String SelectionGetAsUnicode(long nativeClass);

    private static native String SelectionGetAsHtml(long nativeClass);

    private static native void SelectAll(long nativeClass);

    private static native void ClearSelection(long nativeClass);

    private static native boolean HasSelection(long nativeClass);

    private static native boolean HasSelectionOnPage(long nativeClass, int page_number);

    private static native void GetThumbAsync(long nativeClass, long doc, long callback);

    private static native boolean FindText(long nativeClass, String pattern, boolean match_case, boolean whole_word, boolean search_up, boolean is_reg_expression);

    private static native void TakeSnapshot(long nativeClass, String path);

    private static native void FindTextAsync(long nativeClass, String pattern, boolean match_case, boolean whole_word, boolean search_up, boolean is_reg_expression, int page);

    private static native void FindTextAsync(long nativeClass, String pattern, boolean match_case, boolean whole_word, boolean search_up, boolean is_reg_expression);

    private static native void CancelFindText(long nativeClass);

    private static native double GetFindTextProgress(long nativeClass);

    private static native void SetupThumbnails(long nativeClass, boolean exclusive_thread, boolean use_embedded_thumbs, boolean persistent, int cache_size, long thumb_location, double thumb_ratio);

    private static native void ClearThumbCache(long nativeClass);

    private static native void CancelAllThumbRequests(long nativeClass);

    private static native void DownloaderUpdateOutline(long nativeClass, long hintSet);

    private static native void DownloaderUpdateThumb(long nativeClass, long hintSet, int pageNum, int finished);

    private static native void DownloaderOpened(long nativeClass, long hintSet);

    private static native boolean DownloaderUpdatePage(long nativeClass, long doc, int pageIndex, int finished);

    private static native boolean DownloaderIsCorrectDoc(long nativeClass, long doc);

    private static native void DownloaderFinishedDownload(long nativeClass, long doc);

    private static native void SetCaching(long nativeClass, boolean caching);

    private static native void SetPageViewMode(long nativeClass, int mode);

    private static native void SetPageRefViewMode(long nativeClass, int mode);

    private static native void SetPagePresentationMode(long nativeClass, int mode);

    private static native int GetPageViewMode(long nativeClass);

    private static native int GetPageRefViewMode(long nativeClass);

    private static native int GetPagePresentationMode(long nativeClass);

    private static native void PushViewingStates(long nativeClass);

    private static native void PopViewingStates(long nativeClass, boolean no_pop);

    private static native int GetPagesCount(long nativeClass);

    private static native int GetCurrentPage(long nativeClass);

    private static native boolean SetCurrentPage(long nativeClass, int page_number);

    private static native boolean GotoFirstPage(long nativeClass);

    private static native boolean GotoLastPage(long nativeClass);

    private static native boolean GotoNextPage(long nativeClass);

    private static native boolean GotoPreviousPage(long nativeClass);

    private static native boolean IsThereTextInRect(long nativeClass, double x1, double y1, double x2, double y2);

    private static native void SetPageSpacing(long nativeClass, int horiz_spacing, int vert_spacing, int horiz_spacing_diff_pages, int vert_spacing_diff_pages);

    private static native int[] GetPageSpacing(long nativeClass);

    private static native double GetCanvasWidth(long nativeClass);

    private static native double GetCanvasHeight(long nativeClass);

    private static native double GetHScrollPos(long nativeClass);

    private static native double GetVScrollPos(long nativeClass);

    private static native int NumCells(long nativeClass);

    private static native void OpenURL(long nativeClass, String url, String password, String dir, long pdfdoc);

    private static native void OpenUniversalDocument(long nativeClass, long file, long pdf_doc);

    private static native void OpenUniversalDocumentNoDoc(long nativeClass, long sec_options);

    private static native void SetDoc(long nativeClass, long pdfdoc);

    private static native long GetDoc(long nativeClass);

    private static native void OnSize(long nativeClass, int cx, int cy, int cell_width, boolean use_cell_width);

    private static native double[] GetPageRects(long nativeClass, double sel_x1, double sel_y1, double sel_x2, double sel_y2);

    private static native void OnScroll(long nativeClass, int x, int y, boolean is_program_scroll);

    private static native void SetDevicePixelDensity(long nativeClass, double hdpi, double vdpi);

    private static native int GetPageNumberFromScreenPt(long nativeClass, double x, double y);

    private static native PDFViewCtrl.LinkInfo GetLinkAt(long nativeClass, int x, int y);

    private static native void SetPageBorderVisibility(long nativeClass, boolean show_page_border);

    private static native double[] GetPageRectsOnCanvas(long nativeClass, int page_num);

    private static native double[] GetVisiblePageRect(long nativeClass, int page_num);

    private static native int GetSelectionBeginPage(long nativeClass);

    private static native int GetSelectionEndPage(long nativeClass);

    private static native void SetViewerCache(long nativeClass, int cache_lower_highres, boolean has_horiz_text);

    private static native double[] ConvScreenPtToCanvasPt(long nativeClass, double x, double y);

    private static native double[] ConvCanvasPtToScreenPt(long nativeClass, double x, double y);

    private static native double[] ConvScreenPtToPagePt(long nativeClass, double x, double y, int page_number);

    private static native double[] ConvPagePtToScreenPt(long nativeClass, double x, double y, int page_number);

    private static native double[] ConvCanvasPtToPagePt(long nativeClass, double x, double y, int page_number);

    private static native double[] ConvPagePtToCanvasPt(long nativeClass, double x, double y, int page_number);

    /**
     * These canvas_id overloads have the same argument shape as the page_number conversions below,
     * and the method name alone selects the meaning of the int. Passing a page number here would
     * treat it as a canvas id.
     */
    private static native double[] ConvScreenPtToCanvasPt(long nativeClass, double x, double y, int canvas_id);

    private static native double[] ConvCanvasPtToScreenPt(long nativeClass, double x, double y, int canvas_id);

    private static native int GetCurCanvasId(long nativeClass);

    private static native int GetNextCanvasId(long nativeClass, int canvas_id);

    private static native int GetPrevCanvasId(long nativeClass, int canvas_id);

    private static native long[] GetAllCanvasPixelSizes(long nativeClass);

    private static native void PrepareWords(long nativeClass, int page_num);

    private static native boolean WereWordsPrepared(long nativeClass, int page_num);

    private static native void PrepareAnnotsForMouse(long nativeClass, int page_num, double x, double y);

    private static native boolean WereAnnotsForMousePrepared(long nativeClass, int page_num);

    private static native int GetAnnotTypeUnder(long nativeClass, double sc_x, double sc_y);

    private static native void ExecuteAction(long nativeClass, long action);

    private static native void SetDrawAnnotations(long nativeClass, boolean draw_annots_and_widgets);

    private static native long GetExternalAnnotManager(long nativeClass, String first);

    private static native long[] GetAnnotationsOnPage(long nativeClass, int page_num);

    private static native long[] GetAnnotationListAt(long nativeClass, int page_num, int screen_x, int screen_y, int sensitivity);

    private static native long GetAnnotationAt(long nativeClass, int screen_x, int screen_y, double distance_threshold, double minimum_line_weight);

    private static native void EnableUndoRedo(long nativeClass);

    private static native String Undo(long nativeClass);

    private static native String Redo(long nativeClass);

    private static native String GetNextUndoInfo(long nativeClass);

    private static native String GetNextRedoInfo(long nativeClass);

    private static native void RevertAllChanges(long nativeClass);

    /**
     * The wait is given in milliseconds, and the boolean result reports whether the lock was
     * taken. DocTryLockRead follows the same shape for read access.
     */
    private static native boolean DocTryLock(long nativeClass, int millis);

    private static native void DocLock(long nativeClass, boolean stop_render);

    private static native void DocUnlock(long nativeClass);

    private static native boolean DocTryLockRead(long nativeClass, int millis);

    private static native void DocLockRead(long nativeClass);

    private static native void DocUnlockRead(long nativeClass);

    private static native void UpdateField(long nativeClass, long field);

    private static native int[] GetVisiblePages(long nativeClass);

    private static native void PurgeMemory(long nativeClass);

    private static native void SetMemInfo(long nativeClass, double cpu_time_mem, double gpu_mem);

    private static native void SetTileSize(long nativeClass, int s);

    private static native long SetJavaScriptEventCallback(long nativeClass, ConversionEventType event,
                                                          Object callback);

    private static native void DoProgressiveRender(long nativeClass);

    private static native void SetPageBox(long nativeClass, int page_box_flag);

    private static native int GetPageBox(long nativeClass);

    private static native void SetHorizontalAlign(long nativeClass, int horizontal_align_flag);

    private static native void SetVerticalAlign(long nativeClass, int vertical_align_flag);

    private static native void SetRightToLeftLanguage(long nativeClass, boolean flag);

    private static native void SetTextSelectionMode(long nativeClass, int flag);

    private static native void SetUrlExtraction(long nativeClass, boolean url);

    private static native int GetCellSideLength(long nativeClass);

    private static native int GetCellPerCol(long nativeClass);

    private static native int GetCellPerRow(long nativeClass);

    private static native int GetTilingRegionWidth(long nativeClass);

    private static native int GetTilingRegionHeight(long nativeClass);

    private static native boolean SmartZoom(long nativeClass, int x, int y);

    private static native void DestroyRenderData(long nativeClass, long scratchPad, long border,
                                                 long curve,
                                                 long screenPts, long canvasPts, long region);


    /**
     * Uses Java's remainder, which keeps the sign of the dividend. -3 % 2 is -1, so negative odd
     * numbers are still reported as not even, and -4 is even.
     */
    private boolean isEven(int num) {
        return (num % 2 == 0);
    }

    /**
     * Reads the whole stream into one String and always closes the stream passed in, whether
     * reading succeeds or fails. A null stream yields "" without touching anything.
     */
    private static String readStream(InputStream is) {
        if (is == null)
            return "";

        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line;
        try {

            // No charset is given, so bytes are decoded with the platform default charset.
            br = new BufferedReader(new InputStreamReader(is));
            // readLine strips line terminators and nothing is appended between lines. "a\nb"
            // therefore becomes "ab", and a caller that needs line structure cannot recover it
            // from the result.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            // The exception is logged, not rethrown. The method goes on to return whatever was
            // read before the failure, which may be an empty or partial string.
            e.printStackTrace();
        } finally {
            // br is still null only if constructing the reader failed. In that case only the raw
            // stream is closed below.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The raw stream is closed here on every path, including when br was never created.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The result cannot be null. Empty input, null input and an immediate read failure all
        // produce "", so callers cannot tell them apart.
        return sb.toString();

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
                                canvasOverlay.setRunning(true);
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
                                canvasOverlay.setRunning(true);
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
            canvasOverlay.setRunning(false);
            invalidate();
        }
    }

	/**
	 * Password prompt for an encrypted document. A correct password passes the unlocked document
	 * to setDocHelper. After three failures, or any exception, the dialog closes with a short
	 * message.
	 */
	private class PasswordDialog extends AlertDialog
	{
		private int mFailedAttempts = 0;
		private PDFDoc mDoc = null;
		private EditText mInput;

		PasswordDialog(Context ctx)
		{
			super(ctx);
			setTitle("Password");

			mInput = new EditText(ctx);
			mInput.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			mInput.setSingleLine();
			TransformationMethod transformation = new PasswordTransformationMethod();
			mInput.setTransformationMethod(transformation);
			mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				    // IME_NULL or DONE from the keyboard, or a hardware Enter key, submits the
				    // password. Other actions are left to the system.
				    boolean handled = false;
				    if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE ||
				    	(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				    	submitPassword();
				        handled = true;
				    }
				    return handled;
				}
			});

			setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialogInterface) {
					Button b = PDFViewCtrl.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					if (b == null)
						return;
					// This replaces the click listener AlertDialog installed on the button, so OK
					// no longer dismisses the dialog by itself. submitPassword then decides, which
					// lets a wrong password be retried. The button exists only once the dialog is
					// shown, so this cannot be done in the constructor.
					b.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View view) {
		                	submitPassword();
		                }
		            });
				}
			});

			setView(mInput, 8, 8, 8, 8);

			// The empty listeners are still needed because AlertDialog only creates a button that
			// has been set. OK's real handler is attached in onShow.
			setButton(BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			});

			setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			});
		}

		private void submitPassword() {
			// The count goes up before the unlock attempt, so the third wrong entry gives up. It
			// goes back to zero only in setDocument.
			++mFailedAttempts;
			String password = mInput.getText().toString();

			try {
				if (mDoc != null) {
					if (mDoc.unlockWithPassword(password)) {
						dismiss();
						PDFViewCtrl.this.setDocHelper(mDoc, false);
					} else {
						mInput.setText("");
						// Comparing with == means the dialog gives up exactly on the third
						// failure.
						if (mFailedAttempts == 3) { // give up
							dismiss();

							Toast toast = Toast.makeText(getContext(), "Opening document failed - incorrect password.", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					}
				} else {
					// With no document set, submitting just closes the dialog.
					dismiss();
				}
			} catch (Exception error) {
				dismiss();

				Toast toast = Toast.makeText(getContext(), "Opening document failed - unknown reason.", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

		public void setDocument(PDFDoc doc)
		{
			mDoc = doc;
			mFailedAttempts = 0;
		}

		@Override
		public void show()
		{
			// The field is cleared on every show, so an earlier entry never carries over.
			mInput.setText("");
			super.show();
		}
	}

	private static class ConversionEventHandler extends Handler {
		private final WeakReference<PDFViewCtrl> mControl;

		ConversionEventHandler(PDFViewCtrl ctrl) {
			mControl = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage(Message message) {
			PDFViewCtrl ctrl = mControl.get();
			if (ctrl != null && message.obj instanceof Vector) {
				// Payload layout: event code, document handle, page, page count, message text,
				// sequence number.
				Vector data = (Vector) message.obj;
				ConversionEventType event = ConversionEventType.fromValue((Integer) data.elementAt(0));
				Long docHandle = (Long) data.elementAt(1);
				Integer page = (Integer) data.elementAt(2);
				Integer pageCount = (Integer) data.elementAt(3);
				String text = (String) data.elementAt(4);
				// events from an earlier conversion carry an older sequence number
				if (((Integer) data.elementAt(5)).intValue() != ctrl.docVersion) {
					Log.i("UNIVERSAL", "Got Event for conversion but sequence number doesn't match");
					return;
				}
				if (event != ConversionEventType.FAILED && !ctrl.isDownloaderCorrectDoc(docHandle.longValue())) {
					return;
				}
				if (event == ConversionEventType.PAGE) {
					if (ctrl.canvasOverlay.conversion != null) {
						ctrl.canvasOverlay.enqueue(docHandle.longValue(), page.intValue(), pageCount.intValue(), text);
						// While a gesture is in progress or rendering is paused, streamed pages
						// are only queued. They are flushed on a later event.
						if (!ctrl.scrollState.animating && !ctrl.pageSnapEnabled) {
							ctrl.canvasOverlay.processQueue();
						}
					} else {
						ctrl.lastDocPages++;
						// Clamped so a repeated or extra page event cannot report more converted
						// pages than the total.
						if (ctrl.lastDocPages > ctrl.pageCount) {
							ctrl.lastDocPages = ctrl.pageCount;
						}
						ctrl.downloaderUpdatePage(docHandle.longValue(), page.intValue(), pageCount.intValue());
						try {
							ctrl.updatePageLayout();
						} catch (PDFNetException e) {
						}
					}
				} else if (event == ConversionEventType.THUMB) {
					ctrl.downloaderUpdateThumb(docHandle.longValue(), page.intValue(), pageCount.intValue());
				} else if (event == ConversionEventType.OUTLINE) {
					ctrl.downloaderUpdateOutline(docHandle.longValue());
				} else if (event == ConversionEventType.FINISHED) {
					if (ctrl.canvasOverlay.conversion != null) {
						ctrl.canvasOverlay.setPendingId(docHandle.longValue());
						if (!ctrl.scrollState.animating && !ctrl.pageSnapEnabled) {
							ctrl.canvasOverlay.finishPending();
						}
					} else {
						ctrl.downloaderFinished(docHandle.longValue());
					}
				} else if (event == ConversionEventType.FAILED) {
					if (ctrl.canvasOverlay.conversion != null) {
						ctrl.canvasOverlay.reset();
						if (ctrl.canvasListeners != null) {
							for (Iterator iterator = ctrl.canvasListeners.iterator(); iterator.hasNext();) {
								ConversionStatusListener listener = (ConversionStatusListener) iterator.next();
								listener.onConversionStatus(ConversionStatus.FAILED, 0);
							}
						}
					}
				} else if (event == ConversionEventType.OPENED) {
					// The converted document is attached before it is opened. A failure to open is
					// only logged, and conversion state is left as it is.
					ctrl.downloaderOpened(docHandle.longValue());
					try {
						ctrl.openDocumentById(docHandle.longValue());
					} catch (PDFNetException error) {
						error.printStackTrace();
					}
				}
				// conversionInProgress is cleared only after the event-specific handling above has
				// run.
				if (event == ConversionEventType.FINISHED || event == ConversionEventType.FAILED) {
					ctrl.docOpen = false;
				}
				// Conversion listeners and the delayed refresh apply only to the non-streaming
				// path. Streaming documents get their events through streamingLoader and the
				// download listeners.
				if (ctrl.canvasOverlay.conversion == null) {
					if (event == ConversionEventType.PAGE || event == ConversionEventType.FINISHED || event == ConversionEventType.NAMED_DESTS || event == ConversionEventType.THUMB
							|| event == ConversionEventType.OUTLINE || event == ConversionEventType.FAILED) {
						if (ctrl.annotListeners != null) {
							for (Iterator iterator = ctrl.annotListeners.iterator(); iterator.hasNext();) {
								AnnotationListener listener = (AnnotationListener) iterator.next();
								listener.onAnnotationEvent(event, page, ctrl.lastDocPages, ctrl.pageCount, text);
							}
						}
						if (ctrl.listener != null) {
							ctrl.listener.onConversionEvent(event, page.intValue(), ctrl.lastDocPages, ctrl.pageCount, text);
						}
					}
					// Refreshes are coalesced: at most one is pending at a time, 200 ms after the
					// first event that asks for it.
					if (!ctrl.dispatchHandler.hasMessages(0)) {
						ctrl.dispatchHandler.sendEmptyMessageDelayed(0, 200L);
					}
				}
			}
		}
	}

	private static class FindTextHandler2 extends Handler {
		private final WeakReference<PDFViewCtrl> mControl;

		FindTextHandler2(PDFViewCtrl ctrl) {
			mControl = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage(Message message) {
			PDFViewCtrl ctrl = mControl.get();
			if (ctrl != null && message.obj instanceof Vector) {
				Vector data = (Vector) message.obj;
				boolean invalidInput = false;
				// Payload layout: a found flag, then the Selection to show when found.
				boolean found = (Boolean) data.elementAt(0);
				Selection selection = (Selection) data.elementAt(1);
				synchronized (mControl.get()) {
					ctrl.findTextPending--;
				}
				if (ctrl.findTextThread != null) {
					ctrl.findTextThread.interrupt();
				}
				// A result ends the search, so any queued progress update is dropped. This keeps
				// progress from arriving after the result.
				ctrl.findTextHandler2.removeMessages(0);
				if (found) {
					ctrl.selectBySelection(selection);
					// The engine has moved to the result; its scroll position is re-applied so
					// layout and drawing pick up the selection.
					ctrl.scrollTo(ctrl.getHScrollPosInternal(), ctrl.getVScrollPosInternal());
					ctrl.invalidate();
					if (ctrl.findTextListener != null) {
						ctrl.findTextListener.onFindTextResult(FindTextResult.FOUND);
					}
				} else {
					boolean cancelled;
					synchronized (this) {
						if (ctrl.findTextCancelled) {
							ctrl.findTextCancelled = false;
							cancelled = true;
						} else {
							cancelled = false;
						}
						if (ctrl.findTextWasCancelled) {
							ctrl.findTextWasCancelled = false;
							invalidInput = true;
						}
					}
					if (ctrl.findTextListener != null) {
						// Cancellation takes priority over invalid input, and both take priority
						// over NOT_FOUND. Each flag is reset as it is read, so it affects only one
						// result.
						if (cancelled) {
							ctrl.findTextListener.onFindTextResult(FindTextResult.CANCELED);
						} else if (invalidInput) {
							ctrl.findTextListener.onFindTextResult(FindTextResult.INVALID_INPUT);
						} else {
							ctrl.findTextListener.onFindTextResult(FindTextResult.NOT_FOUND);
						}
					}
				}
			}
		}
	}

	private static class PageChangeHandler extends Handler {
		private final WeakReference<PDFViewCtrl> mControl;

		PageChangeHandler(PDFViewCtrl ctrl) {
			mControl = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage(Message message) {
			PDFViewCtrl ctrl = mControl.get();
			if (ctrl != null && ctrl.findTextListeners != null) {
				ctrl.currentPageIndex = ctrl.getCurrentPage();
				// Phases work as a small state machine: BEGIN is reported once and moves to
				// ONGOING, and END is reported once and moves to SILENT. A page change seen while
				// SILENT is reported as END, so a jump with no scroll still notifies listeners.
				if (ctrl.mPreviousPage != ctrl.currentPageIndex || ctrl.scrollPhase == ScrollPhase.BEGIN || ctrl.scrollPhase == ScrollPhase.END) {
					if (ctrl.mPreviousPage != ctrl.currentPageIndex && ctrl.scrollPhase == ScrollPhase.SILENT) {
						ctrl.scrollPhase = ScrollPhase.END;
					}
					int previousPage = ctrl.mPreviousPage;
					ctrl.mPreviousPage = ctrl.currentPageIndex;
					ScrollPhase phase = ctrl.scrollPhase;
					if (phase == ScrollPhase.BEGIN) {
						for (Iterator iterator = ctrl.findTextListeners.iterator(); iterator.hasNext();) {
							PageChangeListener listener = (PageChangeListener) iterator.next();
							// At BEGIN the page has not changed yet, so the old page is passed as
							// both arguments.
							listener.onPageChanged(previousPage, previousPage, ScrollPhase.BEGIN);
						}
						ctrl.scrollPhase = ScrollPhase.ONGOING;
					} else if (phase == ScrollPhase.ONGOING) {
						for (Iterator iterator = ctrl.findTextListeners.iterator(); iterator.hasNext();) {
							PageChangeListener listener = (PageChangeListener) iterator.next();
							listener.onPageChanged(previousPage, ctrl.currentPageIndex, ScrollPhase.ONGOING);
						}
					} else if (phase == ScrollPhase.END) {
						// The phase is set to SILENT before the callbacks run, so a listener that
						// triggers another page message does not get END twice.
						ctrl.scrollPhase = ScrollPhase.SILENT;
						for (Iterator iterator = ctrl.findTextListeners.iterator(); iterator.hasNext();) {
							PageChangeListener listener = (PageChangeListener) iterator.next();
							listener.onPageChanged(ctrl.currentPageIndex, ctrl.currentPageIndex, ScrollPhase.END);
						}
					}
				}
			}
		}
	}

	/**
	 * The PageStateHandler forwards scroll state messages to the state listener.
	 */
	private static class PageStateHandler extends Handler {

		private final WeakReference<PDFViewCtrl> ctrlRef;

		PageStateHandler (final PDFViewCtrl ctrl) {
			ctrlRef = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage (final Message msg) {
			// Pass the event forward; message 0 marks the start of scrolling.
			final PDFViewCtrl ctrl = ctrlRef.get();
			if (ctrl != null && ctrl.mStateListener != null) {
				if (msg.what == 0) {
					ctrl.mStateListener.onScrollStart();
				} else {
					ctrl.mStateListener.onScrollEnd();
				}
			}
		}

	}

	/**
	 * Notifies the ready listeners once when requested, then refreshes the canvas overlay.
	 */
	private static class ReadyNotificationHandler extends Handler {

		private final WeakReference<PDFViewCtrl> ctrlRef;

		ReadyNotificationHandler (final PDFViewCtrl ctrl) {
			ctrlRef = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage (final Message msg) {
			final PDFViewCtrl ctrl = ctrlRef.get();
			if (ctrl != null) {
				if (ctrl.changeListeners != null && ctrl.needsLayout) {
					ctrl.needsLayout = false;
					for (ReadyListener readyListener : ctrl.changeListeners) {
						readyListener.onReady();
					}
				}
				ctrl.canvasOverlay.startRender();
			}
		}

	}

	/**
	 * The <code>PageChangeListener</code> interface allows application
	 * to be notified when the current page changes.
	 */
	public interface PageChangeListener {

		/**
		 * Called when the current page changes.
		 *
		 * @param oldPage the previous page.
		 * @param newPage the current page.
		 * @param scrollPhase phase in which the page has changed.
		 */
		void onPageChanged(int oldPage, int newPage, ScrollPhase scrollPhase);
	}

	/**
	 * Receives render results (annotation bitmaps, tiles and thumbnails) from native code.
	 */
	class RenderCallback {
		@SuppressLint("DefaultLocale")
		private void AnnotBitmapProc(PDFViewCtrl ctrl, int type, int[] data, int width, int height, int texture_type, int page_num, int annot_index, long id, long offset, long structure, int wordIndex, int xoff, int yoff, int sequence) {
			if (debugLogging) {
				Log.d("annotlayer", "operation: " + type);
				Log.d("annotlayer", String.format("w: %d, h: %d, pg: %d", width, height, page_num));
				Log.d("annotlayer", String.format("annot_index %d, key %d, x: %d, y: %d, xOff: %d, yOff: %d", annot_index, id, offset, structure, wordIndex, xoff));
			}

			// Types 128 to 132 change tiles that are already cached and carry no pixels. Every
			// other type delivers pixel data.
			if (type == 128) {
				if (!tileCache.acceptsSequence(sequence)) {
					// If the sequence does not match, the tiles have been redrawn
					return;
				}
				// pageLock guards every tileCache change, both here and in the pixel path below.
				pageLock.lock();
				try {
					tileCache.updateTileBounds(id, page_num,
							wordIndex, xoff,
							(int) offset, (int) structure,
							width, height);
				} catch (Exception e) {
					if (debugLogging) e.printStackTrace();
				} finally {
					pageLock.unlock();
				}
			} else if (type == 132) {
				if (!tileCache.acceptsSequence(sequence)) {
					// If the sequence does not match, the tiles have been redrawn
					return;
				}
				pageLock.lock();
				try {
					tileCache.updateTileSize(id, page_num, width);
				} catch (Exception e) {
					if (debugLogging) e.printStackTrace();
				} finally {
					pageLock.unlock();
				}
			} else if (type == 129) {
				removeTileProc(-1, id, page_num, sequence, 1);
			} else if (type == 130) {
				// Passing -1 for the id and the page leaves no filter on either, unlike 129, which
				// passes both.
				removeTileProc(-1, -1L, -1, sequence, 1);
			} else if (type == 131) {
				dispatchHandler.sendEmptyMessage(0);
				postInvalidate();
			} else {
				// While the view is being destroyed, results are dropped before any bitmap is
				// allocated.
				if (destroying) {
					if (debugLogging2) {
						logMessage(Log.INFO, String.format("Ignore annotation %d due to out of memory", annot_index), getCallerLine(false));
					} else {
						Log.e("PDFNet", String.format("Ignore annotation %d due to out of memory", annot_index));
					}
					return;
				}
				// While isPinchingFree() holds, results for pages in the visible range are
				// dropped. The range runs from firstVisiblePage2 to lastVisiblePage, both ends
				// included.
				if (isPinchingFree() && (page_num >= firstVisiblePage2 && page_num <= lastVisiblePage)) {
					return;
				}
				// An empty buffer counts as a failed allocation. A memory purge is requested and
				// nothing is cached.
				if (data == null || data.length == 0) {
					if (debugLogging2) {
						logMessage(Log.INFO, String.format("Null buffer, will invoke purge memory", annot_index), getCallerLine(false));
					} else {
						Log.e("PDFNet", "not enough memory to allocate the bitmap");
					}

					handler.requestUpdate();
					return;
				}

				Bitmap bitmap = null;
				PageBitmap page_bitmap = null;
				// Types 1 and 2 become ARGB_8888 bitmaps, reusing a pooled bitmap of the same size
				// when one exists. Types 3 and 4 keep the raw int array. For any other type both
				// stay null and still reach addTile.
				if (type == 1 || type == 2) {
					bitmap = ResourceManager.getInstance().getBitmap(width, height);
					if (bitmap == null) {
						try {
							bitmap = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
						}
						catch (OutOfMemoryError e) {
							if (debugLogging2) {
								logMessage(Log.INFO, "Can't create bitmap due to out of memory:" + annot_index, getCallerLine(false));
							} else {
								Log.e("PDFNet", "Can't create bitmap due to out of memory:" + annot_index);
							}
							handler.requestUpdate();
							return;
						}
					}
					else {
						// The stride equals width and the whole area is rewritten, so no pixels
						// from the bitmap's earlier use remain. This needs data.length of at least
						// width * height.
						bitmap.setPixels(data, 0, width, 0, 0, width, height);
					}

					page_bitmap = new PageBitmap(bitmap);
					// Left and top are wordIndex and xoff, extended by width and height. For
					// example, 10, 20 and 256x256 give (10,20)-(266,276).
					page_bitmap.setBounds(new android.graphics.Rect((int) (wordIndex + 0.5), (int) (xoff + 0.5), (int) (wordIndex + width + 0.5), (int) (xoff + height + 0.5)));
				}
				else if (type == 3 || type == 4) {
					page_bitmap = new PageBitmap(data);
					page_bitmap.setFlag(type == 4);
					// Here offset and structure give the origin, and wordIndex and xoff give the
					// extent. For example, 5, 7, 100 and 50 give (5,7)-(105,57).
					page_bitmap.setBounds(new android.graphics.Rect((int) offset, (int) structure, (int) (wordIndex + offset), (int) (xoff + structure)));
				}

				pageLock.lock();

				if (debugLogging) {
					Log.i("annotlayer", String.format("Got tile: page %d - index %d - sequence %d", page_num, annot_index, sequence));
				}

				try {
					Log.d("annotlayer", "addTile core w: " + width + " h:" + height);
					// Only types 2 and 4 are flagged as premultiplied.
					boolean is_premul = type == 2 || type == 4;
					tileCache.addTile(id, page_num, wordIndex, xoff, (int) offset, (int) structure, width, height, bitmap, page_bitmap, sequence, 1, is_premul, annot_index);
				}
				catch (Exception e) {
					if (debugLogging) e.printStackTrace();
				}
				catch (OutOfMemoryError e) {
					if (debugLogging2) {
						logMessage(Log.INFO, "Will invoke purge memory when batch of tiles is done", getCallerLine(false));
					} else {
						Log.e("PDFNet", "Will invoke purge memory when batch of tiles is done");
					}

					handler.requestUpdate();
				}
				finally {
					pageLock.unlock();
				}


				// This runs after the lock is released, even when addTile failed, and page_bitmap
				// may be null.
				if (listener != null) {
					listener.onActionResult(page_num, id, PageBitmap.unwrap(page_bitmap));
				}
			}
		}

		@SuppressLint("DefaultLocale")
		private void DeluxeCreateTileProc(PDFViewCtrl ctrl, int[] data, int width, int height, int len, int page_num, long id, long offset, int structure, int wordIndex, int xoff, int yoff, int sequence, int type, int sequence2) {
			if (destroying) {
				if (debugLogging2) {
					logMessage(Log.INFO, String.format("Ignore Tile %d due to out of memory", structure), getCallerLine(false));
				} else {
					Log.e("PDFNet", String.format("Ignore Tile %d due to out of memory", structure));
				}
				return;
			}
			// Type 3 delivers a thumbnail rather than a page tile.
			if (isPinchingFree() && type != 3 && page_num >= firstVisiblePage2 && page_num <= lastVisiblePage) {
				return;
			}
			if (data == null || data.length == 0) {
				if (debugLogging2) {
					logMessage(Log.INFO, String.format("Null buffer, will invoke purge memory", structure), getCallerLine(false));
				} else {
					Log.e("PDFNet", "not enough memory to allocate the bitmap");
				}

				handler.requestUpdate();
				return;
			}

			Bitmap bitmap = ResourceManager.getInstance().getBitmap(width, height);
			if (bitmap == null) {
				try {
					bitmap = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
				}
				catch (OutOfMemoryError e) {
					if (debugLogging2) {
						logMessage(Log.INFO, "Can't create bitmap due to out of memory:" + structure, getCallerLine(false));
					} else {
						Log.e("PDFNet", "Can't create bitmap due to out of memory:" + structure);
					}

					handler.requestUpdate();
					return;
				}
			}
			else {
				bitmap.setPixels(data, 0, width, 0, 0, width, height);
			}

			Rect media = null;
			Rect crop  = null;

			// Type 3 reads the page boxes under the document read lock. If reading fails, the
			// empty Rects created first are kept, so addThumbnail never receives null.
			if (type == 3) {
				boolean locked = false;
				try {
					media = new Rect();
					crop  = new Rect();
					lockDocumentRead();
					locked = true;
					Page page = getDoc().getPage(page_num);

					media = page.getMediaBox();
					crop = page.getBox(getPageBox());
				}
				catch (Exception e) {
				}
				finally {
					// Only release the read lock if it was acquired.
					if (locked) {
						unlockDocumentRead();
					}
				}
			}

			pageLock.lock();

			if (debugLogging) {
				Log.i("TILES", String.format("Got tile: page %d - id %d - sequence %d", page_num, structure, sequence2));
			}

			// The first tile seeds the cache sequence one below its own. For example, a sequence2
			// of 7 stores 6.
			if (!tileCache.initialized) {
				tileCache.initialized = true;
				tileCache.sequence = sequence2 - 1;
			}
			try {
				if (type == 3) {
					pageCache.addThumbnail(page_num, width, height, bitmap, media, crop);
					if (debugLogging) {
						Log.d(className, "received thumbnails for page: " + page_num);
					}
				}
				else {
					// The page entry keyed by yoff is created on demand before the tile is added.
					if(tileCache.getPage(yoff) == null){
						tileCache.createPage(yoff);
					}
					tileCache.addTileToPage(structure, page_num, id, offset, wordIndex, xoff, width, height, bitmap, sequence2);
				}
			}
			catch (Exception e) {
				if (debugLogging) e.printStackTrace();
			}
			catch (OutOfMemoryError e) {
				if (debugLogging2) {
					logMessage(Log.INFO, "Will invoke purge memory when batch of tiles is done", getCallerLine(false));
				} else {
					Log.e("PDFNet", "Will invoke purge memory when batch of tiles is done");
				}

				handler.requestUpdate();
			}
			finally {
				pageLock.unlock();
			}

			// Thumbnails only trigger a redraw. Page-rect bookkeeping runs only when sequence is
			// 0.
			if(type == 3) {
				postInvalidate();
			} else if (sequence == 0) {
				// bitmapLock guards pageRects, cachedPageList and mIsZoomedOut.
				bitmapLock.lock();
				try {
					mIsZoomedOut = true;
					android.graphics.Rect rect = pageRects.get(page_num);
					if (rect != null) {
						// While changeCollection exists and is not loaded, the rect is kept and
						// the page is queued in cachedPageList. Otherwise the rect goes back to
						// the pool, and the queue is emptied once no rects remain.
						if(	changeCollection != null && !changeCollection.isLoaded() ){
							cachedPageList.add(page_num);
						} else {
							RectPool.getInstance().release(rect);
							pageRects.remove(page_num);
							if (pageRects.size()==0) {
								cachedPageList.clear();
							}
						}
					}
				} finally {
					bitmapLock.unlock();
				}

				// Type 0 also sends message 1 to dispatchHandler.
				if (type == 0) {
					dispatchHandler.sendEmptyMessage(1);
				}

				postInvalidate();
			}

			if (debugLogging2 || debugLogging) {
				// Dividing by 1048576 turns bytes into whole MiB. For example, 3,500,000,000 bytes
				// logs as 3337MB.
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
				if (activityManager != null) {
					activityManager.getMemoryInfo(mi);
					if (debugLogging2) {
						logMessage(1, "available memory size: " + mi.availMem/1048576L + "MB, native heap allocated size: " + Debug.getNativeHeapAllocatedSize()/1048576L + "MB", getCallerLine(false));
					}
				}
				if (debugLogging) {
					Log.v("MemorySize", "available memory size: " + mi.availMem / 1048576L + "MB");
					Log.v("MemorySize", "native heap allocated size: " + Debug.getNativeHeapAllocatedSize() / 1048576L + "MB");
				}
			}
		}

		private void RemoveTileProc(final int page_num, final long id, final int type, final int sequence) {
			// This forwards with 0 as the last argument, while the annotation path passes 1.
			removeTileProc(page_num, id, type, sequence, 0);
		}

	
    	private static final int TILE_TYPE_FINAL_RENDER       = 0;
    	private static final int TILE_TYPE_PROGRESSIVE_RENDER = 1;
    	private static final int TILE_TYPE_OFFSCREEN_RENDER   = 2;
    	private static final int TILE_TYPE_LOW_RES_PREVIEW    = 3;

    	private static final int ANNOT_OPERATION_NORMAL_ANNOT_BITMAP     = 1;
    	private static final int ANNOT_OPERATION_MULT_BLEND_ANNOT_BITMAP = 2;
    	private static final int ANNOT_OPERATION_NORMAL_ANNOT_VECTOR     = 3;
    	private static final int ANNOT_OPERATION_MULT_BLEND_ANNOT_VECTOR = 4;
    	private static final int ANNOT_OPERATION_RESIZE_ANNOT_BITMAP    = 128;
    	private static final int ANNOT_OPERATION_REMOVE_ANNOT_BITMAP    = 129;
    	private static final int ANNOT_OPERATION_CLEAR_ALL_ANNOT_BITMAPS= 130;
    	private static final int ANNOT_OPERATION_ANNOT_RENDERS_COMPLETE = 131;
    	private static final int ANNOT_OPERATION_REINDEX_ANNOT_BITMAP   = 132;
    


        // Called from native code when tiles or thumbnails have to be dropped from the caches.
        private void removeTileProc(int pageNum, final long tileId, int pageId, int docId, final int type) {
            try {
                pageLock.lock();

                if (type == 0) {
                    tileCache.removePending = true;
                    tileCache.removeSequence = docId;
                } else if (type == 1) {
                    if (!tileCache.isSequenceValid(docId))
                        return;
                }

                try {
                    if (pageId <= 0 || tileId > 0) {
                        if (tileCache.shouldSkip(type)) {
                            return;
                        }

                        if (pageNum < 0 && tileId < 0) {
                            if (debugLogging) {
                                Log.i("TILES", String.format("Removing all tiles - sequence %d, doc %s", new Object[]{Integer.valueOf(docId), PDFViewCtrl.this.doc.getDocumentId()}));
                            }
                            tileCache.removeAll(type);

                            if (type == 1) {
                                tileCache.clearedSequence = docId;
                            }
                        } else {
                            // A single tile on an unknown page (negative pageNum) is removed only
                            // for type 1. Type 0 calls that reach this branch do nothing.
                            if (pageNum < 0 && tileId >= 0 && pageId > 0) {
                                if (type == 1) {
                                    tileCache.removeTile(pageId, tileId, docId, type);
                                }
                            } else {
                                if (pageNum > 0 && tileId < 0) {
                                    double[] pageScreenRects = getCanvasPageRects(pageNum);

                                    // The rects come in records of five doubles, and only the
                                    // first value of each record is read, as a page number.
                                    for (int i = 0; i < pageScreenRects.length; i += 5) {
                                        if (debugLogging) {
                                            Log.i("TILES", String.format("Removing page %d - sequence %d, doc %s", new Object[]{Integer.valueOf((int) pageScreenRects[i]), Integer.valueOf(docId), PDFViewCtrl.this.doc.getDocumentId()}));
                                        }
                                        tileCache.removePage((int) pageScreenRects[i], type);
                                    }
                                } else if (pageNum >= 0 && tileId >= 0) {
                                    tileCache.removeTile(pageId, tileId, docId, type);
                                    if (debugLogging) {
                                        Log.i("TILES", String.format("Removing page %d - id %d, sequence %d, tile count %d, doc %s", new Object[]{Integer.valueOf(pageId), Long.valueOf(tileId), Integer.valueOf(docId), Integer.valueOf(tileCache.getTileCount()), PDFViewCtrl.this.doc.getDocumentId()}));
                                    }
                                }
                            }
                        }
                    } else {
                        // Reached when pageId is positive and tileId is not, so the call refers to
                        // a thumbnail rather than a tile.
                        pageCache.removeThumb(pageId);

                        if (debugLogging) {
                            Log.i("TILES", String.format("Removing thumb - id %d, thumb count %d, doc %s", new Object[]{Integer.valueOf(pageId), Integer.valueOf(pageCache.getThumbCount()), PDFViewCtrl.this.doc.getDocumentId()}));
                        }
                    }
                } catch (Exception e) {
                    Log.e("TILES", "Error in remove tile proc!!!! " + e.toString());
                }
            } finally {
                pageLock.unlock();
            }
        }

        /**
         * Tile memory is limited by the heap space reported as available right now.
         */
        private long GetAvailableTileBytes() {
            return getAvailableHeapSize();
        }

        private void RenderBegin(PDFViewCtrl ctrl, boolean justRender) {
            // Dropping queued messages first keeps at most one progressive-render loop pending.
            // RenderEnd removes them again to stop the loop.
            renderHandler.removeMessages(0);
            renderHandler.sendEmptyMessageDelayed(0, renderDelay);

            if (justRender) {
                if (mStateListener != null) {
                    // Message 0 reports render start and message 1 reports render end. Both are
                    // sent only for a plain render and only when a listener is set.
                    layoutHandler.sendEmptyMessage(0);
                }
            }
        }

        private void RenderEnd(boolean justRender) {
            renderHandler.removeMessages(0);
            if (justRender) {
                if (mStateListener != null) {
                    layoutHandler.sendEmptyMessage(1);
                }
            }
        }

        private void ErrorReportProcCallback(String error) {
            Thread.yield();
            Message m = new Message();
            m.setTarget(errorHandler);
            Vector v = new Vector();
            v.add(error);
            m.obj = v;
            m.sendToTarget();
        }

        private void PartDownloadedProcCallback(int cur_pages, long cur_page_id, int tilesLeft, int pagesLeft, String path, PDFViewCtrl docId) {
            Thread.yield();
            Message m = new Message();
            m.setTarget(pageHandler);
            // The handler reads this Vector by position: pages, page id, tiles left, pages left,
            // path, then docVersion. docVersion is captured when the callback runs, not when the
            // message is handled.
            Vector v = new Vector();
            v.add(cur_pages);
            v.add(cur_page_id);
            v.add(tilesLeft);
            v.add(pagesLeft);
            v.add(path);
            v.add(docVersion);
            m.obj = v;
            m.sendToTarget();
        }

        private void FindTextProcCallback(boolean found, long selectionPtr) {
            Thread.yield();
            Message m = new Message();
            m.setTarget(findTextHandler);
            Selection result = new Selection(selectionPtr, PDFViewCtrl.this);
            Vector v = new Vector();
            v.add(found);
            v.add(result);
            m.obj = v;
            m.sendToTarget();
        }

        private void OnRequestRenderInWorkerThreadCallback() {
        }

        private void ThumbAsyncHandlerProc(int pageNum, boolean success, int[] refMemBuf, int refMemBufLen, int docId) {
            Thread.yield();
            Message m = new Message();
            m.setTarget(focusHandler);
            // Failed thumbnail renders post nothing, so the handler never receives them.
            if (success) {
                Vector v = new Vector();
                v.add(Integer.valueOf(pageNum));
                v.add(refMemBuf);
                v.add(Integer.valueOf(refMemBufLen));
                v.add(Integer.valueOf(docId));
                m.obj = v;
                m.sendToTarget();
            }
        }

        private void DoActionCompletedCallback(PDFViewCtrl daf, long action_ptr) {
            Thread.yield();
            // The Action wraps the native pointer with a null owner before it is posted to
            // actionHandler.
            Action returnAction = new Action(action_ptr, null);
            Message m = new Message();
            m.setTarget(actionHandler);
            Vector v = new Vector();
            v.add(returnAction);
            m.obj = v;
            m.sendToTarget();
        }

        private void CreateTileProc(PDFViewCtrl daf, int[] buf, int width, int height, int stride, int maxScale, int maxPageW, long tileId, boolean doesNotIntersectWithTiles, boolean decreaseMemReq, int docId, boolean isInDocLocation, int pageId, int type, int tileNum, int maxNum, int sequence, int taskId) {
        }
}


    protected static class PrivateDownloader {
        protected static void partDownloadRequested(long requestPtr, long responsePtr) {
            // A zero pointer on either side returns without writing anything to the response.
            if (requestPtr == 0 || responsePtr == 0)
                return;

            Obj request = Obj.create(requestPtr, null);
            Obj response = Obj.create(responsePtr, null);

            HttpURLConnection connection = null;
            String resp = "";
            boolean successfulGet = false;

            try {
                Obj obj_url = request.findObj("url");
                if (obj_url == null) {
                    return;
                }
                String urlStr = obj_url.getAsString();

                String reqMethod = request.findObj("method").getAsString();

                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                if (reqMethod.equalsIgnoreCase("head")) {
                    connection.setRequestMethod("HEAD");
                } else if (reqMethod.equalsIgnoreCase("get")) {
                    connection.setRequestMethod("GET");
                    successfulGet = true;
                } else {
                    response.putString("message", "Unsupported HTTP Method called");
                    return;
                }

                Obj headers = request.findObj("headers");
                if (headers != null) {
                    DictIterator headerItr = headers.getDictIterator();
                    while (headerItr.hasNext()) {
                        String nameStr = headerItr.key().getName();
                        String valueStr = headerItr.value().getAsString();
                        connection.setRequestProperty(nameStr, valueStr);
                        headerItr.next();
                    }
                }

                int responseCode = connection.getResponseCode();

                // Set status
                response.putNumber("status", responseCode);

                // Set response headers
                Obj resp_headers = response.putDict("headers");
                for (Map.Entry<String, List<String>> entry : connection
                        .getHeaderFields().entrySet()) {
                    String key = entry.getKey();
                    // getHeaderField returns a single value per name, so a header with several
                    // values is reduced to one entry.
                    String value = connection.getHeaderField(key);
                    resp_headers.putString(key, value);
                }

                // The body is read only for a GET that returned 200 or 206. HEAD requests and
                // other status codes keep just the status and headers.
                if (successfulGet && (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL)) {
                    // successful get with no problems.
                } else {
                    // Nothing to read for HEAD requests or unsuccessful responses.
                    return;
                }

                byte[] byte_data;

                // Get content length
                int length = connection.getContentLength();
                if (length > 0) {
                    // Content length specified, will be faster
                    byte_data = new byte[length];
                    DataInputStream dataStream = new DataInputStream(
                            connection.getInputStream());

                    // Read the whole byte, and force exception if we didn't
                    // read all that is specified.
                    dataStream.readFully(byte_data);
                } else {
                    // Without a positive Content-Length, the body is read until the stream ends.
                    byte_data = readStreamToBytes(connection.getInputStream());
                }
                if (byte_data != null) {
                    response.putByteString("response_body", byte_data);
                    response.putNumber("response_length", byte_data.length);
                }
            } catch (IOException e) {
                // The server's error body, when one is readable, is the text reported back as the
                // failure message.
                if (connection != null) {
                    resp = readStream(connection.getErrorStream());
                    Log.e("PDFNet", resp);
                }
            } catch (Exception e) {
                resp = e.getMessage();
                if (resp != null)
                    Log.e("PDFNet", resp);
            } finally {
                // Disconnect from the Internet
                if (connection != null)
                    connection.disconnect();

                try {
                    // resp starts empty, so a request without errors keeps its real status. Any
                    // caught error text replaces the status with 400.
                    if (resp != null && resp.length() > 0) {
                        response.putNumber("status", 400);
                        response.putString("message", resp);
                    }
                } catch (Exception e) {
                    String detail = e.getMessage();
                    if (detail != null)
                        Log.e("PDFNet", e.getMessage() + "\n"
                                + detail);
                }
            }
        }
    }

    public static class HttpRequestOptions {
        Obj options;
        ObjSet objSet;

        public HttpRequestOptions() {
            try {
                objSet = new ObjSet();
                options = objSet.createDict();
            } catch (PDFNetException e) {
                System.err
                        .println("Error Occurred when creating HTTPRequestOptions.");
            }
        }

        public void setMinimalDownload(boolean minimalDownload)
                throws PDFNetException {
            // Sets the MINIMAL_DOWNLOAD flag in the options dictionary created by the constructor.
            options.putBool("MINIMAL_DOWNLOAD", minimalDownload);
        }
    }

    /**
     * Holds the view through a WeakReference so queued work cannot keep a discarded view alive.
     * Every method returns early once the view is gone.
     */
    private static class DocumentLoader {
        private final WeakReference<PDFViewCtrl> viewRef;
        DocumentConversion conversion = null;

        DocumentLoader(PDFViewCtrl parent) {
            viewRef = new WeakReference<>(parent);
            // If Rect construction throws, cachedRect stays null.
            try {
                cachedRect = new Rect();
            } catch (Exception ignored) {
            }
        }

        int currentPage = -1;
        private long pendingId = 0;
        private boolean isStarted = false, isRunning = false, isSuspended = false;

        /**
         * cancelRender runs first so an open session gets onEnd. The pending id is dropped without
         * finishPending, so no FINISHED is sent.
         */
        void reset() {
            cancelRender();
            currentPage = -1;
            isRunning = false;
            conversion = null;
            taskQueue.clear();
            pendingId = 0;
            isSuspended = false;
        }

        private Queue<ConvertTask> taskQueue = new LinkedList<>();

        void enqueue(long id, int pageNumber, int flags, String data) {
            taskQueue.add(new ConvertTask(id, pageNumber, flags, data));
        }

        /**
         * Applies every queued page update in arrival order, then sends one PROGRESS with the new
         * page count. An empty queue sends nothing. If the view has been collected, the tasks stay
         * queued.
         */
        void processQueue() {
            if (taskQueue.size() > 0) {
                PDFViewCtrl parent = viewRef.get();
                if (parent == null) {
                    return;
                }
                while (taskQueue.size() > 0) {
                    ConvertTask task = taskQueue.remove();
                    parent.downloaderUpdatePage(task.pageId, task.pageIndex, task.flags);
                }
                parent.pageCount = parent.getPageCount();
                if (parent.canvasListeners != null) {
                    for (Iterator<ConversionStatusListener> i = parent.canvasListeners.iterator(); i.hasNext(); ) {
                        ConversionStatusListener listener = i.next();
                        listener.onConversionStatus(ConversionStatus.PROGRESS, parent.pageCount);
                    }
                }

                // Resumes before moving currentPage and refreshing, so a suspended loader sends
                // onPageChanged once the queued pages are applied.
                setSuspended(false);
                // Sets currentPage one past the last page. For example, with 12 pages it becomes
                // 13.
                currentPage = parent.pageCount + 1;
                parent.refreshAfterLayout();
                // Runs after the refresh, so FINISHED reaches listeners only after the final pages
                // are laid out.
                finishPending();
                // Checks hasMessages first so at most one delayed message 0 is pending, however
                // many batches arrive within 200 ms.
                if (!parent.dispatchHandler.hasMessages(0)) {
                    parent.dispatchHandler.sendEmptyMessageDelayed(0, 200);
                }
            }
        }

        private void setPendingId(long id) {
            pendingId = id;
        }

        /**
         * A pendingId of 0 means nothing is pending. Clearing it after the callbacks makes
         * FINISHED go out at most once per id.
         */
        private void finishPending() {
            if (pendingId != 0) {
                PDFViewCtrl parent = viewRef.get();
                if (parent == null) {
                    return;
                }
                parent.downloaderFinished(pendingId);
                // Ends the render session of the view's current loader, which is not necessarily
                // this instance.
                parent.canvasOverlay.cancelRender();
                pendingId = 0;
                setSuspended(false);
                if (parent.canvasListeners != null) {
                    for (Iterator<ConversionStatusListener> i = parent.canvasListeners.iterator(); i.hasNext(); ) {
                        ConversionStatusListener listener = i.next();
                        listener.onConversionStatus(ConversionStatus.FINISHED, 0);
                    }
                }
            }
        }

        void startRender() {
            // Ends any running session first, so onEnd always comes before a new onBegin.
            cancelRender();
            try {
                PDFViewCtrl parent = viewRef.get();
                if (parent == null) {
                    return;
                }
                if (canConvert() && !isStarted) {
                    parent.toolHandler.onBegin();
                    isStarted = true;
                    // Reports a non-running state right after onBegin, so listeners start from a
                    // known flag that matches isRunning.
                    parent.toolHandler.onFlagChanged(false);
                    isRunning = false;
                }
            } catch (PDFNetException ignored) {
            }
        }

        private Rect cachedRect;

        private void updateRect(float x, float y, float w, float h) {
            try {
                if (canConvert() && isStarted) {
                    PDFViewCtrl parent = viewRef.get();
                    if (parent == null) {
                        return;
                    }
                    // Refills one shared Rect instead of allocating. A listener that keeps the
                    // reference will see later values.
                    cachedRect.set(x, y, w, h);
                    parent.toolHandler.onRectChanged(cachedRect);
                }
            } catch (PDFNetException ignored) {
            }
        }


        private void setRunning(boolean running) {
            try {
                // Notifies only on a real change of state, and only within a started session.
                if (canConvert() && isStarted && running != isRunning) {
                    PDFViewCtrl parent = viewRef.get();
                    if (parent == null) {
                        return;
                    }
                    // Notify handler
                    parent.toolHandler.onFlagChanged(running);
                    isRunning = running;
                }
            } catch (PDFNetException ignored) {
            }
        }

        void cancelRender() {
            PDFViewCtrl parent = viewRef.get();
            if (parent == null) {
                return;
            }
            // Needs only a live tool handler, not a convertible document, so a session can still
            // be ended after the conversion is cleared.
            if (isStarted && parent.toolHandler != null) {
                parent.toolHandler.onEnd();
                isStarted = false;
                isRunning = false;
            }
        }

        void setSuspended(boolean suspend) {
            PDFViewCtrl parent = viewRef.get();
            if (parent == null) {
                return;
            }
            try {
                // Suspending needs a convertible document. Resuming, below, needs only a tool
                // handler, so a suspended loader can always be resumed.
                if (canConvert() && suspend && !isSuspended) {
                    parent.toolHandler.onCancel();
                    isSuspended = true;
                } else if (!suspend && isSuspended && parent.toolHandler != null) {
                    parent.toolHandler.onPageChanged();
                    isSuspended = false;
                }
            } catch (PDFNetException ignored) {
            }
        }

        /**
         * Copies conversion into a local so the null check and the status call use the same
         * reference. getConversionStatus may throw, and every caller swallows that as "do
         * nothing".
         */
        private boolean canConvert() throws PDFNetException {
            PDFViewCtrl parent = viewRef.get();
            DocumentConversion conv = conversion;
            return conv != null &&
                    conv.getConversionStatus() == 1 &&
                    parent != null &&
                    parent.toolHandler != null;
        }

        static class ConvertTask {
            long pageId;
            int pageIndex;
            int flags;
            String filePath;

            ConvertTask(long id, int pageNumber, int flags, String data) {
                pageId = id;
                pageIndex = pageNumber;
                this.flags = flags;
                filePath = data;
            }
        }
    }

    /**
     * Holds the view weakly so pending messages don't keep it alive. Only a Vector payload is
     * handled, with the Action at index 0. Other payloads are ignored. An empty Vector or a wrong
     * element type throws.
     */
    private static class ActionHandler extends Handler {
        private final WeakReference<PDFViewCtrl> ctrlRef;

        ActionHandler(PDFViewCtrl parent) {
            ctrlRef = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            PDFViewCtrl parent = ctrlRef.get();
            if (parent == null) {
                return;
            }
            if (parent.actionCompletedListener != null) {
                if (msg.obj instanceof Vector) {
                    Vector params = (Vector) msg.obj;
                    Action action = (Action) params.elementAt(0);
                    parent.actionCompletedListener.onAction(action);
                }
            }
        }
    }

    public interface ViewListener {

        void onLayout2();

        boolean onDrawPage(Canvas canvas, int pageNum, int pageNumberFullyVisible);

        void onDrawOverlay(Canvas canvas, Matrix matrix);

        boolean onScaleAt(float focusX, float focusY);

        boolean onTouchEvent2(MotionEvent e);

        boolean onUp(MotionEvent e);

        boolean onDown3(MotionEvent e);

        void onShowPress2(MotionEvent e);

        boolean onSingleTap(MotionEvent e);

        boolean onDoubleTap2(MotionEvent e);

        boolean onLongPress2(MotionEvent e);

        boolean onScroll3(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        boolean onFling3(MotionEvent e);

        boolean onFlingAt(float x, float y);

        boolean onHover(MotionEvent e);

        boolean onGenericMotion(MotionEvent e);

        void onReset();

        void onFinish();

        void onDataChanged(Object data);

        boolean onKeyEvent(int keyCode, KeyEvent event);

        void onRegionChanged(boolean regionChanged, int left, int top, int right, int bottom);

        void onConfigChanged(Configuration newConfig);

        void onSizeChanged2(int left, int top, int right, int bottom);

        void onDestroy();

        void onStop();

        void onPause();

        void onResume();

        void onStart();

        boolean onPinchAt(float scaleFactor, float zoomLevel);

        boolean isScrolling();

        boolean isBusy();

        void onClose();

        void onZoomChanged(int width, float aspectRatio);

        void onPageChanged(int currentPageNumber, int currentOrientation);

        void onPointerIconChanged(PointerIcon icon);

        void onActionResult(int action, long id, PageBitmap bitmap);

        void onConversionEvent(
                ConversionEventType type,
                int priority,
                int totalPages,
                int result,
                String description
        );

        boolean onGesture(MotionEvent me, GestureType g);

        void onFlingStop();

        void onLongPress(MotionEvent e);
    }

    public interface AnnotationListener {
        void onAnnotationEvent(
                ConversionEventType type,
                int priority,
                int totalPages,
                int result,
                String description
        );
    }

    public enum ConversionEventType {
        PAGE(0),
        THUMB(1),
        NAMED_DESTS(2),
        OUTLINE(3),
        FINISHED(4),
        FAILED(5),
        OPENED(6);

        private static SparseArray<ConversionEventType> sByValue = new SparseArray<>(7);

        static {
            ConversionEventType[] values = ConversionEventType.values();
            for (ConversionEventType t : values) {
                sByValue.put(t.mValue, t);
            }
        }

        private final int mValue;

        ConversionEventType(int value) {
            mValue = value;
        }

        /**
         * Returns null for any value not listed above.
         */
        public static ConversionEventType fromValue(int val) {
            return sByValue.get(val);
        }
    }
}
