// Stands in for the maker's tools library: a document tab of the viewer. It opens its arguments'
// document (a local file or a content URI) into the PDFViewCtrl of its layout, asks for the password of
// an encrypted file, shows the page number, keeps its file on top of the recent files with the page it
// shows, saves through PDFDoc and hands the folder-picker exports to the document actions.
package com.soldebex.pdf.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.annots.FileAttachment;
import com.soldebex.pdf.dialog.g_2;
import com.soldebex.pdf.model.OptimizeParams;
import com.soldebex.pdf.model.d_2;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.model.k;
import com.soldebex.pdf.tools.t;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.s;
import com.soldebex.sdf.SDFDoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

public abstract class q extends Fragment implements PDFViewCtrl.PageChangeListener, PDFViewCtrl.ConversionStatusListener {

    /**
     * Where an export is written: a folder (a local one or a document tree's), and the word added to the
     * document's name.
     */
    public static class b_2 {
        public final File a;
        public final d_2 b;
        public final String c;

        public b_2(File folder, String suffix) {
            a = folder;
            b = null;
            c = suffix;
        }

        public b_2(d_2 folder, String suffix) {
            a = null;
            b = folder;
            c = suffix;
        }
    }

    /**
     * What hears the tab (the tab host).
     */
    public interface c_2 {
        /**
         * The tab's document is shown.
         */
        void a(String tag);

        /**
         * The tab is set up; nothing is left loading.
         */
        void b(boolean ready);

        /**
         * The document could not be opened (the code tells why).
         */
        void a(int code, String message);

        /**
         * The tab's document is now the file at the tag (after a conversion); shown for the millis.
         */
        void a(String tag, String title, String fileExtension, int source, int millis);

        /**
         * Opens a document in a tab of its own.
         */
        void a(int source, String path, String password, String openUrlPath);
    }

    static final String BUNDLE_TAB_TAG = "bundle_tab_tag";
    static final String BUNDLE_TAB_TITLE = "bundle_tab_title";
    static final String BUNDLE_TAB_OPEN_URL_PATH = "bundle_tab_open_url_path";
    static final String BUNDLE_TAB_PASSWORD = "bundle_tab_password";
    static final String BUNDLE_TAB_ITEM_SOURCE = "bundle_tab_item_source";

    /**
     * Debug checks after each save.
     */
    protected boolean a;
    protected Handler aJ;
    protected Runnable aK = new Runnable() {
        @Override
        public void run() {
            a(false, false, true);
        }
    };
    /**
     * The size of the file when it was opened.
     */
    public long ae_2;
    protected t L;
    protected PDFDoc M;
    /**
     * The document is encrypted.
     */
    protected boolean N;
    protected boolean O;
    protected boolean P;
    /**
     * The document's id on the collaboration server, when it came from there.
     */
    protected String G;
    protected View I;
    protected PDFViewCtrl K;
    /**
     * When the document was last saved.
     */
    protected long Q;
    /**
     * A load is running.
     */
    protected boolean R;
    /**
     * The save state: 0 and 1 writable, 2 saved but not yet uploaded, 3 and 4 corrupted, 5 and 6
     * read-only, 7 cannot save, 8 converting, 9 not writable, 10 out of space.
     */
    protected int W;
    /**
     * The file changed since it was opened (a cloud file is uploaded again on close).
     */
    protected boolean X;
    protected c_2 aC;
    /**
     * A blocking dialog of the edit gate is up.
     */
    protected boolean aF;
    protected AlertDialog aG;
    protected String aH;
    protected int aj;
    protected int V;
    protected boolean at;
    protected boolean as_2;
    protected Uri ad;
    protected File ac_2;
    protected boolean aq_2;
    protected boolean aw;
    protected StayDownButton d_4;
    /**
     * The tab's tag (the document's path or URI), title, file extension and source (2 local file,
     * 6 content URI, 13 and 15 other local files).
     */
    protected String p_2;
    protected String q_2;
    protected String r_2;
    protected int t_2;

