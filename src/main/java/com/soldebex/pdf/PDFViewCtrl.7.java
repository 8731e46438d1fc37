package com.soldebex.pdf;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.OverScroller;
import com.soldebex.common.PDFNetException;
import com.soldebex.filters.BitmapFilter;
import com.soldebex.filters.Filter;
import com.soldebex.sdf.Obj;
import java.lang.ref.WeakReference;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PDFViewCtrl extends ViewGroup {
    protected PDFDoc doc;
    public static int defaultBackgroundColor;
    public static int defaultForegroundColor;

    static boolean debugLogging;
    static boolean debugLogging2;

    static boolean canvasCacheEnabled;

    private static int defaultDebugFlag;
    private Paint bitmapPaint;
    private Paint mBackgroundPaint;

    protected BitmapFilter pdfFilter;
    private Matrix drawMatrix;
    
    private int mLastPage;
    private boolean mDrawingInProgress;
    private boolean mAnimating;
    private boolean canScroll;
    private boolean docChanged;
    private boolean layoutDirty;
    
    private int mIsZoomedOut;
    private boolean mSizeChanged;
    /**
     * Holds the color used by the page paint, not a count.
     */
    private int lastPageCount;
    /**
     * Holds the default page color last set, which post-process modes restore or invert.
     */
    private int lastVisibleCount;
    private List<Integer> cachedPageList;

    private PDFViewListener listener;
    private ExternalAnnotManager annotManager;
    private PageZoomMode pageViewMode, mRefViewMode;
    private PagePresentationMode pagePresentationMode;
    float accumY;
    float mUpperLimit = 1.7014117E38F;

    private double mMinZoomBase;
    private double mMaxZoomBase;
    private ZoomLimitMode mZoomLimitMode;
    private double zoomLimitRefZoom, mMaxRefZoom, preferredRefZoom, mMaxZoomCached;
    private long mDocHandle, mThumbCacheHandle;
    private int mClientBackgroundColor;
    private boolean mRightToLeft;

    private PageZoomMode cachedZoomType;
    private OverScroller scroller;
    private PageSource changeCollection;
    private PageCache pageCache;
    private TileCache tileCache;
    private final Lock pageLock = new ReentrantLock();

    private PointF lastPoint = new PointF(0, 0);
    private final Lock tileLock = new ReentrantLock();
    private int mPageSpacingTop = 3;
    private int mPageSpacingLeft = 3;
    /**
     * Holds the bottom page spacing, as written by setPageSpacingValues.
     */
    private int curPageOffset = 0;
    private int mPageSpacingRight = 0;
    /**
     * Ids of annotations hidden while floating annotation tiles are enabled.
     */
    private Set<Long> loadingPages = new HashSet<>();
    private int tilingRegionWidth = 0;
    private int tilingRegionHeight = 0;
    private int currentCanvasOffset = 0;
    private RectF mRefBounds = new RectF();
    private RectF mClipBounds = new RectF();

    private SparseArray<RectF> mPageRects = new SparseArray<>();
    private SparseArray<RectF> mPageRectsScrolled = new SparseArray<>();

    private double mMinZoomLimit = 1.0;

    private int mScrollAnchorX = 0;
    private int mScrollAnchorY = 0;
    private boolean fitToHeight = false;

    private boolean continuousMode = false;

    private boolean mUndoRedoEnabled = false;
    private boolean mFloatingTilesEnabled = false;

    private final UpdateHandler dispatchHandler = new UpdateHandler(this);

    /**
     * Page view modes.
     */
    public enum PageZoomMode {
        FIT_PAGE(0),
        FIT_WIDTH(1),
        FIT_HEIGHT(2),
        ZOOM(3),
        NOT_DEFINED(-1);

        private static SparseArray<PageZoomMode> valueMap = new SparseArray<>(5);

        static {
            for (PageZoomMode it : PageZoomMode.values()) {
                valueMap.put(it.value, it);
            }
        }

        private final int value;

        PageZoomMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * SparseArray.get returns null for a value no constant uses. -1 maps to NOT_DEFINED.
         */
        public static PageZoomMode fromValue(int value) {
            return valueMap.get(value);
        }
    }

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
            this.changeCollection.setFrozen(true);
            if (continuousMode) this.currentCanvasOffset = this.getCanvasOffsetForPage(this.getCurCanvasId());
            this.captureVisibleRects(this.currentCanvasOffset, 0);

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
            PDFViewListener listener = this.listener;
            if (listener != null) listener.onPageLayoutChanged();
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

    private static class StringHandler extends Handler {

        /**
         * A weak reference, as in UpdateHandler. Only a Vector whose first element is a String is
         * reported; any other object is ignored.
         */
        private final WeakReference<PDFViewCtrl> m_ctrl_ref;
        
        StringHandler(PDFViewCtrl ctrl) {
            m_ctrl_ref = new WeakReference<PDFViewCtrl>(ctrl);
        }

        @Override
        public void handleMessage(Message msg) {
            PDFViewCtrl ctrl = m_ctrl_ref.get();
            if (ctrl != null) {
                if (ctrl.errorReportListener != null) {
                    if (msg.obj instanceof Vector) {
                        @SuppressWarnings("unchecked")
                        Vector<Object> data = (Vector<Object>) msg.obj;
                        String message = (String) data.elementAt(0);
                        ctrl.errorReportListener.onMessage(message);
                    }
                }
            }
        }
    }

    private static class UpdateHandler extends Handler {

        /**
         * A weak reference keeps queued messages from holding the view alive. Once the view is
         * collected, messages are dropped.
         */
        private final WeakReference<PDFViewCtrl> m_ctrl_ref;

        UpdateHandler(PDFViewCtrl ctrl) {
            m_ctrl_ref = new WeakReference<PDFViewCtrl>(ctrl);
        }

        @Override
        public void handleMessage(Message msg) {
            PDFViewCtrl ctrl = m_ctrl_ref.get();
            if (ctrl != null) {
                ctrl.processPendingUpdates();
                // Every message runs the pending updates. Only what == 1 also reports completion
                // to the listener, so message 0 refreshes without notifying.
                if (msg.what == 1 && ctrl.listener != null) {
                    ctrl.listener.onUpdateCompleted();
                }
            }
        }
    }

    public interface UpdateListener {
        void onUpdate();
    }
    
    public interface ScrollListener {
        void onScrollStart();

        void onScrollEnd();
    }

    public interface PageChangeListener {
        void onPageChanged(int old_page, int cur_page, ViewEvent view_event);
    }

    @SuppressWarnings("UnusedDeclaration")
    public enum ZoomLimitMode {
        ABSOLUTE(1),
        RELATIVE(2),
        NONE(3);

        private final int value;

        ZoomLimitMode(int value) {
            this.value = value;
        }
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
     * LinkInfo represents the link URL and the link bounding box.
     */
    public static class LinkInfo {
        private double mX1;
        private double mX2;
        private double mY1;
        private double mY2;
        private String mUrl;

        private LinkInfo() {
            mX1 = 0;
            mX2 = 0;
            mY1 = 0;
            mY2 = 0;
            mUrl = "";
        }

        /**
         * @return the URL encoded in this link.
         */
        public String getURL() {
            return mUrl;
        }

        /**
         * @return the bounding rectangle of the link, or null if it cannot be created.
         */
        public Rect getRect() {
            // Returns null when the rect cannot be built.
            try {
                return new Rect(mX1, mY1, mX2, mY2);
            } catch (PDFNetException ignored) {
            }
            return null;
        }
    }

}
