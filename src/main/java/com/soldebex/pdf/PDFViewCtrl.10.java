package com.soldebex.pdf;
import android.view.ViewGroup;
import com.soldebex.common.PDFNetException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PDFViewCtrl extends ViewGroup {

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

    // PDF
    protected PDFDoc doc;
    private int mState = 0;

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

}
