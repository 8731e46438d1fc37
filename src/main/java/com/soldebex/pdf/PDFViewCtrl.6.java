package com.soldebex.pdf;

import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.OverScroller;
import com.soldebex.common.PDFNetException;
import com.soldebex.filters.BitmapFilter;
import com.soldebex.sdf.Obj;
import com.soldebex.sdf.ObjSet;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class PDFViewCtrl extends ViewGroup
{
	static boolean debugLogging;

    static boolean debugLogging2;

    static boolean canvasCacheEnabled;

	public static int deviceWidth;
	public static int deviceHeight;

    private boolean isLongPressing;
    private MotionEvent lastMotionEvent;
    private boolean isZooming;
    private Matrix mMatrix;
    private android.graphics.Rect mTempRect;
    private boolean docDirty;
    private double mMinZoomBase;
    private double mMaxZoomBase;
    private ZoomType mZoomLimitMode;
    private double zoomLimitRefZoom;
    private double mMaxRefZoom;
    private double preferredRefZoom;
    private long mDocHandle;
    private ScrollState scrollState;
    protected PDFDoc doc;
    private PagePresentationMode pagePresentationMode;
    float mLastScale;
    float mLastFocusX;
    float mLastFocusY;
    private ExternalAnnotManager externalAnnotManager;
    private OverScroller scroller2;
    private ViewCtrlHelper viewCtrlHelper;
    private int mState;
    private Set<Long> mIdSet = new HashSet<>();
    private int viewWidth = 0;
    private int tilingRegionWidth = 0;
    private boolean pageSnapEnabled = false;

    // Bounds, initialised so that the first value always replaces them
    float minX = 1.7014117E38F;
    float maxX = -1.7014117E38F;
    float minY = 1.7014117E38F;
    float maxY = -1.7014117E38F;

    // Message handlers
    private static class StringHandler extends Handler {
        private final WeakReference<PDFViewCtrl> ctrlRef;

        StringHandler(PDFViewCtrl ctrl)
        {
            ctrlRef = new WeakReference<PDFViewCtrl>(ctrl);
        }
        @SuppressWarnings("unchecked")
		@Override
        public void handleMessage(Message msg)
        {
            // The control is held weakly so queued messages do not keep a discarded view alive.
            // Messages arriving after it is collected are dropped.
            PDFViewCtrl ctrl = ctrlRef.get();
            if (ctrl == null) return;
            if (ctrl.errorReportListener != null)
            {
                // Only a Vector payload is forwarded, and only its first element.
                if (msg.obj instanceof Vector<?>)
                {
                    String message = ((Vector<String>)msg.obj).elementAt(0);
                    ctrl.errorReportListener.onMessage(message);
                }
            }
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
    
    /**
     * An interface to receive page change events. 
     */
    public interface PageChangeListener
    {
        void onPageChanged(int oldPage, int newPage, ScrollPhase phase);
    }
    
    public interface ScrollListener
    {
        public void onScrollStart();
        public void onScrollEnd();
    }

    public interface ToolListener 
    {
        public void onBegin();
        public void onRectChanged(Rect rect);
        public void onPageChanged();
        public void onFlagChanged(boolean flag);
        public void onEnd();
        public void onCancel();
    }
    
    public interface UpdateListener
    {
        void onUpdate();
    }
    
    public interface ReadyListener
    {
        void onReady();
    }
    
    /** An interface for receiving error reports. */
    public interface StringListener
    {
        void onMessage(String string);
    }
    
    /** An interface for getting a completed Action.*/
    public interface ActionListener
    {
        void onAction(Action action);
    }
    
    public interface RenderListener
    {
        void onRender(int pageNumber, int[] jbitmap, int width, int height);
    }
    
    public interface DocumentListener
    {
    	void onFindTextResult(FindTextResult result);
		void onFindTextStart();
		void onFindTextProgress(int pageNumber);
    }
    
    private Thread findTextThread = null;
    
    protected BitmapFilter pdfFilter;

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

    /** Options for HTTP requests. */
    public static class HTTPRequestOptions
    {
        ObjSet objSet;
        Obj options;

        public HTTPRequestOptions()
        {
            // Failures are printed, not thrown; objSet and options then stay null.
            try {
                objSet = new ObjSet();
                options = objSet.createDict();
            } catch (PDFNetException e) {
                System.err.println("Error Occurred when creating HTTPRequestOptions.");
            }
        }

        public void setMinimalDownload(boolean enabled) throws PDFNetException
        {
            options.putBool("MINIMAL_DOWNLOAD", enabled);
        }
    }

    public enum ScrollPhase
    {
        BEGIN(-1),
        ONGOING(0),
        END(1),
        /**
         * SILENT shares the value 0 with ONGOING.
         */
        SILENT(0);

        private final int mValue;

        ScrollPhase(int value)
        {
            mValue = value;
        }
    }

    public enum PdfxMode
    {
        OFF(0),
        ON(1),
        PDFX(2);

        private final int mValue;

        PdfxMode(int value)
        {
            mValue = value;
        }

        public int getValue()
        {
            return mValue;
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

    public enum PagePresentationMode
    {
        SINGLE(1),
        SINGLE_CONT(2),
        FACING(3),
        FACING_CONT(4),
        FACING_COVER(5),
        FACING_COVER_CONT(6);

        /**
         * The map is filled from values() in the static block. fromValue returns null for any
         * number outside 1 to 6.
         */
        private static SparseArray<PagePresentationMode> sValueMap = new SparseArray<>(7);
        private final int mValue;

        static {
            PagePresentationMode[] modes = values();
            for (PagePresentationMode mode : modes) {
                sValueMap.put(mode.mValue, mode);
            }
        }

        PagePresentationMode(int value)
        {
            this.mValue = value;
        }

        public int getValue()
        {
            return mValue;
        }

        public static PagePresentationMode fromValue(int value)
        {
            return sValueMap.get(value);
        }
    }
	
	private DocumentListener findTextListener;
	private CopyOnWriteArrayList<PageChangeListener> findTextListeners;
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

	 private ScrollListener mStateListener;
    public void setRenderingListener(ScrollListener listener)
    {
    	mStateListener = listener;
    }
    
    private CopyOnWriteArrayList<ReadyListener> changeListeners;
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
    
    private StringListener errorReportListener;
    /** Set a listener to be notified when error occurs*/
    public void setErrorReportListener(StringListener listener)
    {
        errorReportListener = listener;
    }
    
    private ArrayList<RenderListener> annotationListeners;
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
    
    private ActionListener actionCompletedListener;
    /** Set a listener to be notified when actions are completed*/
    public void setActionCompletedListener(ActionListener listener)
    {
        actionCompletedListener = listener;
    }
    
    public void setTextSearchListener(DocumentListener listener)
    {
    	findTextListener = listener;
    }

    private ViewListener listener;
    
    private ToolListener toolHandler;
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

    // polls the search progress while a search is pending
    private final FindTextHandler findTextHandler2 = new FindTextHandler(this);

	private int findTextPending;
	private boolean findTextCancelled;
	private boolean findTextWasCancelled;    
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
	
	private final AutoScrollHandler renderHandler = new AutoScrollHandler(this);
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
				pageCache.get(i).box = null;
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
						
						PageCacheEntry entry = pageCache.get(pageIndex);
		
						Page page = doc.getPage(pageIndex);
		
						if (page != null)
						{
							entry.box = page.getBox(perm);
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
			if (mZoomLimitMode == ZoomType.RELATIVE)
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
			cancelPendingTasks();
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
				if (doc != null && mZoomLimitMode == ZoomType.RELATIVE)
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
}
