/*
 * Hosts a tabbed viewer on top of the superclass r. Each document opens as a DocumentTabFragment
 * tab, and menu actions such as cloud conversion, home-screen shortcuts, thumbnails, page edits
 * and sharing go to the tab returned by E(). It also runs the account and sharing flow. The share
 * action checks the account state in background work, then opens sign-up, verification,
 * personal-info or collaboration dialogs, and those dialogs call back into the listener methods
 * here. Dialogs are shown and later found or dismissed through the support fragment manager under
 * fixed tag strings, so the show and dismiss sides must use the same tag. Registered
 * ShareSessionListener objects hear about credentials and collaboration outcomes, and
 * share-progress callbacks become notifications.
 */
package viewer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvivik.pdfconverter.pdf.editor.R;
import com.soldebex.demo.utils.i_2;
import com.soldebex.demo.utils.j_2;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.controls.q;
import com.soldebex.pdf.controls.r;
import com.soldebex.pdf.controls.x;
import com.soldebex.pdf.controls.z;
import com.soldebex.pdf.tools.t;
import com.soldebex.pdf.utils.ab;
import com.soldebex.pdf.utils.am;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.k;

import lifecycle.ForegroundMonitor;

import util.AppAnalytics;
import util.AppHelper;
import util.AppPrefs;
import util.CloudConverter;
import util.GoogleAuthHelper;
import util.ShareUtils;

import viewer.collab2.CollaborationDialogFragment;
import viewer.collab2.PersonalInfoDialog;
import viewer.collab2.SignUpDialogFragment;
import viewer.collab2.VerificationDialogFragment;