    private String mPassword;
    private String mOpenUrlPath;
    private boolean mModified;
    private t.o mToolBeforePause;
    private TextView mPageIndicator;

    /**
     * A button that can stay pressed.
     */
    public static class StayDownButton extends android.support.v7.widget.AppCompatButton {
        public StayDownButton(Context context) {
            super(context);
        }

        public void setButtonStayDown(boolean stayDown) {
            setSelected(stayDown);
        }
    }

    /**
     * The arguments of a tab.
     */
    public static Bundle a(String path, String title, String openUrlPath, String password, int source) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_TAB_TAG, path);
        args.putString(BUNDLE_TAB_TITLE, title);
        args.putString(BUNDLE_TAB_OPEN_URL_PATH, openUrlPath);
        args.putString(BUNDLE_TAB_PASSWORD, password);
        args.putInt(BUNDLE_TAB_ITEM_SOURCE, source);
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aJ = new Handler();
        Bundle args = getArguments();
        if (args != null) {
            p_2 = args.getString(BUNDLE_TAB_TAG);
            q_2 = args.getString(BUNDLE_TAB_TITLE);
            mOpenUrlPath = args.getString(BUNDLE_TAB_OPEN_URL_PATH);
            mPassword = args.getString(BUNDLE_TAB_PASSWORD);
            t_2 = args.getInt(BUNDLE_TAB_ITEM_SOURCE);
            r_2 = ao.m(ao.e(q_2) || ao.m(q_2).isEmpty() ? p_2 : q_2);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        I = inflater.inflate(com.soldebex.demo.R.layout.controls_fragment_tabbed_pdfviewctrl, container, false);
        return I;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View content = N();
        K = content instanceof PDFViewCtrl ? (PDFViewCtrl) content : (PDFViewCtrl) content.findViewById(com.soldebex.demo.R.id.pdfviewctrl);
        K.addFindTextListener(this);
        K.addCanvasListener(this);
        L = new t(K);
        d_4 = new StayDownButton(getActivity());
        mPageIndicator = I.findViewById(com.soldebex.demo.R.id.page_number_indicator);
        O();
    }

    /**
     * The document is opened once the subclass has set up its view.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        n(savedInstanceState != null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // the tab's state goes to its entry of the recent files (unless removed), and a changed document is saved
        if (M != null && K != null && K.getDoc() != null && d(bl())) {
            a(new k(t_2, K.getCurrentPage()));
        }
        a(false, false, true);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        aJ.removeCallbacks(aK);
        // closing writes the tab's private copy, which a cloud file's upload then leaves for clean-up
        b(true, false, true, true);
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (K != null) {
            K.purgeMemory();
        }
    }

    /**
     * Whether the tab's document is kept in a file on the device.
     */
    protected boolean bn() {
        return (ac_2 != null && ac_2.exists()) || ad != null;
    }

    protected void t(boolean hasOptionsMenu) {
        setHasOptionsMenu(hasOptionsMenu);
    }

    /**
     * The view the document is shown in, inflated into the layout's stub.
     */
    protected abstract View N();

    /**
     * Sets up the quick menu.
     */
    protected void O() {
    }

    /**
     * Opens the document of a local file or a content URI; other sources are opened by the subclass.
     */
    protected void n(boolean restore) {
        if (M != null) {
            return;
        }
        try {
            if (t_2 == 2 || t_2 == 13 || t_2 == 15) {
                ac_2 = new File(p_2);
                if (!ac_2.isFile()) {
                    c(1);
                    return;
                }
                if (!ao.k(ao.m(p_2)) && ao.i(p_2)) {
                    // a document of another type is opened through the engine's conversion
                    b(p_2, false);
                    return;
                }
                M = new PDFDoc(ac_2.getAbsolutePath());
            } else if (t_2 == 6) {
                ad = Uri.parse(p_2);
                M = new PDFDoc(copyToCache(ad).getAbsolutePath());
            } else {
                return;
            }
        } catch (Exception e) {
            M = null;
            c(2);
            return;
        }
        if (!M.initSecurityHandler()) {
            N = true;
            if (ao.e(mPassword) || !M.unlockWithPassword(mPassword)) {
                askPassword();
                return;
            }
        }
        try {
            aN();
        } catch (PDFNetException e) {
            M = null;
            c(2);
            return;
        }
        o(restore);
    }

    private File copyToCache(Uri uri) throws Exception {
        File file = new File(getActivity().getCacheDir(), "content_" + Math.abs(uri.toString().hashCode()) + ".pdf");
        InputStream in = getActivity().getContentResolver().openInputStream(uri);
        try (OutputStream out = new FileOutputStream(file)) {
            org.apache.commons.io.IOUtils.copy(in, out);
        } finally {
            ao.a(in);
        }
        return file;
    }

    /**
     * Asks for the password until it opens the document; cancel leaves the tab empty.
     */
    private void askPassword() {
        p dialog = p.a(0, ac_2, q_2, false);
        dialog.a(new p.a_2() {
            @Override
            public void a(int requestCode, File file, String fileName, String password, String passwordConfirm) {
                if (M.unlockWithPassword(password)) {
                    mPassword = password;
                    try {
                        aN();
                        o(false);
                    } catch (PDFNetException e) {
                        M = null;
                        c(2);
                    }
                } else {
                    com.soldebex.pdf.utils.k.a(getActivity(), com.soldebex.demo.R.string.password_dialog_wrong);
                    askPassword();
                }
            }

            @Override
            public void a(int requestCode, File file, String fileName) {
            }

            @Override
            public void a(boolean success) {
            }
        });
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            dialog.show(fm, "tab_password_dialog");
        }
    }

    /**
     * Checks the opened document: it must be readable, a damaged one is not saved into, and a file that
     * cannot be written is read-only.
     */
    protected void aN() throws PDFNetException {
        M.getPageCount();
        if (M.wasRepaired()) {
            W = 3;
        }
        if (ac_2 != null && !canWrite(ac_2)) {
            W = 5;
            L.b(true);
        }
    }

    /**
     * Shows the opened document, at the page the recent files keep for it, and puts it on top of them.
     */
    protected void o(boolean restore) {
        try {
            K.setDoc(M);
        } catch (PDFNetException e) {
            M = null;
            c(2);
            return;
        }
        k state = a(bl());
        int page = state != null && state.lastPage > 1 ? state.lastPage : 1;
        a(new k(t_2, page));
        if (page > 1) {
            K.getPageRect(page);
        }
        K();
        if (aC != null) {
            aC.a(p_2);
        }
        updatePageIndicator();
    }

    /**
     * Shows the document the subclass set.
     */
    protected void F() {
        o(false);
    }

    /**
     * The document is shown.
     */
    protected void K() {
    }

    /**
     * Shows "page n of m".
     */
    void updatePageIndicator() {
        if (mPageIndicator != null && K != null && K.getDoc() != null) {
            mPageIndicator.setText(getString(com.soldebex.demo.R.string.controls_page_indicator, K.getCurrentPage(), K.getPageCount()));
        }
    }

    /**
     * Shows or hides the page number.
     */
    protected void c(boolean show, boolean animate) {
        if (mPageIndicator != null) {
            mPageIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPageChanged(int oldPage, int newPage, PDFViewCtrl.ScrollPhase scrollPhase) {
        a(oldPage, newPage, scrollPhase);
    }

    public void a(int oldPage, int newPage, PDFViewCtrl.ScrollPhase scrollPhase) {
        updatePageIndicator();
    }

    @Override
    public void onConversionStatus(PDFViewCtrl.ConversionStatus status, int progress) {
        a(status, progress);
    }

    public void a(PDFViewCtrl.ConversionStatus status, int progress) {
        if (status == PDFViewCtrl.ConversionStatus.FINISHED && K.getDoc() != null) {
            M = K.getDoc();
            updatePageIndicator();
        }
    }

    /**
     * Opens a document of another type by converting it.
     */
    protected void b(String path, boolean isLocalFile) {
        try {
            K.openDocument(Uri.fromFile(new File(path)), null);
        } catch (Exception e) {
            c(1);
        }
    }

    /**
     * The document could not be opened: tells the host with the code.
     */
    protected void c(int code) {
        a(code, p_2);
    }

    protected void a(int code, String message) {
        if (aC != null) {
            aC.a(code, message);
        }
    }

    public void a(c_2 listener) {
        aC = listener;
    }

    // the recent files

    protected abstract s bg();

    /**
     * The tab's entry of the recent files.
     */
    public e_2 bl() {
        int page = K != null && K.getDoc() != null ? K.getCurrentPage() : 1;
        if (ac_2 != null) {
            return new e_2(t_2, ac_2, N, page);
        }
        return new e_2(t_2, p_2, q_2, N, page);
    }

    /**
     * The state the recent files keep for the entry; null when they have none.
     */
    protected abstract k a(e_2 fileInfo);

    protected k b(e_2 fileInfo) {
        return fileInfo == null ? null : new k(fileInfo);
    }

    /**
     * Keeps the tab's state in its entry, on top of the recent files.
     */
    protected void a(k tabState) {
        a(tabState, bl());
    }

    protected void a(k tabState, e_2 fileInfo) {
        Context context = getActivity();
        if (context != null && fileInfo != null) {
            tabState.a(fileInfo);
            bg().d(context, fileInfo);
        }
    }

    protected abstract boolean d(e_2 fileInfo);

    protected abstract void e(e_2 fileInfo);

    public abstract void bh();

    // saving

    /**
     * The document changed: it is saved after a while (and a cloud document is put back on close).
     */
    public void ab() {
        mModified = true;
        X = true;
        h();
    }

    /**
     * Schedules the save of a changed document.
     */
    protected abstract void h();

    /**
     * Stops the save that is scheduled (the user keeps the changes in a copy instead).
     */
    public void I() {
        aJ.removeCallbacks(aK);
    }

    public void a(boolean writeOnPrivateDir, boolean backup, boolean interruptable) {
        b(writeOnPrivateDir, backup, interruptable, false);
    }

    /**
     * Saves a changed document into its file, unless its state forbids writing it.
     */
    protected void b(boolean writeOnPrivateDir, boolean backup, boolean interruptable, boolean closingDoc) {
        if (ac_2 == null || W >= 3) {
            return;
        }
        boolean locked = false;
        try {
            locked = g(writeOnPrivateDir || backup);
            if (locked) {
                M.a(ac_2.getAbsolutePath(), SDFDoc.a_2.INCREMENTAL, null);
                mModified = false;
                X = true;
                Q = System.currentTimeMillis();
                au();
            }
        } catch (Exception e) {
            a(writeOnPrivateDir, e);
        } finally {
            if (locked) {
                at();
            }
        }
    }

    /**
     * Locks the document for a save; false when there is nothing to save.
     */
    protected boolean g(boolean onPrivateDir) throws PDFNetException {
        if (M == null || K == null || !mModified) {
            return false;
        }
        K.lockDocument(true);
        return true;
    }

    protected void at() {
        K.unlockDocument();
    }

    /**
     * The save failed: the document cannot be saved any more.
     */
    protected void a(boolean fromPost, Exception e) {
        W = 7;
        com.soldebex.pdf.utils.c_2.a().a(e);
    }

    /**
     * After a save.
     */
    protected void au() {
    }

    /**
     * The size of the document's file.
     */
    public long bk() {
        return ac_2 != null ? ac_2.length() : 0;
    }

    /**
     * Writes the document's file into the stream.
     */
    protected boolean a(Context context, OutputStream out) {
        if (ac_2 == null) {
            return false;
        }
        try (InputStream in = new FileInputStream(ac_2)) {
            org.apache.commons.io.IOUtils.copy(in, out);
            return true;
        } catch (Exception e) {
            com.soldebex.pdf.utils.c_2.a().a(e);
            return false;
        }
    }

    // the edit gate

    /**
     * Checks that the file can still be written; one that cannot becomes read-only.
     */
    public void av() {
        if (ac_2 != null && ac_2.exists() && !canWrite(ac_2) && W < 5) {
            W = 5;
        }
    }

    /**
     * Whether the file may be written: by the user and by its owner, so that a file without write
     * permission is read-only even to a user (such as root) who may write any file.
     */
    private static boolean canWrite(File file) {
        try {
            return file.canWrite() && Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_WRITE);
        } catch (IOException | UnsupportedOperationException e) {
            return file.canWrite();
        }
    }

    /**
     * Whether an edit is refused now (and says why).
     */
    protected abstract boolean h(boolean saving);

    public boolean aw() {
        return h(false);
    }

    /**
     * Builds the edit gate's dialog for the save state.
     */
    protected void a(AlertDialog.Builder builder, int saveState, DialogFragment exportReasonDialog) {
    }

    public boolean ai() {
        return W == 5 || W == 6;
    }

    public boolean aV() {
        return ai();
    }

    /**
     * Whether the tab shows its document, so that actions may run on it.
     */
    public boolean x() {
        return M != null && K != null && K.getDoc() != null;
    }

    // the host's view of the tab

    public PDFViewCtrl A() {
        return K;
    }

    public t B() {
        return L;
    }

    public int aH() {
        return t_2;
    }

    public String aI() {
        return p_2;
    }

    public String aJ() {
        return p_2;
    }

    public File aR() {
        return ac_2;
    }

    public Uri aS() {
        return ad;
    }

    /**
     * The document's title.
     */
    protected String aK() {
        return q_2;
    }

    public boolean ap() {
        return K != null && K.getRightToLeftLanguage();
    }

    /**
     * Leaves the current tool for panning, until bi().
     */
    public void bj() {
        mToolBeforePause = t.a(L.m().getToolMode());
        L.a(t.o.PAN);
    }

    public void bi() {
        if (mToolBeforePause != null) {
            L.a(mToolBeforePause);
        }
    }

    /**
     * Shares the document's file (or its URI) with another app.
     */
    public void aG() {
        if (ac_2 != null) {
            ao.b(getActivity(), ac_2);
        } else if (ad != null) {
            ao.b(getActivity(), ad);
        }
    }

    /**
     * Opens the file in a tab of its own.
     */
    protected void c(File file) {
        if (aC != null) {
            aC.a(2, file.getAbsolutePath(), "", "");
        }
    }

    protected void b(Uri uri) {
        if (aC != null) {
            aC.a(6, uri.toString(), "", "");
        }
    }

    // the tools' callbacks

    public void a(int page, Annot annot, t.o toolMode, boolean annotDeselected) {
    }

    public boolean a(com.soldebex.pdf.tools.q quickMenuItem) {
        return false;
    }

    public boolean b(MotionEvent e) {
        return false;
    }

    public abstract void b(String errorMessage);

    public abstract void i();

    public abstract void j();

    public abstract void a_(String path);

    public abstract void a(String text, RectF occurrence, Boolean isDefinition);

    public abstract void r();

    public void s() {
    }

    protected void bq() {
    }

    // the document actions and their folder-picker exports

    protected abstract void ax();

    public abstract void ay();

    public abstract void az();

    public abstract void aA();

    public abstract void aB();

    public abstract void a(OptimizeParams optimizeParams);

    public abstract void a(FileAttachment fileAttachment);

    public abstract void a(int requestCode, g_2 folder, String filterText);

    public abstract void a(PDFDoc doc);

    /**
     * The password dialog that asks for a new password twice.
     */
    protected p aC() {
        return p.a(7, ac_2, q_2, true);
    }

    /**
     * The word a saved copy's name gets.
     */
    protected String aW() {
        return "Copy";
    }

    /**
     * Saves a copy of the document.
     */
    protected void b(b_2 target) {
        export(target, null);
    }

    /**
     * Saves a copy with the annotations drawn into the pages.
     */
    protected void c(b_2 target) {
        export(target, PDFDoc::flattenAnnotations);
    }

    /**
     * Saves a copy that opens only with the password (one without a password, for none).
     */
    protected void c(b_2 target, final Object password) {
        export(target, copy -> copy.setPassword((String) password));
    }

    /**
     * Saves a smaller copy.
     */
    protected void a(b_2 target, Object optimizeParams) {
        final OptimizeParams params = (OptimizeParams) optimizeParams;
        export(target, copy -> copy.compress(params.maxImageDpi, params.imageQuality));
    }

    /**
     * Saves a copy whose pages are cropped to what they show.
     */
    protected void e(b_2 target) {
        export(target, copy -> {
            for (int i = 1; i <= copy.getPageCount(); i++) {
                Page page = copy.getPage(i);
                page.setCropBox(page.getContentBox());
            }
        });
    }

    /**
     * Exports the annotations that the annotation list's filter shows (not offered here).
     */
    protected void d(File folder, d_2 documentFolder) {
    }

    /**
     * Saves the annotation summary in the folder, and opens it.
     */
    protected void a(File folder, PDFDoc summary) {
        save(summary, new b_2(folder, "Summary"));
    }

    protected void a(d_2 folder, PDFDoc summary) {
        save(summary, new b_2(folder, "Summary"));
    }

    /**
     * An export of the document behind the folder picker's request code 6 (not offered here).
     */
    protected void a(File folder, d_2 documentFolder) {
    }

    /**
     * A change made to an export before it is saved.
     */
    private interface Change {
        void a(PDFDoc copy) throws PDFNetException;
    }

    /**
     * Writes the document as "title-suffix.pdf" into the target's folder, with the change made to
     * it, and opens the result in a tab of its own.
     */
    private void export(b_2 target, Change change) {
        try {
            File out = new File(getActivity().getCacheDir(), "export.pdf");
            K.lockDocumentRead();
            try {
                M.a(out.getAbsolutePath(), SDFDoc.a_2.REMOVE_UNUSED, null);
            } finally {
                K.unlockDocumentRead();
            }
            PDFDoc copy = new PDFDoc(out.getAbsolutePath());
            if (!copy.initSecurityHandler()) {
                copy.unlockWithPassword(mPassword);
            }
            if (change != null) {
                change.a(copy);
            }
            save(copy, target);
        } catch (Exception e) {
            com.soldebex.pdf.utils.c_2.a().a(e);
            com.soldebex.pdf.utils.k.a(getActivity(), com.soldebex.demo.R.string.controls_export_failed);
        }
    }

    /**
     * Saves the document (and closes it) as "title-suffix.pdf" under a name not yet taken in the
     * target's folder, and opens it in a tab of its own.
     */
    private void save(PDFDoc doc, b_2 target) {
        try {
            String name = (ao.e(q_2) ? "Document" : org.apache.commons.io.FilenameUtils.getBaseName(q_2)) + "-" + target.c + ".pdf";
            File folder = target.a != null ? target.a : target.b.getFile();
            if (folder != null) {
                File out = new File(ao.j(new File(folder, name).getAbsolutePath()));
                doc.a(out.getAbsolutePath(), SDFDoc.a_2.REMOVE_UNUSED, null);
                c(out);
            } else {
                // a document tree's folder: the document is made there and written through its Uri
                File temp = new File(getActivity().getCacheDir(), name);
                doc.a(temp.getAbsolutePath(), SDFDoc.a_2.REMOVE_UNUSED, null);
                Uri uri = DocumentsContract.createDocument(getActivity().getContentResolver(), Uri.parse(target.b.getAbsolutePath()), "application/pdf", name);
                try (OutputStream out = getActivity().getContentResolver().openOutputStream(uri)) {
                    Files.copy(temp.toPath(), out);
                }
                temp.delete();
                b(uri);
            }
        } catch (Exception e) {
            com.soldebex.pdf.utils.c_2.a().a(e);
            com.soldebex.pdf.utils.k.a(getActivity(), com.soldebex.demo.R.string.controls_export_failed);
        } finally {
            try {
                doc.a();
            } catch (PDFNetException ignored) {
                // nothing is left to release
            }
        }
    }
}
