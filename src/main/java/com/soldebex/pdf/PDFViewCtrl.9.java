package com.soldebex.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.ViewGroup;
import android.widget.OverScroller;
import com.soldebex.common.PDFNetException;
import com.soldebex.filters.BitmapFilter;
import com.soldebex.sdf.Obj;
import com.soldebex.sdf.ObjSet;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class PDFViewCtrl extends ViewGroup {

    static boolean canvasCacheEnabled;
    static boolean debugLogging2;
    static boolean verboseLogging;
    protected PDFDoc doc;
    private ViewListener listener;

    private long mDocHandle;
    private OverScroller scroller2;
    private double mMaxZoomCached;

    private int viewState = 0;
    private Set<Long> pendingHandles = new HashSet<>();
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int tilingRegionWidth = 0;
    private int layoutOffsetX = 0;
    private int lastTargetScrollX = 0;
    private int currentCanvasOffset = 0;
    private int lastCanvasOffset = 0;
    private boolean canvasOffsetsValid = false;
    private int[] canvasOffsets;
    private boolean continuousMode = false;
    private SparseIntArray savedVScroll = new SparseIntArray();
    private Matrix drawMatrix;
    private PageSwipeTracker scrollState;
    private boolean mRightToLeft;
    float accumX;
    float accumY;
    private PagePresentationMode pagePresentationMode;
    float minZoom = (float)1.70141173319264430e+38;
    private ThumbnailCache pageCache;
    private PageSource changeCollection;
    private SparseArray<double[]> pageRects2;
    protected BitmapFilter pdfFilter;
    private final UpdateHandler handler = new UpdateHandler(this);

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

    float lastX1 = -1.70141173319264430e+38f;
    float lastY0 = 1.70141173319264430e+38f;
    float lastY1 = -1.70141173319264430e+38f;
    private boolean mAnimating;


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
        final CachedThumbnail rpage = pageCache.get(pageNum);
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

    public enum PagePresentationMode {
        SINGLE(1),

        SINGLE_CONT(2),

        FACING(3),

        FACING_CONT(4),

        FACING_COVER(5),

        FACING_COVER_CONT(6);

        private static SparseArray<PagePresentationMode> modeMap = new SparseArray<PagePresentationMode>(7);

        static {
            for (PagePresentationMode mode : PagePresentationMode.values()) {
                modeMap.put(mode.value, mode);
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
         * Returns null for a value with no matching mode.
         */
        public static PagePresentationMode fromValue(int value) {
            return modeMap.get(value);
        }
    }

    /**
     * The weak reference lets the control be collected while messages are still queued. Only a
     * Vector whose first element is a String is forwarded; any other message is ignored.
     */
    private static class StringHandler extends Handler {
        private final WeakReference<PDFViewCtrl> ctrlRef;

        StringHandler(PDFViewCtrl ctrl) {
            ctrlRef = new WeakReference<PDFViewCtrl>(ctrl);
        }
        @Override
        public void handleMessage(Message msg) {
            PDFViewCtrl ctrl = ctrlRef.get();

            if (ctrl != null && ctrl.errorReportListener != null && msg.obj instanceof Vector) {
                String logMessage = (String) ((Vector) msg.obj).elementAt(0);
                ctrl.errorReportListener.onMessage(logMessage);
            }
        }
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

    private static class AutoScrollHandler extends  Handler {
        private final WeakReference<PDFViewCtrl> ctrlRef;

        AutoScrollHandler(PDFViewCtrl ctrl) {
            ctrlRef = new WeakReference<PDFViewCtrl>(ctrl);
        }

        @Override
        public void handleMessage(Message msg) {
            PDFViewCtrl ctrl = ctrlRef.get();
            if (ctrl != null) {
                ctrl.renderProgressively();
                // Posts itself again after every run, so the loop continues for as long as the
                // control is reachable.
                sendEmptyMessageDelayed(0, ctrl.mPeriodicDelay);
            }
        }
    }

    public interface ScrollListener {
        void onScrollStart();
        void onScrollEnd();
    }

    public interface MessageListener {

        void onMessage(String message);
    }

    public enum ScrollPhase {
        BEGIN(-1),
        ONGOING(0),
        END(1),
        /**
         * SILENT shares value 0 with ONGOING, so the value cannot tell the two apart.
         */
        SILENT(0);

        private final int value;

        ScrollPhase(int value) {
            this.value = value;
        }
    }

    public interface PageChangeListener {

        void onPageChanged(int old_page, int cur_page, ScrollPhase scrollPhase);
    }

    public static class HttpRequestOptions {

        ObjSet objSet;
        Obj options;

        public HttpRequestOptions() {
            // If creation fails, the error is printed and options is left null.
            try {
                objSet = new ObjSet();
                options = objSet.createDict();
            } catch (PDFNetException e) {
                System.err.println("Error Occurred when creating HTTPRequestOptions.");
            }
        }

        public void setMinimalDownload(boolean value) throws PDFNetException {
            options.putBool("MINIMAL_DOWNLOAD", value);
        }
    }

}
