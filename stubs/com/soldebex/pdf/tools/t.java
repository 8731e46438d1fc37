// Stands in for the maker's tools library: the tool manager of a document tab. It keeps the tool mode,
// the read-only and stylus settings of the tab's view, and hears nothing from the stand-in engine, which
// has no annotation tools.
package com.soldebex.pdf.tools;

import com.soldebex.pdf.PDFViewCtrl;

import java.util.ArrayList;
import java.util.List;

public class t {

    /**
     * What hears the tool manager (the document tab).
     */
    public interface l {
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

    public t(PDFViewCtrl view) {
        mView = view;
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
}
