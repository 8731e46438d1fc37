package com.soldebex.pdf;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.ViewGroup;
import com.soldebex.common.PDFNetException;
import com.soldebex.filters.BitmapFilter;
import com.soldebex.sdf.Obj;
import com.soldebex.sdf.ObjSet;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class PDFViewCtrl extends ViewGroup {

    protected PDFDoc doc;
    protected BitmapFilter pdfFilter;
    private MotionEvent lastMotionEvent;
    private boolean isLongPressing, mAnimating;
    private Matrix drawMatrix;
    private android.graphics.Rect clipRect, clipBounds;
    private ExternalAnnotManager annotManager;
    private ToolListener toolHandler;
    private PageSource changeCollection;
    private int pageCount;
    private DocumentLoader canvasOverlay;
    private CopyOnWriteArrayList<ConversionStatusListener> canvasListeners;
    private SparseArray<android.graphics.Rect> pageRects = new SparseArray<>();
    private Set<Long> trackedIds = new HashSet<>();
    static boolean debugLogging, debugLogging2, canvasCacheEnabled;
    public static int defaultBackgroundColor;
    public static int defaultPageSpacing;

    float accumX, accumY, accumScale;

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
     * minZoom starts at a very large value and maxZoom at a very large negative one, the reverse
     * of a valid range.
     */
    float minZoom = 1.7014117E38F, lastX1 = -1.7014117E38F, maxZoom = -1.7014117E38F;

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

    /**
     * Same contract as ActionHandler, with the String message at index 0 of a Vector payload.
     */
    private static class StringHandler extends Handler {
        private final WeakReference<PDFViewCtrl> ctrlRef;

        StringHandler(PDFViewCtrl parent) {
            ctrlRef = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            PDFViewCtrl parent = ctrlRef.get();
            if (parent == null) {
                return;
            }
            if (parent.errorReportListener != null) {
                if (msg.obj instanceof Vector) {
                    Vector params = (Vector) msg.obj;
                    String message = (String) params.elementAt(0);
                    parent.errorReportListener.onMessage(message);
                }
            }
        }
    }

    private final RefreshHandler dispatchHandler = new RefreshHandler(this);

    public static class LinkInfo {
        private double mX1 = 0.0;
        private double mX2 = 0.0;
        private double mY1 = 0.0;
        private double mY2 = 0.0;
        /**
         * A LinkInfo that was never filled reports an empty URL and a zero-size rectangle at the
         * origin.
         */
        private String mUrl = "";

        private LinkInfo() {
        }

        public String getURL() {
            return mUrl;
        }

        /**
         * Returns null instead of throwing if the Rect cannot be built.
         */
        public Rect getRect() {
            try {
                return new Rect(mX1, mY1, mX2, mY2);
            } catch (PDFNetException e) {
                return null;
            }
        }
    }

    public class Selection {
        private long mHandle;
        /**
         * Keeps the owner referenced for as long as this Selection exists.
         */
        @SuppressWarnings({"FieldCanBeLocal", "unused"})
        private Object mOwner;

        public double[] getQuads() {
            return SelectionGetQuads(mHandle);
        }

        public String getText() {
            return SelectionGetAsUnicode(mHandle);
        }

        private Selection(long pvtselection, Object owner) {
            mHandle = pvtselection;
            mOwner = owner;
        }
    }

    public static class HttpRequestOptions {
        ObjSet objSet;
        Obj options;

        public HttpRequestOptions() {
            // If creation fails, the error is only printed and options stays null.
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
    }

    public interface ReadyListener {
        void onReady();
    }

    public interface ToolListener {
        void onFlagChanged(boolean b);

        void onBegin();

        void onEnd();

        void onCancel();

        void onPageChanged();

        void onRectChanged(Rect rect);
    }

    public interface DocumentListener {
        void onFindTextStart();

        void onFindTextResult(FindTextResult result);

        void onFindTextProgress(int percent);
    }

    public interface ScrollListener {
        void onScrollStart();

        void onScrollEnd();
    }

    public interface UpdateListener {
        void onUpdate();
    }

    public interface PageChangeListener {
        void onPageChanged(int newPageNumber, int currentPageNumber, ScrollPhase phase);
    }

    public interface ActionListener {
        void onAction(Action action);
    }

    public interface RenderListener {
        void onRender(int startPageNumber, int[] visiblePages, int rotation, int totalPages);
    }

    public interface MessageListener {
        void onMessage(String message);
    }

    public interface ConversionStatusListener {
        void onConversionStatus(ConversionStatus status, int pageCount);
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

    public enum ConversionStatus {
        FINISHED(0),
        PROGRESS(1),
        FAILED(2);

        private final int mValue;

        ConversionStatus(int value) {
            mValue = value;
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

    enum ScrollDirection {
        VERTICAL, HORIZONTAL, NONE, UNKNOWN
    }

    public enum ScrollPhase {
        BEGIN(-1),
        ONGOING(0),
        END(1),
        /**
         * SILENT shares value 0 with ONGOING, so the value alone cannot tell them apart.
         */
        SILENT(0);

        private final int value;

        ScrollPhase(int value) {
            this.value = value;

        }
    }

    enum GestureKind {
        SCALE, VERTICAL_SCROLL, HORIZONTAL_SCROLL, UNKNOWN;
    }

    public enum ZoomLimitMode {
        ABSOLUTE(1),
        RELATIVE(2),
        NONE(3);

        private final int value;

        ZoomLimitMode(int value) {
            this.value = value;
        }
    }

    public enum PdfxMode {
        OFF(0), ON(1), PDFX(2);

        private final int value;

        PdfxMode(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    public enum BoundsType {

        STRUCTURAL(0),
        RECTANGULAR(1);

        private final int mValue;

        BoundsType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum FindTextResult {
        NOT_FOUND(0),
        FOUND(1),
        CANCELED(-1),
        INVALID_INPUT(2);

        private final int mValue;

        FindTextResult(int value) {
            mValue = value;
        }
    }

    public enum PagePresentationMode {

        SINGLE(1),
        SINGLE_CONT(2),
        FACING(3),
        FACING_CONT(4),
        FACING_COVER(5),
        FACING_COVER_CONT(6);

        private final int value;

        /**
         * Capacity 7 covers all six modes, keyed 1 to 6.
         */
        private static SparseArray<PagePresentationMode> modeMap = new SparseArray<>(7);

        static {
            PagePresentationMode[] values = PagePresentationMode.values();
            for (PagePresentationMode v : values) {
                modeMap.put(v.value, v);
            }
        }

        PagePresentationMode(int mode) {
            value = mode;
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

    public enum PageZoomMode {

        FIT_PAGE(0),
        FIT_WIDTH(1),
        FIT_HEIGHT(2),
        ZOOM(3),
        NOT_DEFINED(-1);

        private final int value;

        /**
         * SparseArray accepts the negative key used by NOT_DEFINED.
         */
        private static SparseArray<PageZoomMode> valueMap = new SparseArray<>(5);

        static {
            PageZoomMode[] values = PageZoomMode.values();
            for (PageZoomMode z : values) {
                valueMap.put(z.value, z);
            }
        }

        PageZoomMode(int zoomMode) {
            value = zoomMode;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for any value not listed, including the NOT_DEFINED value of -1.
         */
        public static PageZoomMode fromValue(int value) {
            return valueMap.get(value);
        }
    }

    public enum GestureType {
        SCROLLING(1),
        PINCH(2),
        FLING(3),
        DOUBLE_TAP(4),
        PAGE_SLIDING(5),
        OTHER(0);

        private final int value;

        GestureType(int value) {
            this.value = value;
        }
    }

}