import app.share.ApiException;
import app.share.ShareError;
import app.share.ShareRequest;
import app.share.SharedUser;
import app.share.XwsClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TabbedHostFragment extends r implements
        GoogleAuthHelper.AuthCallback,
        CollaborationDialogFragment.CollaborationListener,
        SignUpDialogFragment.SignUpListener,
        VerificationDialogFragment.VerificationListener,
        PersonalInfoDialog.PersonalInfoListener,
        DocumentTabFragment.TabCallback,
        XwsClient.XwsListener {

    /**
     * Passed as the first argument of the i_2.INSTANCE calls in this class.
     */
    public static final String TAG = "viewer.d";
    private static String quitAppKey = "bundle_tab_quit_app_when_done_viewing";

    /**
     * Cached in onCreateOptionsMenu and null until the menu exists, so every later use checks for
     * null before touching it.
     */
    protected MenuItem connectShareItem;
    private MenuItem cloudConvertItem;
    private MenuItem addToHomeItem;

    private boolean loginPending = false;
    private boolean googleSignInPending = false;
    /**
     * Package-private so CancelListener can reset it. It is set from
     * GoogleAuthHelper.isAuthInProgress() in isLoading and after a granted 20004 permission
     * request. It is cleared by onConnected, by a non-OK result for request 9001, and by a
     * cancelled dialog.
     */
    boolean authInProgress = false;
    /**
     * Bound to the thread that creates the fragment; onStop removes all of its pending callbacks,
     * so nothing posted from onStart runs after the fragment stops.
     */
    private final Handler handler = new Handler();
    /**
     * Chooses how b(int, String) reports an error: a long toast when true, the ao.a call with the
     * document name as title when false.
     */
    private boolean useToast;
    /**
     * Created on the first addListener call; every notification loop checks for null because no
     * listener may ever have been registered.
     */
    private List<ShareSessionListener> listeners = null;

    /**
     * Callbacks fired during sharing: onCredentialsReady from onIdentityEntered,
     * onCollaborationDenied from startShare when the account is not unverified, and
     * onCollaborationReady from onCancelled.
     */
    public interface ShareSessionListener {
        void onCredentialsReady(String username, String password);

        void onCollaborationReady();

        void onCollaborationDenied();
    }

    /**
     * Arguments are attached only when a bundle is given, so newInstance(null) leaves
     * getArguments() returning null.
     */
    public static TabbedHostFragment newInstance(Bundle args) {
        TabbedHostFragment fragment = new TabbedHostFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        i_2.INSTANCE.a("LifeCycle", "TabbedHostFragment.onCreate");
        super.onCreate(savedInstanceState);
        c = new int[]{R.menu.fragment_viewer, R.menu.fragment_viewer_addon};
        l(false);
    }

    @Override
    public void n_() {

    }

    @Nullable
    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        i_2.INSTANCE.a("LifeCycle", "TabbedHostFragment.onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        i_2.INSTANCE.a("LifeCycle", "TabbedHostFragment.onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        i_2.INSTANCE.a("LifeCycle", "TabbedHostFragment.onStart");
        super.onStart();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                q currentFragment = E();
                if (currentFragment != null && currentFragment instanceof DocumentTabFragment) {
                    return;
                }
            }
        }, 100);

        // The monitor singleton may not exist yet, so it is checked first; onStop makes the
        // matching setInForeground(false) call.
        if (ForegroundMonitor.getInstance() != null) {
            ForegroundMonitor.getInstance().setInForeground(true);
        }
    }

    @Override
    public void onResume() {
        i_2.INSTANCE.a("LifeCycle", "TabbedHostFragment.onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        i_2.INSTANCE.a("LifeCycle", "TabbedHostFragment.onPause");
        // If super.onPause runs out of memory, j_2.a is called with the context and super.onPause
        // is retried once; a second OutOfMemoryError propagates to the caller.
        try {
            super.onPause();
        } catch (OutOfMemoryError e) {
            j_2.a(getContext());
            super.onPause();
        }
    }

    @Override
    public void onStop() {
        i_2.INSTANCE.a("LifeCycle", "TabbedHostFragment.onStop");

        // Foreground state is cleared before super.onStop, and the handler is emptied so the
        // runnable posted 100 ms after onStart cannot fire once the fragment has stopped.
        if (ForegroundMonitor.getInstance() != null) {
            ForegroundMonitor.getInstance().setInForeground(false);
        }

        handler.removeCallbacksAndMessages(null);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        i_2.INSTANCE.a("LifeCycle", "TabbedHostFragment.onDestroy");
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        i_2.INSTANCE.a("LifeCycle", "TabbedHostFragment.onHiddenChanged called with " + (hidden ? "Hidden" : "Visible"));
        super.onHiddenChanged(hidden);
    }

    /**
     * Hook invoked by the superclass; it does nothing when the fragment is detached from its
     * activity.
     */
    @Override
    protected void ae() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The rate dialog is considered only when the stored nag trigger is exactly "popup", and
        // this happens before the superclass hook runs.
        if (AppPrefs.getNagDialogTrigger(activity).equals("popup")) {
            AppHelper.showRateDialogIfNeeded(activity, AppPrefs.getNagDialogColorStyle(activity));
        }
        super.ae();
        i_2.INSTANCE.b(TAG, "currentFrag: " + F());
        q currentFragment = E();
        if (currentFragment instanceof DocumentTabFragment) {
            DocumentTabFragment documentTabFragment = (DocumentTabFragment) currentFragment;
            Bundle args = documentTabFragment.getArguments();
            if (null != args) {
                args.getInt("bundle_tab_item_source");
            }
        }
        ah();
        // Has an effect only on the first call where tablet mode is not yet true and
        // ab.l(activity) holds; see setTabletMode.
        setTabletMode(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem returns null when the inflated menus lack an id, which is why the cached items
        // are null-checked later.
        connectShareItem = menu.findItem(R.id.action_connect_share);
        cloudConvertItem = menu.findItem(R.id.action_cloud_convert);
        addToHomeItem = menu.findItem(R.id.action_add_to_home_screen);

        // Routed through the override of j below, so the share item is also made visible once the
        // menu exists.
        j(true);
    }

    /**
     * Runs each time the menu is about to show, so item visibility tracks the tab that is current
     * at that moment; with no document tab, the items keep their previous visibility.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        final q currentFragment = E();
        if (currentFragment == null || !(currentFragment instanceof DocumentTabFragment)) {
            return;
        }

        final DocumentTabFragment tab = (DocumentTabFragment) currentFragment;

        if (cloudConvertItem != null) {
            // The cloud-convert entry is visible exactly when the current tab reports it can be
            // cloud converted.
            if (tab.canCloudConvert()) {
                cloudConvertItem.setVisible(true);
            } else {
                cloudConvertItem.setVisible(false);
            }
        }

        if (addToHomeItem != null) {
            // Shown only when the launcher supports pinned shortcuts and ao.m(tab.aI()) is the
            // exact string "pdf"; because the literal is on the left, a null result simply hides
            // the item.
            if (ShortcutManagerCompat.isRequestPinShortcutSupported(activity) &&
                "pdf".equals(ao.m(tab.aI()))) {
                addToHomeItem.setVisible(true);
            } else {
                addToHomeItem.setVisible(false);
            }
        }

        // The four debug entries are hidden on every prepare that reaches this point, whatever the
        // tab state.
        MenuItem item = menu.findItem(R.id.action_debug_test_native_crash1);
        if (item != null) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.action_debug_test_native_crash2);
        if (item != null) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.action_debug_test_java_crash);
        if (item != null) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.action_debug_test_batch_conversion);
        if (item != null) {
            item.setVisible(false);
        }
    }

    /**
     * Returns false, leaving the item unhandled, when there is no activity, no current fragment or
     * no PDFViewCtrl; fragments that are not document tabs are passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        final q currentFragment = E();
        if (currentFragment == null) {
            return false;
        }

        if (!(currentFragment instanceof DocumentTabFragment)) {
            i_2.INSTANCE.b(TAG, "onOptionItemSelected");
            return super.onOptionsItemSelected(item);
        }

        final DocumentTabFragment tab = (DocumentTabFragment) currentFragment;
        final PDFViewCtrl pdfViewCtrl = tab.A();
        if (pdfViewCtrl == null) {
            return false;
        }

        // When the tool mode reported through tab.B().m() maps, via t.a, to text creation, callout
        // creation, annotation editing or form filling, the viewer's tool-manager listener is
        // cleared before any menu item is handled. Both null checks must come before the mode
        // lookup.
        if (tab.B() != null && tab.B().m() != null) {
            t.o currentMode = t.a(tab.B().m().getToolMode());
            if (currentMode == t.o.TEXT_CREATE
                || currentMode == t.o.CALLOUT_CREATE
                || currentMode == t.o.ANNOT_EDIT
                || currentMode == t.o.FORM_FILL) {
                pdfViewCtrl.clearToolManagerListener();
            }
        }
        int id = item.getItemId();
        if (id == R.id.action_connect_share) {
            // Sharing starts only when tab.x() returns true; otherwise the item is still reported
            // as consumed.
            if (tab.x()) {
                onShareClicked();
            }
        } else if (id == R.id.action_cloud_convert) {
            if (tab.canCloudConvert()) {
                // The conversion runs only after the user confirms the offer; onCancelled2 and
                // onDismissed deliberately do nothing.
                CloudConverter.showCloudOffer(activity, new CloudConverter.ConvertListener() {
                    @Override
                    public void onConfirm() {
                        // The activity is read again because the fragment may have been detached
                        // while the offer was open.
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        CloudConverter cloudConverter;
                        // A tab with a non-null aR() is converted from that value through
                        // openFile; otherwise its aS() is passed to openUri. This anonymous
                        // listener is handed on as the converter's callback.
                        if (tab.aR() != null) {
                            cloudConverter = CloudConverter.openFile(
                                activity,
                                activity.getLayoutInflater(),
                                this,
                                tab.aR());
                        } else {
                            cloudConverter = CloudConverter.openUri(
                                activity,
                                activity.getLayoutInflater(),
                                this,
                                tab.aS());
                        }
                        PDFViewCtrl pdfViewCtrl = tab.A();
                        if (cloudConverter != null && pdfViewCtrl != null) {
                            // Records whether the read lock was actually taken, so the finally
                            // block unlocks only after a successful lockDocumentRead. If locking
                            // itself throws, nothing is unlocked.
                            boolean docLocked = false;
                            try {
                                pdfViewCtrl.lockDocumentRead();
                                docLocked = true;
                                cloudConverter.setPage(pdfViewCtrl.getDoc().b(pdfViewCtrl.getCurrentPage()));
                            } catch (Exception e) {
                                // On any failure reading the current page, the converter gets a
                                // null page and the exception is passed to c_2.a().a, so the
                                // upload still proceeds.
                                cloudConverter.setPage((Page) null);
                                com.soldebex.pdf.utils.c_2.a().a(e);
                            } finally {
                                if (docLocked) {
                                    pdfViewCtrl.unlockDocumentRead();
                                }
                            }

                            // Called after the read lock is released, whether or not a page was
                            // attached.
                            cloudConverter.beginUpload();
                        }
                    }

                    @Override
                    public void onCancelled2() {
                    }

                    @Override
                    public void onDismissed() {

                    }
                });
            }
        } else if (id == R.id.action_add_to_home_screen) {
            tab.createHomeShortcut();
        } else if (id == R.id.action_debug_test_native_crash1 ||
                id == R.id.action_debug_test_native_crash2 ||
                id == R.id.action_debug_test_java_crash) {
        } else if (id == R.id.action_debug_test_batch_conversion) {
            new am(activity, tab.A(), tab).a();
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Every id matched above counts as consumed, including the debug ids whose branch is
        // empty.
        return true;
    }

    /**
     * Only the "thumbnails" action is handled here, and only for document tabs; action must be
     * non-null because equals is called on it.
     */
    @Override
    public void a(String action, boolean showReadingModeBtn, Integer page) {
        q currentFragment = E();
        if (currentFragment == null) {
            return;
        }
        if (!(currentFragment instanceof DocumentTabFragment)) {
            super.a(action, showReadingModeBtn, page);
            return;
        }
        DocumentTabFragment tab = (DocumentTabFragment) currentFragment;
        PDFViewCtrl pdfViewCtrl = tab.A();
        if (pdfViewCtrl == null) {
            return;
        }
        if (action.equals("thumbnails")) {
            // When b(...) returns true for the "can't edit while converting" message, the
            // thumbnails action is dropped.
            if (b(R.string.cant_edit_while_converting_message, true)) {
                return;
            }

            tab.a(false, true, false);
            pdfViewCtrl.clearSelection();
            tab.bj();

            // The thumbnails dialog is stored in m_2 and this fragment is registered for three
            // listener types; the casts require this class to implement x.a_2, x.c_2 and x.b_2.
            m_2 = x.a(tab.ai(), showReadingModeBtn);
            m_2.a(pdfViewCtrl);
            m_2.a((x.a_2) this);
            m_2.a((x.c_2) this);
            m_2.a((x.b_2) this);
            m_2.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomAppTheme);
            m_2.a(getString(R.string.pref_viewmode_thumbnails_title));

            if (page != null) {
                // Converts the caller's 1-based page to the 0-based index the dialog expects, for
                // example page 5 becomes index 4; a null page leaves the dialog's default.
                m_2.a(page - 1); // 0 indexed
            }
            FragmentManager fm = getFragmentManager();
            // display thumbnail fragment
            if (fm != null) {
                m_2.show(fm, "thumbnails_fragment");
            }
            // h() runs even when no fragment manager was available to show the dialog.
            h();
            return;
        }
        super.a(action, showReadingModeBtn, page);
    }

    @Override
    protected com.soldebex.pdf.dialog.a_2 N() {
        return com.soldebex.pdf.dialog.a_2.a();
    }

    /**
     * Describes the bookmark tab of the dialog; returns null for non-document tabs, a missing
     * viewer, or any exception while building it.
     */
    @Override
    protected com.soldebex.pdf.utils.n O() {
        q currentFragment = E();
        if (currentFragment == null || !(currentFragment instanceof DocumentTabFragment)) {
            return null;
        }
        DocumentTabFragment tab = (DocumentTabFragment) currentFragment;
        PDFViewCtrl pdfViewCtrl = tab.A();
        if (pdfViewCtrl == null) {
            return null;
        }

        try {
            Bundle args = new Bundle();
            // Starts from the document's own path, then replaces it with a labelled name for cloud
            // sources. For example, source id 4 with aI() "report.pdf" gives "GDrive: report.pdf".
            // Ids 3, 4 and 10 are tested before isDropboxFile, so only that last branch normalizes
            // the path.
            String filePath = pdfViewCtrl.getDoc().x();
            if (tab.aH() == 3) {
                filePath = "Dropbox: " + tab.aI();
            } else if (tab.aH() == 4) {
                filePath = "GDrive: " + tab.aI();
            } else if (tab.aH() == 10) {
                filePath = "OneDrive: " + tab.aI();
            } else if (tab.isDropboxFile()) {
                filePath = "Dropbox: " + AppHelper.normalizeDropboxPath(tab.aI());
            }
            args.putString("file_path", filePath);
            args.putBoolean("is_read_only", tab.ai());
            // Any failure here, such as in getDoc or a resource lookup, is swallowed by the catch
            // below and the method returns null.
            return new com.soldebex.pdf.utils.n(z.class, "tab-bookmark",
                getResources().
                    getDrawable(R.drawable.ic_bookmarks_white_24dp),
                null,
                getString(R.string.bookmark_dialog_fragment_bookmark_tab_title),
                args);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Describes the annotation tab; it carries the read-only and right-to-left flags of the
     * current tab and returns null on any exception.
     */
    @Override
    protected com.soldebex.pdf.utils.n Q() {
        q currentFragment = E();
        if (currentFragment == null || !(currentFragment instanceof DocumentTabFragment)) {
            return null;
        }
        DocumentTabFragment tab = (DocumentTabFragment) currentFragment;

        try {
            Bundle args = new Bundle();
            args.putBoolean("is_read_only", tab.ai());
            args.putBoolean("is_right-to-left", tab.ap());
            return new com.soldebex.pdf.utils.n(com.soldebex.pdf.controls.e_2.class, "tab-annotation",
                getResources().
                    getDrawable(R.drawable.ic_annotations_white_24dp),
                null,
                getString(R.string.bookmark_dialog_fragment_annotation_tab_title),
                args);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void h(boolean val) {
        super.h(val);
        q currentFragment = E();
        if (currentFragment != null && x_2 != null) {
            // x_2 is hidden only when aH() is 4; for any other id its visibility is left as
            // super.h set it.
            int id = currentFragment.aH();
            if (id == 4) {
                // hide this item for Google Drive documents
                x_2.setVisible(false);
            }
        }
    }

    @Override
    protected void j(boolean enable) {
        super.j(enable);
        // The share item follows the same enable flag, but setShareItemVisible acts only when a
        // current fragment exists and the item has been cached.
        setShareItemVisible(enable);
    }

    @Override
    protected void I() {

        q currentFragment = E();
        if (currentFragment == null) {
            return;
        }
        // Sharing is abandoned when b(...) returns true for the "can't share while converting"
        // message.
        if (b(R.string.cant_share_while_converting_message, true)) {
            return;
        }

        // stop the viewer before we share, so we can get the latest.
        currentFragment.a(false, true, true);
        // The refresh happens after the viewer call above, so it works on the state that call
        // leaves behind.
        refreshFragment();
    }

    /**
     * Maps four error codes to messages and hands every other code to the superclass. Codes 100,
     * 2, 101 and 102 also fall through to the tab cleanup at the end; the default path returns
     * before it.
     */
    @Override
    protected void b(int error_code, String documentLocation) {
        Activity activity = getActivity();
        q currentFragment = E();

        if (activity == null || currentFragment == null) {
            return;
        }

        int errorMessage = 0;
        String instructionMessage = documentLocation;
        // Defaults to f(aJ()) of the current fragment; code 101 nulls it to suppress the message,
        // and code 102 replaces it with the web-import error title.
        String documentName = f(currentFragment.aJ());
        switch (error_code) {
            case 100:
                errorMessage = R.string.error_opening_cloud_doc_message;
                instructionMessage = "";
                break;
            case 2:
                errorMessage = R.string.error_corrupt_file_message;
                // For a corrupt file, the app name becomes the format argument of the message
                // instead of the document location.
                instructionMessage = getString(R.string.app_name);
                break;
            case 101:
                documentName = null;
                instructionMessage = "";
                errorMessage = 0;
                break;
            case 102:
                errorMessage = R.string.import_webpage_error_message_content;
                documentName = getString(R.string.import_webpage_error_message_title);
                break;
            default:
                super.b(error_code, documentLocation);
                return;
        }

        // The message is shown only when a string was chosen and a title exists; code 101 clears
        // both, so it skips straight to cleanup.
        if (errorMessage != 0 && documentName != null) {
            // instructionMessage fills the message's format argument: the document location by
            // default, empty for codes 100 and 101.
            String message = getString(errorMessage, instructionMessage);
            if (useToast) {
                k.a(activity, message, Toast.LENGTH_LONG);
            } else {
                ao.a(activity, (CharSequence) message, documentName);
            }
        }

        // Runs for every handled code, including 101 where no message was shown.
        currentFragment.bh();
        b(currentFragment.aI());
    }

    @Override
    public void b_(int tabPosition) {
        super.b_(tabPosition);
        q currentFragment = E();
        if (currentFragment instanceof DocumentTabFragment) {
            DocumentTabFragment tab = (DocumentTabFragment) currentFragment;
            // After the superclass handles the tab position, the new document tab's bj() is
            // invoked; other fragment types are left alone.
            tab.bj();
        }
    }

    /**
     * Carries the caller's selection through the picker, so both the local-file and
     * cloud-reference callbacks reach the matching a(..., selection) overload; the picker id and
     * tag are ignored.
     */
    private class FilePickerListener implements com.soldebex.demo.b.a_2.a_3, com.soldebex.demo.b.a_2.b_2 {

        private SparseBooleanArray selection;

        FilePickerListener(SparseBooleanArray selection) {
            this.selection = selection;
        }

        @Override
        public void a(int id, Object tag, File file) {
            TabbedHostFragment.this.a(file, selection);
        }

        @Override
        public void a(int id, Object tag, com.soldebex.pdf.model.d_2 cloudRef) {
            TabbedHostFragment.this.a(cloudRef, selection);
        }
    }

    /**
     * Opens a picker rooted at the external storage directory with id 0; one listener serves both
     * callback types, and nothing is shown when the fragment manager is null.
     */
    @Override
    public void a(SparseBooleanArray selection) {
        // present file picker
        com.soldebex.demo.b.a_2 picker = com.soldebex.demo.b.a_2.a(
            0,
            Environment.getExternalStorageDirectory());
        FilePickerListener listener = new FilePickerListener(selection);
        picker.a((com.soldebex.demo.b.a_2.b_2) listener);
        picker.a((com.soldebex.demo.b.a_2.a_3) listener);
        picker.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomAppTheme);
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            picker.show(fm, "file_picker_dialog_fragment");
        }
    }

    @Override
    public void a(String filePath) {
        // After the superclass handles the path, h(true) runs and the share item is shown again.
        super.a(filePath);
        h(true);
        setShareItemVisible(true);
    }

    @Override
    public void a(int id, String filePath, String password, String extra) {
        super.a(id, filePath, password, extra);

        // The tab opened for filePath is looked up through i_3; if it is a document tab, this
        // fragment registers as its q.c_2 listener, which the cast requires this class to
        // implement.
        Fragment currentFragment = i_3.c(filePath);
        if (currentFragment instanceof DocumentTabFragment) {
            ((DocumentTabFragment) currentFragment).a((q.c_2) this);
        }
    }

    @Override
    public void onTabUpdated(
        String tag,
        String path,
        String title,
        String subtitle,
        int sourceId) {

        // Set before the null check on i_3, so it changes even when no tab is updated.
        q_2.set(true);

        if (i_3 != null) {
            // update the tab with that tag
            TabLayout.Tab tabLayoutTab = i_3.b(tag);
            if (tabLayoutTab != null) {
                i_3.a(tabLayoutTab, title);
                View view = tabLayoutTab.getCustomView();
                // The custom view is updated with title, subtitle, path and source id after the
                // tab label itself.
                a(view, title, subtitle, path, sourceId);
            }
        }
    }

    @Override
    public void onSaveSkipped() {
        // I() is called on the current fragment only when it is a document tab; aa() below depends
        // only on t_2.
        q currentFragment = E();
        if (currentFragment != null) {
            if (currentFragment instanceof DocumentTabFragment) {
                currentFragment.I();
            }
        }
        if (t_2) {
            aa();
        }
    }

    /**
     * Duplicates are rejected by contains, which uses equals, so a listener added twice is
     * notified once per event.
     */
    public void addListener(ShareSessionListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Nullable
    @Override
    public TabLayout.Tab a(@Nullable Bundle args, String documentPath, String tabTitle, String openUrlPath, String password, int id) {
        // A title for which ao.e is true is reported to analytics with the document path, but the
        // tab is still created.
        if (ao.e(tabTitle)) {
            AppAnalytics.getInstance().sendException(new Exception("tab title is empty: " + documentPath));
        }

        // A caller-supplied bundle takes priority; otherwise the tab arguments are built by q.a
        // from the path, title, URL, password and id.
        Bundle tabBundle = args != null ? args : q.a(documentPath, tabTitle, openUrlPath, password, id);
        // The fragment is attached only when a tab was created; a null tab is returned to the
        // caller as is.
        TabLayout.Tab newTab = a(documentPath, tabTitle, openUrlPath, id);
        if (newTab != null) {
            i_3.a(newTab, DocumentTabFragment.class, tabBundle);
        }

        return newTab;
    }

    @Override
    protected void a(Fragment fragment) {
        super.a(fragment);
        // Links each new document tab back to this host, so the tab can call the
        // DocumentTabFragment.TabCallback methods implemented here.
        if (fragment instanceof DocumentTabFragment) {
            ((DocumentTabFragment) fragment).setTabCallback(this);
        }
    }

    /**
     * Does nothing when the fragment is detached or no tab is current; otherwise it calls aG() on
     * the current tab.
     */
    public void refreshFragment() {
        Activity activity = getActivity();
        final q currentFragment = E();
        if (activity == null || currentFragment == null) {
            return;
        }

        currentFragment.aG();
    }

    public void setTabletMode(boolean newTabletMode) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // l changes and g runs only when the requested value differs from l and ab.l(activity) is
        // true; otherwise the call is a no-op.
        if (l != newTabletMode) {
            if (ab.l(activity)) {
                l = newTabletMode;
                g(newTabletMode);
            }
        }
    }

    // document tab related menu opt
    @Override
    public void J() {
        Activity activity = getActivity();
        final q currentFragment = E();
        if (activity == null || currentFragment == null || !(currentFragment instanceof DocumentTabFragment)
            || !currentFragment.x()) {
            return;
        }
        DocumentTabFragment tab = (DocumentTabFragment)currentFragment;
        if (!tab.isSaveWarningShown()
            && (AppPrefs.getFirstTimeShowAutoSaveWarning(getContext())
            || AppPrefs.getShowAutoSaveWarning(getContext()))) {
            tab.aw();
            return;
        }
        // Logged only when the action actually proceeds past the warning check.
        AppAnalytics.getInstance().logCategorizedEvent(3,
            "Edit Submenu: Add page dialog shown",
            117);
        super.J();
    }

    /**
     * Page-delete action with the same guard and warning rule as J, and it also needs a
     * PDFViewCtrl.
     */
    @Override
    protected void K() {
        Activity activity = getActivity();
        final q currentFragment = E();
        if (activity == null || currentFragment == null || !(currentFragment instanceof DocumentTabFragment)
            || !currentFragment.x()) {
            return;
        }
        DocumentTabFragment tab = (DocumentTabFragment)currentFragment;
        if (!tab.isSaveWarningShown()
            && (AppPrefs.getFirstTimeShowAutoSaveWarning(getContext())
            || AppPrefs.getShowAutoSaveWarning(getContext()))) {
            tab.aw();
            return;
        }
        PDFViewCtrl pdfViewCtrl = tab.A();
        if (pdfViewCtrl == null) {
            return;
        }
        AppAnalytics.getInstance().logCategorizedEvent(3,
            "Edit Submenu: Delete page dialog shown",
            117);
        super.K();
    }

    /**
     * Page-rotate action. Unlike J and K, it accepts non-document tabs as long as x() is true;
     * those skip the save-warning check and go straight to the superclass.
     */
    @Override
    protected void L() {
        Activity activity = getActivity();
        final q currentFragment = E();
        if (activity == null || currentFragment == null || !currentFragment.x()) {
            return;
        }
        if (currentFragment instanceof DocumentTabFragment) {
            if (!((DocumentTabFragment)currentFragment).isSaveWarningShown()
                && (AppPrefs.getFirstTimeShowAutoSaveWarning(getContext())
                || AppPrefs.getShowAutoSaveWarning(getContext()))) {
                currentFragment.aw();
                return;
            }
        }
        AppAnalytics.getInstance().logCategorizedEvent(3,
            "Edit Submenu: Rotate page dialog shown",
            117);
        super.L();
    }

    /**
     * Builds a labelled tag for Google Drive (4) and OneDrive (10) sources. For example, title
     * "notes" with extension "pdf" and source 10 gives "OneDrive: notes.pdf", and a null extension
     * gives "OneDrive: notes". Other sources go to the superclass.
     */
    @Override
    protected void c(String documentId, String tabTitle, String fileExtension, int sourceId, int extra) {
        String tag;
        if (sourceId == 4) {
            tag = "Google Drive: " + tabTitle + (fileExtension == null ? "" : "." + fileExtension);
        } else if (sourceId == 10) {
            tag = "OneDrive: " + tabTitle + (fileExtension == null ? "" : "." + fileExtension);
        } else {
            super.c(documentId, tabTitle, fileExtension, sourceId, extra);
            return;
        }
        // The tag is passed together with an empty string, the document id, the source id and the
        // extra value.
        b(tag, "", documentId, sourceId, extra);
    }

    /**
     * Sends the object to onPasswordChanged on every live document tab and skips other fragments;
     * it is a no-op before i_3 exists.
     */
    public void dispatchToFragments(Object object) {
        if (i_3 == null) {
            return;
        }
        List<Fragment> fragments = i_3.getLiveFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof DocumentTabFragment) {
                ((DocumentTabFragment)fragment).onPasswordChanged(object);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        i_2.INSTANCE.b(TAG, "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);

        // Results for requests 9002 and 9003 go to GoogleAuthHelper; any other code besides 9001
        // is handled only by the superclass call above.
        if (requestCode == 9003
            || requestCode == 9002) {
            GoogleAuthHelper.getInstance().onActivityResult(requestCode, data);
        } else if (requestCode == 9001) {
            // For request 9001, a result other than RESULT_OK ends the pending authentication, and
            // a confirmed sign-in clears googleSignInPending.
            if (resultCode != Activity.RESULT_OK) {
                authInProgress = false;
            }
            if (GoogleAuthHelper.getInstance().isSignedIn()) {
                googleSignInPending = false;
                GoogleAuthHelper.getInstance().isAuthInProgress();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Request 20002 comes from startCollaboration. Recording that the contacts permission was
        // asked makes the next startCollaboration call skip the request and open the collaboration
        // dialog, whatever the user chose.
        if (requestCode == 20002) {
            loginPending = true;
            AppPrefs.setContactsPermissionAsked(activity, true);
        } else if (requestCode == 20004) {
            // Request 20004 comes from isLoading. When j_2.a(grantResults) holds, authInProgress
            // is refreshed; otherwise the outcome is shown inside the connect dialog's view if
            // that dialog exists, or in an alert whose positive button opens j_2.c(activity).
            if (j_2.a(grantResults)) {
                authInProgress = GoogleAuthHelper.getInstance().isAuthInProgress();
            } else {
                View contentView = null;
                FragmentManager fm = activity.getSupportFragmentManager();
                Fragment dialog = fm.findFragmentByTag("connect_account_dialog");
                if (dialog != null) {
                    contentView = dialog.getView();
                }
                if (contentView != null) {
                    AppHelper.showPermissionResult(activity, contentView, false, requestCode);
                } else {
                    ao.a((Context) activity, R.string.permissions_not_granted, R.string.permissions_not_granted_title).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setPositiveButton(R.string.permission_screen_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(j_2.c(activity));
                        }
                    }).create().show();
                }
            }
        } else {
            // Request codes not listed here are passed to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * States: 0 replaces the verification dialog with the sign-up dialog, 1 resends the
     * verification email, and 2 rechecks the account with misc false, so success also dismisses
     * the verification dialog. Other states are ignored.
     */
    @Override
    public void onPrimaryClicked(int state) {
        if (state == 0) {
            dismissDialogByTag("connect_account_misc_dialog");
            showConnectDialog(0);
        } else if (state == 1) {
            resendVerificationEmail();
        } else if (state == 2) {
            checkLoginStatus(false);
        }
    }

    @Override
    public void onSecondaryClicked(int action) {
        if (action == 2) {
            resendVerificationEmail();
        }
    }

    /**
     * The verification dialog is always dismissed; action 2 also signs out and reopens the sign-up
     * dialog.
     */
    @Override
    public void onTertiaryClicked(int action) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        dismissDialogByTag("connect_account_misc_dialog");
        if (action == 2) {
            XwsClient.getInstance(activity).signOut();
            showConnectDialog(0);
        }
    }

    /**
     * Returns true only when contacts permission is already granted. Otherwise it requests it with
     * code 20004, anchored to the sign-up dialog's view when one exists, and returns false; the
     * answer arrives in onRequestPermissionsResult.
     */
    @Override
    public boolean isLoading() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        if (!AppHelper.hasContactPermissions(activity)) {
            FragmentManager fm = activity.getSupportFragmentManager();
            Fragment dialog = fm.findFragmentByTag("connect_account_dialog");
            View contentView = dialog != null ? dialog.getView() : null;
            AppHelper.requestContactPermissions(activity, contentView, 20004);
        } else {
            authInProgress = GoogleAuthHelper.getInstance().isAuthInProgress();
            return true;
        }
        return false;
    }

    @Override
    public void onAuthResult(int authType, boolean success) {
        // authType is not used. The sign-up dialog is dismissed in both cases, and only success
        // goes on to a status check with misc true, so an unverified account opens the
        // verification dialog.
        if (success) {
            i_2.INSTANCE.b(TAG, "logged in with xodo");

            dismissDialogByTag("connect_account_dialog");
            checkLoginStatus(true);
        } else {
            dismissDialogByTag("connect_account_dialog");
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        super.onTabSelected(tab);
        // Every tab selection shows the share item again, provided the menu item has been cached.
        setShareItemVisible(true);
    }

    private void setShareItemVisible(boolean visible) {
        if (E() != null && connectShareItem != null) {
            MenuItem connectItem = connectShareItem;
            connectItem.setVisible(visible);
        }
    }

    @Override
    public void onShareReady() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        i_2.INSTANCE.a(TAG, "onTabXodoConnectShare");

        Context context = activity.getApplicationContext();
        String name = XwsClient.getInstance(context).getUsername();
        String email = XwsClient.getInstance(context).getEmail();
        // Both stored values must be non-empty to go straight to collaboration; otherwise a
        // PersonalInfoDialog prefilled with them asks the user, and its onIdentityEntered callback
        // leads to startCollaboration.
        if (name.length() > 0 && email.length() > 0) {
            startCollaboration();
        } else {
            PersonalInfoDialog dialog = PersonalInfoDialog.newInstance(name, email);
            dialog.setListener(this);
            dialog.show(activity.getSupportFragmentManager(), "personal_info_dialog");
        }
    }

    @Override
    public void onCancelled() {
        // Cancels the pending share on the current document tab, then notifies each registered
        // listener.
        q currentFragment = E();
        if (currentFragment instanceof DocumentTabFragment) {
            DocumentTabFragment tab = (DocumentTabFragment) currentFragment;
            tab.cancelShare();
        }

        if (listeners != null) {
            for (ShareSessionListener listener : listeners) {
                listener.onCollaborationReady();
            }
        }
    }

    @Override
    public void onIdentityEntered(String name, String email) {
        // Listeners receive the entered name and email before the collaboration dialog is opened.
        if (listeners != null) {
            for (ShareSessionListener listener : listeners) {
                listener.onCredentialsReady(name, email);
            }
        }
        startCollaboration();
    }

    @Override
    public void share(List<SharedUser> emails, String defaultRole, SharedUser.NotificationFrequency notificationFrequency) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Undoes the portrait lock set in startCollaboration before the share is queued on the
        // current document tab.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        q currentFragment = E();
        if (currentFragment instanceof DocumentTabFragment) {
            DocumentTabFragment tab = (DocumentTabFragment) currentFragment;
            tab.queueShare(emails, defaultRole, notificationFrequency);
        }
    }

    @Override
    public void onCancel() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Restores free orientation and cancels the tab's pending share.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        q currentFragment = E();
        if (currentFragment instanceof DocumentTabFragment) {
            DocumentTabFragment tab = (DocumentTabFragment) currentFragment;
            tab.cancelShare();
        }
    }

    @Override
    public void onShareClosed(int beforeOperation) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Orientation is always unlocked, but the pending share is cancelled only when
        // beforeOperation is 0.
        if (beforeOperation == 0) {
            q currentFragment = E();
            if (currentFragment instanceof DocumentTabFragment) {
                DocumentTabFragment tab = (DocumentTabFragment) currentFragment;
                tab.cancelShare();
            }
        }
    }

    /**
     * Runs the account query in doInBackground; an ApiException counts as failure and shows the
     * server-error dialog. onPostExecute first makes sure the fragment still has a live activity.
     */
    private void resendVerificationEmail() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        new com.soldebex.pdf.utils.m<Void, Void, Boolean>(activity) {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    boolean isGoogleLinked = XwsClient.getInstance(activity).isGoogleLinked();
                    return isGoogleLinked;
                } catch (ApiException e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (success != null && success) {
                    i_2.INSTANCE.b(TAG, "resend email verification successful");
                    ao.a(activity, R.string.onboarding_resend_email_verification_message, R.string.onboarding_account_need_verify_email_title);
                } else {
                    ao.a(activity, R.string.shared_document_error_msg_server_error, R.string.onboarding_account_need_verify_email_title);
                }
            }
        }.execute();
    }

    /**
     * Checks whether the account is ready off the main thread. When ready, the current document
     * tab shares its document, and with misc false the verification dialog is also dismissed. When
     * not ready, misc true opens verification dialog 2 and misc false shows an alert asking for
     * email verification; a null result does nothing.
     */
    private void checkLoginStatus(final boolean misc) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        new com.soldebex.pdf.utils.m<Void, Void, Boolean>(activity) {
            @Override
            protected Boolean doInBackground(Void... params) {
                final boolean isEmailLinked = XwsClient.getInstance(activity).isAccountReady();
                return isEmailLinked;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (success != null) {
                    if (success) {
                        // The tab is read when the check finishes, so a tab switched to during the
                        // check is the one that gets shared.
                        q currentFragment = E();
                        if (currentFragment == null || !(currentFragment instanceof DocumentTabFragment)) {
                            return;
                        }
                        DocumentTabFragment tab = (DocumentTabFragment) currentFragment;
                        tab.shareDocument();
                        if (!misc) {
                            dismissDialogByTag("connect_account_misc_dialog");
                        }
                    } else if (misc) {
                        showConnectMiscDialog(2);
                    } else {
                        ao.a(activity, R.string.onboarding_account_need_verify_email_message, R.string.onboarding_account_need_verify_email_title);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onShareClicked() {
        q currentFragment = E();
        if (currentFragment == null) {
            return;
        }
        // Abandoned when b(...) returns true for the "can't share while converting" message;
        // otherwise the viewer is stopped before startShare runs.
        if (b(R.string.cant_share_while_converting_message, true)) {
            return;
        }

        // stop the viewer before we share, so we can get the latest.
        currentFragment.a(false, true, true);
        startShare();
    }

    public void startShare() {
        final Activity activity = getActivity();
        final q currentFragment = E();
        if (activity == null || currentFragment == null) {
            return;
        }
        // The analytics event is logged before the account check, even when the fragment later
        // turns out to be detached.
        AppAnalytics.getInstance().logCategorizedEvent(1001,
                "Share clicked from Viewer",
                10001);
        // Only an unverified account triggers the background readiness check; otherwise every
        // registered listener gets onCollaborationDenied and no share starts here.
        if (XwsClient.getInstance(activity).isUnverified()) {
            new com.soldebex.pdf.utils.m<Void, Void, Boolean>(activity) {
                @Override
                protected Boolean doInBackground(Void... params) {
                    final boolean isEmailLinked = XwsClient.getInstance(activity).isAccountReady();
                    return isEmailLinked;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    if (success != null) {
                        if (success) {
                            // Uses the fragment captured when sharing began, so the share targets
                            // the tab that was current at the click even if the user switched tabs
                            // meanwhile.
                            if (currentFragment instanceof DocumentTabFragment) {
                                DocumentTabFragment tab = (DocumentTabFragment) currentFragment;
                                tab.shareDocument();
                            }
                        } else {
                            showConnectMiscDialog(2);
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (listeners != null) {
                for (ShareSessionListener listener : listeners) {
                    listener.onCollaborationDenied();
                }
            }
        }
    }

    /**
     * The dialog is tagged "connect_account_misc_dialog", the tag used to dismiss it elsewhere,
     * and is prefilled with the stored email.
     */
    public void showConnectMiscDialog(int useCase) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AppAnalytics.getInstance().logCategorizedEvent(1001,
                "showConnectMiscDialogFragment type: " + Integer.toString(useCase),
                10001);

        VerificationDialogFragment dialog = VerificationDialogFragment.newInstance(useCase);
        dialog.setListener(this);
        String email = XwsClient.getInstance(activity).getEmail();
        dialog.setEmail(email);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomActionBarTheme);
        dialog.show(activity.getSupportFragmentManager(), "connect_account_misc_dialog");
    }

    /**
     * Tagged "connect_account_dialog", the tag used by getConnectDialog, by the permission
     * handling and by every dismissal of the sign-up dialog.
     */
    public void showConnectDialog(int useCase) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AppAnalytics.getInstance().logCategorizedEvent(1001,
                "showConnectDialogFragment type: " + Integer.toString(useCase),
                10001);

        SignUpDialogFragment fragment = SignUpDialogFragment.newInstance(useCase);
        fragment.addListener(this);
        fragment.show(activity.getSupportFragmentManager(), "connect_account_dialog");
    }

    public void dismissDialogByTag(String tag) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The cast requires any fragment under this tag to be a DialogFragment; when no fragment
        // has the tag, nothing happens.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void startCollaboration() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Contacts permission is requested at most once, and only when it is missing. The 20002
        // result marks it as asked, so the next call proceeds even if permission was denied.
        if (!AppHelper.hasContactPermissions(activity)
                && !AppPrefs.getContactsPermissionAsked(activity)) {
            AppHelper.requestContactPermissions(activity, e_4, 20002);
            return;
        }
        // Orientation stays locked to portrait while the collaboration dialog is open; share,
        // onCancel and onShareClosed set it back to unspecified.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // show collaboration dialog
        CollaborationDialogFragment dialogFragment = CollaborationDialogFragment.newInstance();
        dialogFragment.setListener(this);
        dialogFragment.show(activity.getSupportFragmentManager(), "collaboration");
    }

    @Override
    public void onPublishQueued(ShareRequest shareRequest) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        i_2.INSTANCE.a("Xodo", "ViewerActivity.onShareQueued");
        // The last argument gives the share stage: 0 when queued, 1 when started, 2 when completed
        // and 3 when failed.
        ShareUtils.showShareNotification(activity, shareRequest, 0);
    }

    @Override
    public void onShareStarted(ShareRequest shareRequest) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        i_2.INSTANCE.a("Xodo", "ViewerActivity.onShareStarted");
        ShareUtils.showShareNotification(activity, shareRequest, 1);
    }

    @Override
    public void onShareCompleted(ShareRequest shareRequest) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        i_2.INSTANCE.a("Xodo", "ViewerActivity.onShareCompleted");
        ShareUtils.showShareNotification(activity, shareRequest, 2);
    }

    @Override
    public void onShareFailed(ShareRequest shareRequest) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        i_2.INSTANCE.a("Xodo", "ViewerActivity.onShareFailed");
        ShareUtils.showShareNotification(activity, shareRequest, 3);
        // On failure, a second notification names the shared document, so getDocument() must be
        // non-null here.
        ShareUtils.showDocumentNotification(activity, shareRequest.getDocument().getId(), shareRequest.getDocument().getFilename(), 3);
    }

    @Override
    public void onError(XwsClient.XwsListener.Operation operation, ShareError error) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        i_2.INSTANCE.a("Xodo", "ViewerActivity.onXWSError (Action: " + operation.toString() + ", Error: " + error.type.toString() + ")");
        // Each service error is logged with its operation and error type, then shown through
        // ShareUtils.
        ShareUtils.showUpdateErrorDialog(activity, operation, error);
    }

    /**
     * Takes email, first name and auth token in that order; fewer than three parameters, or no
     * context from d(), returns null, and the post step then only hides the progress indicator.
     */
    class SignInWithGoogleTask extends com.soldebex.pdf.utils.m<String, Void, XwsClient.AuthResult> {

        public SignInWithGoogleTask(Context context) {
            super(context);
        }

        @Override
        protected XwsClient.AuthResult doInBackground(String... params) {
            if (params.length < 3) {
                return null;
            }
            String email = params[0];
            String firstName = params[1];
            String authToken = params[2];

            Context context = d();
            if (context == null) {
                return null;
            }
            XwsClient xwsClient = XwsClient.getInstance(context);
            return xwsClient.signInWithGoogle(email, firstName, authToken);
        }

        @Override
        protected void onPostExecute(XwsClient.AuthResult result) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // Progress on the sign-up dialog is hidden whatever the result, once the fragment is
            // confirmed to be attached.
            SignUpDialogFragment dialog = getConnectDialog();
            if (dialog != null) {
                dialog.hideProgress();
            }
            if (result != null) {
                if (result.success) {
                    i_2.INSTANCE.b(TAG, "logged in with google");
                    // On success the sign-up dialog is closed before the readiness check with misc
                    // true, which opens the verification dialog if the account is not ready.
                    dismissDialogByTag("connect_account_dialog");
                    checkLoginStatus(true);
                } else {
                    GoogleAuthHelper.getInstance().isTokenExpired();
                    if (result.error != null) {
                        switch (result.error.subtype) {
                            case GoogleProfileError:
                                break;
                            case AccountAlreadyExists:
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onGoogleSignIn(String email, String firstName, String authToken) {
        signInWithGoogle(email, firstName, authToken);
    }

    private void signInWithGoogle(String email, String firstName, String authToken) {
        // A new task is started only when ao.e(email) is false; otherwise the sign-in is silently
        // skipped.
        if (!ao.e(email)) {
            SignInWithGoogleTask task = new SignInWithGoogleTask(getContext());
            task.execute(email, firstName, authToken);
        }
    }

    public void onConnected(Bundle connectionHint) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        i_2.INSTANCE.b(TAG, "onConnected:" + connectionHint);
        // Ends the pending authentication. For an unverified account, the status check is started
        // before the sign-up dialog is dismissed, and the check's result arrives later.
        authInProgress = false;
        if (XwsClient.getInstance(activity).isUnverified()) {
            checkLoginStatus(true);
            dismissDialogByTag("connect_account_dialog");
        }
    }

    public void onConnectionSuspended(int cause) {
        i_2.INSTANCE.d(TAG, "onConnectionSuspended:" + cause);
    }

    /**
     * Returns null when the fragment is detached or no dialog has that tag; the cast relies on
     * showConnectDialog being what registers fragments under "connect_account_dialog".
     */
    public SignUpDialogFragment getConnectDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        return (SignUpDialogFragment) fm.findFragmentByTag("connect_account_dialog");
    }

    @Override
    public void onViewAttached() {

    }

    @Override
    public void onReady() {
    }
}
