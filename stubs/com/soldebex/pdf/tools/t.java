// Stands in for the maker's tools library: the tool manager of a document tab. It keeps the tool mode,
// the read-only and stylus settings of the tab's view, and selects text: a long press on the view selects
// the word under the finger (a drag on from there, the words up to the finger), and the quick menu over
// the selection defines, translates or copies it. The stand-in engine has no annotation tools.
package com.soldebex.pdf.tools;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.widget.PopupMenu;

import com.soldebex.demo.R;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.PageBitmap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.util.ArrayList;
import java.util.List;

public class t implements PDFViewCtrl.ViewListener {

    /**
     * What hears the tool manager (the document tab).
     */
    public interface l {
        /**
         * A quick-menu item was chosen; true when the listener has taken care of it.
         */
        boolean a(q quickMenuItem);

        /**
         * Defines (or translates) the selected text; the occurrence is its box on the screen.
         */
        void a(String text, RectF occurrence, Boolean isDefinition);
    }

    /**
     * The tool modes.
     */
    public enum o {
        PAN, TEXT_CREATE, CALLOUT_CREATE, ANNOT_EDIT, FORM_FILL
    }

    /**
     * The current tool.
     */
    public class Tool {
        public int getToolMode() {
            return mMode.ordinal();
        }
    }

    private final PDFViewCtrl mView;
    private final List<l> mListeners = new ArrayList<>();
    private final Tool mTool = new Tool();
    private o mMode = o.PAN;
    private o mDefaultMode = o.PAN;
    private boolean mReadOnly;
    private boolean mStylusAsPen;
    private boolean mCopyAnnotatedTextToNote;
    private boolean mQuickMenuShown;
    // the selection: the words of its page, the one pressed on and the one the finger is on; -1 none
    private final List<String> mWords = new ArrayList<>();
    private final List<RectF> mWordBoxes = new ArrayList<>();
    private int mFirstWord = -1, mLastWord = -1;

    public t(PDFViewCtrl view) {
        mView = view;
        view.setToolManager(this);
    }

    /**
     * The tool mode of a stored mode number; unknown numbers give PAN.
     */
    public static o a(int mode) {
        return mode > 0 && mode < o.values().length ? o.values()[mode] : o.PAN;
    }

    public void a(l listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Sets the default tool mode (a stored mode number) and switches to it.
     */
    public void o(int mode) {
        mDefaultMode = a(mode);
        mMode = mDefaultMode;
    }

    /**
     * Switches to the tool mode.
     */
    public void a(o mode) {
        mMode = mReadOnly ? o.PAN : mode;
    }

    /**
     * Back to the default tool, as when the tab comes back.
     */
    public void M() {
        mMode = mDefaultMode;
    }

    public Tool m() {
        return mTool;
    }

    /**
     * The view the tools work on.
     */
    public PDFViewCtrl o() {
        return mView;
    }

    /**
     * Whether an annotation's text is copied to its note.
     */
    public void x(boolean copy) {
        mCopyAnnotatedTextToNote = copy;
    }

    /**
     * Read-only: the tools do not change the document, and the mode falls back to PAN.
     */
    public void b(boolean readOnly) {
        mReadOnly = readOnly;
        if (readOnly) {
            mMode = o.PAN;
        }
    }

    public void h(boolean stylusAsPen) {
        mStylusAsPen = stylusAsPen;
    }

    /**
     * Whether the quick menu over a selection is shown.
     */
    public void d(boolean shown) {
        mQuickMenuShown = shown;
    }

    /**
     * Whether the view has no document yet (still loading), so that it must not be saved or shared.
     */
    public boolean z() {
        return mView == null || mView.getDoc() == null;
    }

    // text selection

    /**
     * Reads the words of the page with PDFBox, each with its box on the screen.
     */
    private void readWords(final int page) {
        mWords.clear();
        mWordBoxes.clear();
        try {
            PDDocument document = mView.getDoc().pdDocument();
            final PDRectangle crop = document.getPage(page - 1).getCropBox();
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    // the letters between spaces make a word
                    int start = 0;
                    for (int i = 0; i <= positions.size(); i++) {
                        if (i == positions.size() || positions.get(i).getUnicode().trim().isEmpty()) {
                            if (i > start) {
                                addWord(positions.subList(start, i), crop, page);
                            }
                            start = i + 1;
                        }
                    }
                }
            };
            stripper.setStartPage(page);
            stripper.setEndPage(page);
            stripper.getText(document);
        } catch (Exception e) {
            com.soldebex.pdf.utils.c_2.a().a(e);
        }
    }

    private void addWord(List<TextPosition> letters, PDRectangle crop, int page) {
        StringBuilder word = new StringBuilder();
        for (TextPosition letter : letters) {
            word.append(letter.getUnicode());
        }
        TextPosition first = letters.get(0), last = letters.get(letters.size() - 1);
        float baseline = crop.getUpperRightY() - first.getYDirAdj();
        double[] from = mView.convPagePtToScreenPt(crop.getLowerLeftX() + first.getXDirAdj(), baseline + first.getHeightDir(), page);
        double[] to = mView.convPagePtToScreenPt(crop.getLowerLeftX() + last.getXDirAdj() + last.getWidthDirAdj(), baseline, page);
        // without the punctuation around it
        mWords.add(word.toString().replaceAll("(?U)^\\W+|\\W+$", ""));
        mWordBoxes.add(new RectF((float) from[0], (float) from[1], (float) to[0], (float) to[1]));
    }

    private int wordAt(MotionEvent e) {
        for (int i = 0; i < mWordBoxes.size(); i++) {
            if (mWordBoxes.get(i).contains(e.getX(), e.getY())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        int page = mView.getPageNumberFromScreenPt(e.getX(), e.getY());
        if (page > 0) {
            readWords(page);
            mFirstWord = mLastWord = wordAt(e);
        }
    }

    @Override
    public boolean onScroll3(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        int word = mFirstWord < 0 ? -1 : wordAt(e2);
        if (word >= 0) {
            mLastWord = word;
        }
        return mFirstWord >= 0;
    }

    /**
     * The finger lifted from a selection: the quick menu shows over it.
     */
    @Override
    public boolean onGesture(MotionEvent e, PDFViewCtrl.GestureType gestureType) {
        if (mFirstWord < 0 || e.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        StringBuilder text = new StringBuilder();
        final RectF box = new RectF(mWordBoxes.get(mFirstWord));
        for (int i = Math.min(mFirstWord, mLastWord); i <= Math.max(mFirstWord, mLastWord); i++) {
            text.append(text.length() > 0 ? " " : "").append(mWords.get(i));
            box.union(mWordBoxes.get(i));
        }
        final String selected = text.toString();
        mFirstWord = mLastWord = -1;
        PopupMenu menu = new PopupMenu(mView.getContext(), mView);
        menu.getMenu().add(0, R.id.qm_define, 0, R.string.tools_qm_define);
        menu.getMenu().add(0, R.id.qm_translate, 0, R.string.tools_qm_translate);
        menu.getMenu().add(0, R.id.qm_copy, 0, android.R.string.copy);
        menu.setOnMenuItemClickListener(item -> {
            quickMenuItemChosen(new q(item.getItemId()), selected, box);
            return true;
        });
        menu.show();
        return true;
    }

    /**
     * The tab is asked first; what it leaves is done here.
     */
    private void quickMenuItemChosen(q item, String text, RectF box) {
        for (l listener : mListeners) {
            if (listener.a(item)) {
                return;
            }
        }
        if (item.getItemId() == R.id.qm_copy) {
            ((ClipboardManager) mView.getContext().getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText(text, text));
            return;
        }
        for (l listener : mListeners) {
            listener.a(text, box, item.getItemId() == R.id.qm_define);
        }
    }

    // the rest of what the view tells its tool manager is not heard

    @Override public void onLayout2() { }
    @Override public boolean onDrawPage(Canvas canvas, int pageNum, int pageNumberFullyVisible) { return false; }
    @Override public void onDrawOverlay(Canvas canvas, Matrix matrix) { }
    @Override public boolean onScaleAt(float focusX, float focusY) { return false; }
    @Override public boolean onTouchEvent2(MotionEvent e) { return false; }
    @Override public boolean onUp(MotionEvent e) { return false; }
    @Override public boolean onDown3(MotionEvent e) { return false; }
    @Override public void onShowPress2(MotionEvent e) { }
    @Override public boolean onSingleTap(MotionEvent e) { return false; }
    @Override public boolean onDoubleTap2(MotionEvent e) { return false; }
    @Override public boolean onLongPress2(MotionEvent e) { return false; }
    @Override public boolean onFling3(MotionEvent e) { return false; }
    @Override public boolean onFlingAt(float x, float y) { return false; }
    @Override public boolean onHover(MotionEvent e) { return false; }
    @Override public boolean onGenericMotion(MotionEvent e) { return false; }
    @Override public void onReset() { }
    @Override public void onFinish() { }
    @Override public void onDataChanged(Object data) { }
    @Override public boolean onKeyEvent(int keyCode, KeyEvent event) { return false; }
    @Override public void onRegionChanged(boolean regionChanged, int left, int top, int right, int bottom) { }
    @Override public void onConfigChanged(Configuration newConfig) { }
    @Override public void onSizeChanged2(int left, int top, int right, int bottom) { }
    @Override public void onDestroy() { }
    @Override public void onStop() { }
    @Override public void onPause() { }
    @Override public void onResume() { }
    @Override public void onStart() { }
    @Override public boolean onPinchAt(float scaleFactor, float zoomLevel) { return false; }
    @Override public boolean isScrolling() { return false; }
    @Override public boolean isBusy() { return false; }
    @Override public void onClose() { }
    @Override public void onZoomChanged(int width, float aspectRatio) { }
    @Override public void onPageChanged(int currentPageNumber, int currentOrientation) { }
    @Override public void onPointerIconChanged(PointerIcon icon) { }
    @Override public void onActionResult(int action, long id, PageBitmap bitmap) { }
    @Override public void onConversionEvent(PDFViewCtrl.ConversionEventType type, int priority, int totalPages, int result, String description) { }
    @Override public void onFlingStop() { }
}
