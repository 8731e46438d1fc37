package viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.soldebex.common.PDFNetException;
import com.soldebex.common.RecentlyUsedCache;
import com.soldebex.demo.utils.i_2;
import com.soldebex.demo.utils.j_2;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFNet;
import com.soldebex.pdf.PDFNetInternalTools;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Print;
import com.soldebex.pdf.annots.FileAttachment;
import com.soldebex.pdf.controls.p;
import com.soldebex.pdf.controls.q;
import com.soldebex.pdf.model.OptimizeParams;
import com.soldebex.pdf.tools.t;
import com.soldebex.pdf.utils.ab;
import com.soldebex.pdf.utils.ag;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.k;
import com.soldebex.pdf.utils.l;
import com.soldebex.pdf.utils.m;
import com.soldebex.pdf.utils.s;
import com.soldebex.sdf.SDFDoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import cloud.CloudFileListener;
import cloud.CloudFileManager;
import dictionary.DictionaryService;
import file.info.CloudFileInfo;
import gdrive.DriveDownloadTask;
import gdrive.DriveManager;
import gdrive.DriveSyncHelper;
import util.AnalyticsManager;
import util.AppAnalytics;
import util.AppHelper;
import util.AppPrefs;
import util.CloudConverter;
import util.PrefsRecentFiles;
import viewer.dialogs.DictionaryTranslatorDialog;
import viewer.webpage.WebpageConverter;
import app.share.SharedDocument;
import app.share.SharedUser;
import app.share.XwsClient;

/**
 * Tab fragment that extends q with cloud-backed sources (t_2 4 for Google Drive, 10 for files
 * through CloudFileManager), webpage conversion (14), translation, sharing and folder-picker
 * exports.
 */
public class DocumentTabFragment extends q implements com.soldebex.demo.b.a_2.a_3, com.soldebex.demo.b.a_2.b_2,
        com.soldebex.demo.navigation.c.a.b_2.a_2, PDFViewCtrl.PageChangeListener, t.l,
        DriveDownloadTask.Callback, CloudFileListener, DictionaryTranslatorDialog.Listener {

    public static final String TAG = "viewer.e";

    ArrayList<m> pendingTasks;
    private String webpageLink;
    private String errorMessage;

    private String sourceLanguageCode;
    private String targetLanguageCode;
    private List<DictionaryService.Language> translateLanguages;

    // Cloud storage related
    private File localFile;
    File driveFile;
    private String mimeType;
    private String originalMimeType;
    private String cloudAccountName;

    private SharedDocument collabSession;
    private boolean tapConsumed;
    private TabCallback tabCallback;
    private com.soldebex.demo.navigation.c.a.b_2 navigationView;
    private boolean saveWarningShown = false;

    // not saved, used when a folder is picked for the export
    private FileAttachment fileAttachment = null;

    @Override
    protected void h() {
        if (aJ != null) {
            // Paths inside the Dropbox app's data folder wait 600,000 ms (10 minutes) before aK
            // runs, instead of 30,000 ms (30 seconds).
            long delay = isDropboxFile() ? 600000L : 30000L;
            aJ.postDelayed(aK, delay);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        i_2.INSTANCE.a("LifeCycle", "TabbedFragment.onCreate");
        super.onCreate(savedInstanceState);
        t(false);

        Bundle bundle = getArguments();
        if (bundle != null) {

            if (bundle.containsKey("bundle_tab_webpage_link")) {
                webpageLink = bundle.getString("bundle_tab_webpage_link");
            }

            // MIME types, cache path and account name are read only for source 4 tabs. Other
            // sources ignore these keys.
            if (isGoogleDriveTab()) {
                if (bundle.containsKey("bundle_tab_file_mime_type")) {
                    mimeType = (String) bundle.get("bundle_tab_file_mime_type");
                }
                if (bundle.containsKey("bundle_tab_file_original_mime_type")) {
                    originalMimeType = (String) bundle.get("bundle_tab_file_original_mime_type");
                }
                if (bundle.containsKey("bundle_tab_cloud_file_cache_path")) {
                    String path = (String) bundle.get("bundle_tab_cloud_file_cache_path");
                    // A cache path whose file is gone is ignored, which leaves driveFile null and
                    // ae_2 unchanged.
                    if (path != null && (new File(path).exists())) {
                        driveFile = new File(path);
                        ae_2 = driveFile.length();
                    }
                }
                if (bundle.containsKey("bundle_tab_cloud_account_name")) {
                    cloudAccountName = (String) bundle.get("bundle_tab_cloud_account_name");
                }
            }

            ag.a(true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        i_2.INSTANCE.a("LifeCycle", TAG + ".onViewCreated");

        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }

        navigationView = ao.c() ?
                new com.soldebex.demo.navigation.c.a.a_2(view, this) : new WebpageConverter(view, this);

        PDFNet.enableJavaScript(AppPrefs.isJavaScriptEnabled(act));

        L.a((t.l) this);
    }

    @Override
    public void onStart() {
        i_2.INSTANCE.a("LifeCycle", "TabbedFragment.onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        i_2.INSTANCE.c("UNIVERSAL_TABCYCLE", org.apache.commons.io.FilenameUtils.getName(p_2) + " onResume happened");
        i_2.INSTANCE.a("LifeCycle", "TabbedFragment.onResume: <" + p_2 + ">");
        super.onResume();
        L.M();
    }

    @Override
    public void onPause() {
        i_2.INSTANCE.c("UNIVERSAL_TABCYCLE", org.apache.commons.io.FilenameUtils.getName(p_2) + " onPause happened");
        i_2.INSTANCE.a("LifeCycle", "TabbedFragment.onPause <" + p_2 + ">");
        // on out of memory, free memory and try once more
        try {
            super.onPause();
        } catch (OutOfMemoryError error) {
            // j_2.a frees memory before the single retry. A second OutOfMemoryError propagates.
            j_2.a(getContext());
            super.onPause();
        }
    }

    @Override
    public void onStop() {
        i_2.INSTANCE.a("LifeCycle", "TabbedFragment.onStop");
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        i_2.INSTANCE.a("LifeCycle", "TabbedFragment.onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        i_2.INSTANCE.a("LifeCycle", "TabbedFragment.onDestroy");
        // The read-only preview copy is deleted when the tab goes away. The stored temp path is
        // cleared only when the delete succeeds.
        if (isDriveReadOnlyPreview()) {
            if (driveFile != null) {
                String path = driveFile.getAbsolutePath();
                if (driveFile.delete()) {
                    AppPrefs.setDriveTempFilePath(getActivity(), "");
                    i_2.INSTANCE.b(TAG, "google drive readonly preview deleted: " + path);
                }
            }
        }

        // Pending tasks are cancelled with interruption, and the list is set to null so later code
        // sees no tasks.
        if (pendingTasks != null) {
            for (m task : pendingTasks) {
                task.cancel(true);
            }
        }
        pendingTasks = null;
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        i_2.INSTANCE.c("UNIVERSAL_TABCYCLE", org.apache.commons.io.FilenameUtils.getName(p_2) + " onHiddenChanged called with " + (hidden ? "Hidden" : "Visible"));
        i_2.INSTANCE.a(TAG, "TabbedFragment.onHiddenChanged");
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        j_2.b(getContext());

        com.soldebex.pdf.utils.c_2.a().a(50, com.soldebex.pdf.utils.d_2.a(TAG));

        i_2.INSTANCE.e(TAG, "low memory");
    }

    @Override
    protected boolean bn() {
        if (super.bn()) {
            return true;
        }
        if (M == null) {
            return false;
        }
        // Sources 4 and 10 answer true only while their cached file exists on disk. Every other
        // source answers false unless super.bn() was already true.
        switch (t_2) {
            case 4:
                return !(driveFile == null || !driveFile.exists());
            case 10:
                return !(localFile == null || !localFile.exists());
            default:
                return false;
        }
    }

    @Override
    protected void n(boolean restore) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The tool mode is set before super.n(restore), so it applies from the first setup step.
        L.o(AppPrefs.getDefaultToolMode(activity));

        L.x(true);

        super.n(restore);

        // Lets the keyboard pan the viewer as opposed to resizing the viewer
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        boolean setupDone = true;
        // R stops a second load from starting while one is pending. Each branch that completes
        // without an async load clears it again.
        if (!R) {
            R = true;
            // With no M yet, sources 4, 10 and 14 start their loaders. Source 14 starts only if a
            // link came in the arguments.
            if (M == null) {
                switch (t_2) {
                    case 4:
                        loadDriveTab(p_2);
                        break;
                    case 10:
                        openCloudFile(p_2);
                        break;
                    case 14:
                        if (webpageLink != null) {
                            loadWebpage(webpageLink);
                        }
                        break;
                    default:
                        setupDone = false;
                }
            } else {
                switch (t_2) {
                    case 4:
                        if (driveFile != null && driveFile.exists()) {
                            // A cached copy from an earlier run is reopened with o(true). R is
                            // cleared because no async load follows, so the callback below is
                            // forwarded.
                            o(true);
                            R = false;
                        } else {
                            loadDriveTab(p_2);
                        }
                        break;
                    case 10:
                        if (localFile != null && localFile.exists()) {
                            o(true);
                            R = false;
                        } else {
                            openCloudFile(p_2);
                        }
                        break;
                    default:
                        setupDone = false;
                }
            }

            // A source with no loader here resets R, so aC still gets b(true) below.
            if (!setupDone) {
                R = false;
            }
        }

        if (!R) {
            // no setup happened, so forward the callback here
            if (aC != null) {
                aC.b(true);
            }
        }
    }

    @Override
    protected void a(boolean fromPost, Exception e) {
        super.a(fromPost, e);
        String error = AnalyticsManager.getExceptionDetails(e);
        String errorMsg = e.getMessage();
        // A message that ao.e treats as empty is replaced by "", giving for example " : details".
        errorMsg = ao.e(errorMsg) ? "" : errorMsg;
        // Only the latest failure is kept, and getSupportInfo() sends it with the support email.
        errorMessage = errorMsg + " : " + error;
    }

    @Override
    protected void aN() throws PDFNetException {
        super.aN();
        // check file system type
        if (!ao.b(bk())) {
            L.b(true);
            W = 10;
        }
    }

    @Override
    public long bk() {
        // localFile takes precedence over driveFile. They are the cached copies for sources 10 and
        // 4.
        if (localFile != null) {
            return localFile.length();
        }
        if (driveFile != null) {
            return driveFile.length();
        }
        return super.bk();
    }

    @Override
    protected void K() {
        super.K();
    }

    @Override
    protected View N() {
        ViewStub stub = (ViewStub) I.findViewById(com.pelvivik.pdfconverter.pdf.editor.R.id.stub_pdfviewctrl);
        stub.setLayoutResource(com.pelvivik.pdfconverter.pdf.editor.R.layout.fragment_tabbed_sub_pdfviewctrl);
        return stub.inflate();
    }

    @Override
    protected void O() {
        super.O();

        com.soldebex.pdf.config.b_2.a().d(com.pelvivik.pdfconverter.pdf.editor.R.id.qm_note);
    }

    public boolean isDropboxFile() {
        return (p_2 != null && p_2.contains("/Android/data/com.dropbox.android/"));
    }

    public boolean isGoogleDriveTab() {
        return t_2 == 4;
    }

    public boolean isDriveReadOnlyPreview() {
        return isGoogleDriveTab() && ao.a(originalMimeType, l.i);
    }

    public boolean isOneDriveTab() {
        return t_2 == 10;
    }

    @Override
    public void a(int page, Annot annot, t.o toolState, boolean annotDeselected) {
        super.a(page, annot, toolState, annotDeselected);
        FragmentActivity act = getActivity();
        if (act != null) {
            d_4.setButtonStayDown(ab.e(act));
        }
    }

    @Override
    public boolean a(com.soldebex.pdf.tools.q quickMenuItem) {
        // action is performed elsewhere for the following menus
        super.a(quickMenuItem);
        // These items return false whatever super.a() decided, and aw() is not consulted.
        if (quickMenuItem.getItemId() == com.pelvivik.pdfconverter.pdf.editor.R.id.qm_define ||
            quickMenuItem.getItemId() == com.pelvivik.pdfconverter.pdf.editor.R.id.qm_translate ||
            quickMenuItem.getItemId() == com.pelvivik.pdfconverter.pdf.editor.R.id.qm_tts ||
            quickMenuItem.getItemId() == com.pelvivik.pdfconverter.pdf.editor.R.id.qm_search ||
            quickMenuItem.getItemId() == com.pelvivik.pdfconverter.pdf.editor.R.id.qm_share ||
            quickMenuItem.getItemId() == com.pelvivik.pdfconverter.pdf.editor.R.id.qm_copy) {
            return false;
        } else if (quickMenuItem.getItemId() == com.pelvivik.pdfconverter.pdf.editor.R.id.qm_open_attachment) {
            return false;
        }

        return aw();
    }

    @Override
    public void b(final String errorMsg) {
        final Activity act = getActivity();

        if (act == null) {
            return;
        }

        // aq_2 is set only after the dialog has been shown, so the error dialog appears once and
        // later errors return here.
        if (!aq_2) {
            final String message;
            // A null message is shown as "Unknown Error".
            if (errorMsg == null) {
                message = "Unknown Error";
            } else {
                message = errorMsg;
            }

            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ao.a(act,
                            (CharSequence) act.getString(com.pelvivik.pdfconverter.pdf.editor.R.string.xodo_annotation_could_not_be_added_dialog_msg, message),
                            act.getString(com.pelvivik.pdfconverter.pdf.editor.R.string.error));
                    aq_2 = true;
                }
            });
        }
    }

    @Override
    public void a(FileAttachment fileAttachment) {
        // The attachment is held until the folder picker returns with request code 2.
        // exportAttachment() clears it afterwards. A null attachment opens no picker.
        if (fileAttachment != null) {
            this.fileAttachment = fileAttachment;
            showFolderPickerWithTitle(2, com.pelvivik.pdfconverter.pdf.editor.R.string.dialog_folder_picker_title_export);
        }
    }

    @Override
    public void i() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!AppPrefs.isStylusAsPen(activity)) {
            ao.a((Context) activity,
                    com.pelvivik.pdfconverter.pdf.editor.R.string.dialog_set_stylus_as_pen_default_message,
                    com.pelvivik.pdfconverter.pdf.editor.R.string.dialog_set_stylus_as_pen_default_title)
                    .setPositiveButton(com.pelvivik.pdfconverter.pdf.editor.R.string.tools_misc_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppPrefs.setStylusAsPen(activity, true);
                            L.h(AppPrefs.isStylusAsPen(activity));
                        }
                    })
                    .setNegativeButton(com.pelvivik.pdfconverter.pdf.editor.R.string.tools_misc_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppPrefs.setStylusAsPen(activity, false);
                        }
                    }).create().show();
        }
    }

    private void exportAttachment(File outFile, com.soldebex.pdf.model.d_2 outFolder) {
        if (fileAttachment == null) {
            i_2.INSTANCE.e(TAG, "ERROR: mFileAttachment is NULL");
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null || K == null) {
            return;
        }
        // K.j() runs only if K.i() returned, so the two calls stay paired even when K.i() throws.
        boolean locked = false;
        try {
            K.lockDocumentRead();
            locked = true;
            String path = fileAttachment.s().c();
            String ext = ao.m(path);
            String name = org.apache.commons.io.FilenameUtils.getName(path);
            // An attachment without an extension is handled as a PDF: ".pdf" is appended to name
            // and ext becomes "pdf".
            if (ao.e(ext)) {
                ext = "pdf";
                name += ".pdf";
            }
            boolean isPDF = ao.k(ext);

            if (outFile != null) {
                String outPath = ao.j(new File(outFile, name).getAbsolutePath());
                File savedFile = new File(outPath);
                fileAttachment.c(savedFile.getAbsolutePath());

                // PDFs are passed on to c(savedFile). Other file types get a toast with the saved
                // path and are then offered for sharing.
                if (isPDF) {
                    c(savedFile);
                } else {
                    String message = Html.fromHtml(getString(com.pelvivik.pdfconverter.pdf.editor.R.string.file_attachments_non_pdf_saved, outPath)).toString();
                    k.a(activity, message);

                    // share non-pdf file
                    Uri shareFileUri = ao.b((Context) activity, savedFile);
                    if (shareFileUri != null) {
                        ao.b(activity, shareFileUri);
                    }
                }
            } else if (outFolder != null) {
                // The document-tree folder path saves through j_2.a. A null result or an empty
                // path does nothing further.
                com.soldebex.pdf.model.d_2 savedFile = j_2.a(activity, outFolder, fileAttachment.s(), name);
                if (savedFile != null && !ao.e(savedFile.getAbsolutePath())) {
                    if (isPDF) {
                        b(Uri.parse(savedFile.getAbsolutePath()));
                    } else {
                        // share non-pdf file
                        String message = Html.fromHtml(getString(com.pelvivik.pdfconverter.pdf.editor.R.string.file_attachments_non_pdf_saved, outFolder.getFileName() + "/" +
                                savedFile.getFileName())).toString();
                        k.a(activity, message);
                        ao.b(activity, Uri.parse(savedFile.getAbsolutePath()));
                    }
                }
            }
        } catch (Exception ex) {
            com.soldebex.pdf.utils.c_2.a().a(ex);
        } finally {
            if (locked) {
                K.unlockDocumentRead();
            }
            // The attachment is cleared on every exit, so a failed export is never repeated with
            // stale data.
            fileAttachment = null;
        }
    }

    @Override
    public void j() {
        c(false, true);
    }

    @Override
    public void a(int requestCode, com.soldebex.pdf.dialog.g_2 folder, String filterText) {
        // aH keeps filterText until request code 3 comes back and reaches d(folder, null).
        aH = filterText;
        showFolderPickerWithTitle(3, com.pelvivik.pdfconverter.pdf.editor.R.string.dialog_folder_picker_title_export);
    }

    @Override
    public void a(PDFDoc doc) {
        showFolderPickerWithTitle(4, com.pelvivik.pdfconverter.pdf.editor.R.string.dialog_folder_picker_title_export);
    }

    @Override
    public void a(final PDFViewCtrl.ConversionStatus status, final int requestCodeConvert) {
        super.a(status, requestCodeConvert);
        switch (status) {
            case FINISHED: {
                i_2.INSTANCE.c("UNIVERSAL", "LUMEN got conversion finished event.");
                onConversionFinished();
                break;
            }
            case FAILED: {
                CloudConverter.ConvertListener listener = new CloudConverter.ConvertListener() {

                    @Override
                    public void onCancelled2() {
                        // With aj at 0 or below, cancelling reports V = 101 through aC. Otherwise
                        // only L.b(false) runs.
                        if (DocumentTabFragment.this.aj <= 0) {
                            if (DocumentTabFragment.this.aC != null) {
                                DocumentTabFragment.this.V = 101;
                                DocumentTabFragment.this.at = true;
                                DocumentTabFragment.this.as_2 = false;
                                DocumentTabFragment.this.aC.a(DocumentTabFragment.this.V, "");
                            }
                        } else {
                            DocumentTabFragment.this.L.b(false);
                        }
                    }

                    @Override
                    public void onConfirm() {
                        Activity activity = DocumentTabFragment.this.getActivity();
                        if (activity == null) {
                            return;
                        }
                        CloudConverter converter = null;
                        // ad is tried before ac_2. If neither is set, no converter starts.
                        if (DocumentTabFragment.this.ad != null) {
                            converter = CloudConverter.openUri(activity, activity.getLayoutInflater(), this, DocumentTabFragment.this.ad);
                        } else if (DocumentTabFragment.this.ac_2 != null) {
                            converter = CloudConverter.openFile(activity, activity.getLayoutInflater(), this, DocumentTabFragment.this.ac_2);
                        }
                        if (converter != null) {
                            converter.beginUpload();
                        }
                    }

                    @Override
                    public void onDismissed() {
                        // Dismissing the failed dialog behaves exactly like cancelling it.
                        onCancelled2();
                    }
                };

                CloudConverter.showFailedCloudOffer(getContext(), listener);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected com.soldebex.pdf.model.k a(com.soldebex.pdf.model.e_2 tabSpec) {
        i_2.INSTANCE.b(TAG, "documentLoaded load from LumenRecentFilesManager");
        FragmentActivity act = getActivity();
        if (act == null) {
            return null;
        }
        return b(PrefsRecentFiles.getInstance().b(act, tabSpec));
    }

    @Override
    public void a(int currentPage, int itemID, PDFViewCtrl.ScrollPhase scrollPhase) {
        super.a(currentPage, itemID, scrollPhase);
    }

    @Override
    public boolean b(MotionEvent e) {
        // aw and tapConsumed are reset before super.b(e) so that only this event can set them.
        // L.d(false) runs when the event did not set aw.
        aw = false;
        tapConsumed = false;
        boolean ret = super.b(e);
        if (!aw) {
            L.d(false);
        }
        return ret;
    }

    @Override
    public void a(int requestCode, Object extras, File folder) {
        // Request codes come from the pickers opened in this class: 0 from ax(), 1 from ay(), 2
        // from attachment export, 3 from the filter callback, 4 from a(PDFDoc), 6 from aB(), 7
        // from az(), 8 from a(OptimizeParams) and 9 from aA(). Code 5 and unknown codes do
        // nothing. The d_2 overload below has to keep the same mapping.
        switch (requestCode) {
            case 0:
                b(new q.b_2(folder, aW()));
                break;
            case 1:
                c(new q.b_2(folder, "Flattened"));
                break;
            case 2:
                exportAttachment(folder, null);
                break;
            case 3:
                d(folder, null);
                break;
            case 4:
                // A failure in Print.a is logged and nothing is written.
                try {
                    a(folder, Print.a(K.getDoc(), ap()));
                } catch (Exception e) {
                    com.soldebex.pdf.utils.c_2.a().a(e);
                }
                break;
            case 6:
                a(folder, (com.soldebex.pdf.model.d_2) null);
                break;
            case 7: {
                // For code 7, extras is the password entered in az(). An empty password gives the
                // suffix "Not_Protected".
                String suffix = ao.e((String) extras) ? "Not_Protected" : "Protected";
                c(new q.b_2(folder, suffix), extras);
                break;
            }
            case 8:
                a(new q.b_2(folder, "Reduced"), extras);
                break;
            case 9:
                e(new q.b_2(folder, "Cropped"));
                break;
            default:
                break;
        }
    }

    /**
     * This has the same mapping as the File overload, for folders given as d_2.
     */
    @Override
    public void a(int requestCode, Object extras, com.soldebex.pdf.model.d_2 folder) {
        switch (requestCode) {
            case 0:
                b(new q.b_2(folder, aW()));
                break;
            case 1:
                c(new q.b_2(folder, "Flattened"));
                break;
            case 2:
                exportAttachment(null, folder);
                break;
            case 3:
                d((File) null, folder);
                break;
            case 4:
                try {
                    a(folder, Print.a(K.getDoc(), ap()));
                } catch (Exception e) {
                    com.soldebex.pdf.utils.c_2.a().a(e);
                }
                break;
            case 6:
                a((File) null, folder);
                break;
            case 7: {
                String suffix = ao.e((String) extras) ? "Not_Protected" : "Protected";
                c(new q.b_2(folder, suffix), extras);
                break;
            }
            case 8:
                a(new q.b_2(folder, "Reduced"), extras);
                break;
            case 9:
                e(new q.b_2(folder, "Cropped"));
                break;
            default:
                break;
        }
    }

    /**
     * Builds Downloads/<app_name>/Backups/<buildFileName(mimeType)>, creating both folders first.
     * Any exception returns null, and DriveCopyTask then stops.
     */
    final String createBackupPath() {
        try {
            File downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    getString(com.pelvivik.pdfconverter.pdf.editor.R.string.app_name));
            org.apache.commons.io.FileUtils.forceMkdir(downloadDir);
            File backupDir = new File(downloadDir, "Backups");
            org.apache.commons.io.FileUtils.forceMkdir(backupDir);

            return ao.j(new File(backupDir, buildFileName(mimeType)).getAbsolutePath());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An empty MIME type falls back to ".pdf". For example, q_2 "Report" with "application/pdf"
     * gives "Report.pdf".
     */
    public String buildFileName(String mimeType) {
        if (ao.e(mimeType)) {
            return q_2 + ".pdf";
        } else {
            return q_2 + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
    }

    @Override
    public void a_(String path) {
        c(100);
    }

    @Override
    public boolean ai() {
        // A Drive read-only preview answers true here before super is asked.
        if (isDriveReadOnlyPreview()) {
            return true;
        }
        return super.ai();
    }

    @Override
    public boolean aV() {
        // The read-only preview forces true here too, in step with ai().
        if (isDriveReadOnlyPreview()) {
            return true;
        }
        return super.aV();
    }

    @Override
    public void aG() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Source 10 shares the cached local file and source 4 does nothing. Other sources use
        // super.aG(), and source 5 without a local file also shows a notice.
        switch (t_2) {
            case 10:
                ao.b(activity, localFile);
                break;
            case 4:
                break;
            default: {
                super.aG();

                if (t_2 == 5 && (ac_2 == null || !ac_2.isFile())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(com.pelvivik.pdfconverter.pdf.editor.R.string.action_file_share)
                            .setMessage(com.pelvivik.pdfconverter.pdf.editor.R.string.dialog_share_disabled_message)
                            .setPositiveButton(com.pelvivik.pdfconverter.pdf.editor.R.string.ok, null);
                    builder.create().show();
                }
                break;
            }
        }
    }

    public void setTabCallback(TabCallback tabCallback) {
        this.tabCallback = tabCallback;
    }

    public void shareDocument() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        i_2.INSTANCE.b(TAG, "handleLumenConnectShare");

        // bj() runs before the share attempt and bi() after it.
        bj();

        // Both the update-required case and the N case end with a notice dialog and no session.
        if (XwsClient.getInstance(activity).isUpdateRequired()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(com.pelvivik.pdfconverter.pdf.editor.R.string.share_common_title_update_required)
                    .setMessage(com.pelvivik.pdfconverter.pdf.editor.R.string.share_start_collab_msg_update_required)
                    .setPositiveButton(com.pelvivik.pdfconverter.pdf.editor.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        } else if (N) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(com.pelvivik.pdfconverter.pdf.editor.R.string.share_common_title_cannot_share_encrypted_document)
                    .setMessage(com.pelvivik.pdfconverter.pdf.editor.R.string.share_common_msg_cannot_share_encrypted_document)
                    .setPositiveButton(com.pelvivik.pdfconverter.pdf.editor.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        } else {
            try {
                // When G is set, the session is opened with G, whatever the tab source is.
                if (G != null) {
                    collabSession = XwsClient.getInstance(activity).createNamedDocument(G, aK());
                } else {
                    String identifier;
                    switch (t_2) {
                        case 2:
                            collabSession = XwsClient.getInstance(activity).createDocument(ac_2.getAbsolutePath());
                            break;
                        case 13:
                            collabSession = XwsClient.getInstance(activity).createDocument(ac_2.getAbsolutePath());
                            break;
                        case 6:
                        // Sources 6, 10 and 4 share a temporary copy of M, then link the session's
                        // fingerprint to that copy in DriveManager, which deletes it once shared.
                        case 10:
                            identifier = XwsClient.getDocumentKey(M);
                            collabSession = XwsClient.getInstance(activity).createNamedDocument(identifier, aK());
                            DriveManager.getInstance().linkDocument(collabSession.getSourceFingerprint(), identifier);
                            break;
                        case 4:
                            identifier = XwsClient.getDocumentKey(M);
                            collabSession = XwsClient.getInstance(activity).createNamedDocument(identifier, aK());
                            DriveManager.getInstance().linkDocument(collabSession.getSourceFingerprint(), identifier);
                            break;
                        case 5:
                            // Source 5 shares only a complete local file. While the download is
                            // still running, it shows a warning and returns.
                            if (ac_2 != null && ac_2.isFile()) {
                                if (L.z()) {
                                    // file is still downloading, show warning
                                    k.a(activity, com.pelvivik.pdfconverter.pdf.editor.R.string.download_not_finished_yet_warning);
                                    return;
                                }
                                collabSession = XwsClient.getInstance(activity).createDocument(ac_2.getAbsolutePath());
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(com.pelvivik.pdfconverter.pdf.editor.R.string.action_file_share)
                                        .setMessage(com.pelvivik.pdfconverter.pdf.editor.R.string.dialog_share_disabled_message)
                                        .setPositiveButton(com.pelvivik.pdfconverter.pdf.editor.R.string.ok, null);
                                builder.create().show();
                            }
                            break;
                        default:
                            break;
                    }
                }
                // onShareReady fires even when no case matched and collabSession was left
                // unchanged.
                if (tabCallback != null) {
                    tabCallback.onShareReady();
                }
            } catch (Exception ignore) {
                AppAnalytics.getInstance().sendException(ignore);
            }
        }

        bi();
    }

    public boolean isSharingReady() {
        return O && P;
    }

    @Override
    public void ay() {
        pickFolder(1);
    }

    @Override
    public void az() {
        // Only the password callback goes on, passing the password as extras for request code 7.
        // The other two callbacks do nothing.
        p dialog = aC();
        dialog.a(new p.a_2() {
            @Override
            public void a(int requestCode, File file, String fileName, String inputPwd, String inputPwdConfirm) {
                showFolderPicker(7, (Object) inputPwd);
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
            dialog.show(fm, "password_dialog");
        }
    }

    @Override
    public void aA() {
        pickFolder(9);
    }

    @Override
    public void a(OptimizeParams optimizeParams) {
        showFolderPicker(8, optimizeParams);
    }

    @Override
    public void aB() {
        pickFolder(6);
    }

    private void pickFolder(int requestCode) {
        showFolderPicker(requestCode, (Object) null);
    }

    /**
     * The picker starts in the parent of ac_2 when ac_2 is set and L.z() is false, otherwise at
     * the URI from ad, otherwise at the external storage root. Non-null extras use the longer
     * factory form with title 0.
     */
    protected void showFolderPicker(int requestCode, Object extras) {
        com.soldebex.demo.b.a_2 folderPicker;
        if (ac_2 != null && !L.z()) {
            if (extras != null) {
                folderPicker = com.soldebex.demo.b.a_2.a(requestCode, 0, ac_2.getParentFile(), null, extras);
            } else {
                folderPicker = com.soldebex.demo.b.a_2.a(requestCode, ac_2.getParentFile());
            }
        } else if (ad != null) {
            Uri uri = j_2.a(ad);
            if (extras != null) {
                folderPicker = com.soldebex.demo.b.a_2.a(requestCode, 0, null, uri, extras);
            } else {
                folderPicker = com.soldebex.demo.b.a_2.a(requestCode, uri);
            }
        } else {
            if (extras != null) {
                folderPicker = com.soldebex.demo.b.a_2.a(requestCode, 0, Environment.getExternalStorageDirectory(), null, extras);
            } else {
                folderPicker = com.soldebex.demo.b.a_2.a(requestCode, Environment.getExternalStorageDirectory());
            }
        }
        folderPicker.a((com.soldebex.demo.b.a_2.b_2) this);
        folderPicker.a((com.soldebex.demo.b.a_2.a_3) this);
        folderPicker.setStyle(DialogFragment.STYLE_NORMAL, com.pelvivik.pdfconverter.pdf.editor.R.style.CustomAppTheme);
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            folderPicker.show(fm, "folder_picker_dialog");
        }
    }

    /**
     * collabSession is cleared whether or not a request was sent, so each session serves exactly
     * one share or cancel.
     */
    public void queueShare(List<SharedUser> users, String message, SharedUser.NotificationFrequency frequency) {
        if (collabSession != null) {
            collabSession.createBackup().withCollaborators(users).withMessage(message).withAccess(frequency).send();
        }
        collabSession = null;
    }

    public void cancelShare() {
        if (collabSession != null) {
            collabSession.release();
        }
        collabSession = null;
    }

    @Override
    protected s bg() {
        return PrefsRecentFiles.getInstance();
    }

    @Override
    public void bh() {
        FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }

        // Source 2 records the entry by file, the cloud sources record it by path and title, and
        // other sources record nothing.
        switch (t_2) {
            case 2:
                PrefsRecentFiles.getInstance().d(context, new CloudFileInfo(t_2, ac_2, N, 1));
                break;
            case 4:
            case 6:
            case 10:
            case 13:
            case 15:
                PrefsRecentFiles.getInstance().d(context, new CloudFileInfo(t_2, p_2, q_2, N, 1));
                break;
            default:
                break;
        }
    }

    @Override
    public com.soldebex.pdf.model.e_2 bl() {
        CloudFileInfo spec;
        switch (t_2) {
            // Only source 4 carries the cloud account name. Other sources defer to super.
            case 10:
                spec = new CloudFileInfo(t_2, p_2, q_2, N, 1);
                break;
            case 4:
                spec = new CloudFileInfo(t_2, p_2, q_2, N, 1, cloudAccountName);
                break;
            default:
                return super.bl();
        }
        return spec;
    }

    @Override
    protected boolean d(com.soldebex.pdf.model.e_2 recent) {
        FragmentActivity activity = getActivity();
        return !(activity == null) && PrefsRecentFiles.getInstance().a(activity, recent);
    }

    @Override
    protected void a(com.soldebex.pdf.model.k tabState) {
        CloudFileInfo cloudInfo = null;
        // The switch uses tabState.tabSource rather than t_2. A null cached file throws
        // NullPointerException, cloudInfo stays null, and a(tabState, null) still runs.
        try {
            switch (tabState.tabSource) {
                case 10:
                    cloudInfo = new CloudFileInfo(tabState.tabSource, p_2, q_2 + "." + ao.m(localFile.getName()), N, 1);
                    break;
                case 4:
                    cloudInfo = new CloudFileInfo(tabState.tabSource, p_2, q_2 + "." + ao.m(driveFile.getName()), N, 1, cloudAccountName);
                    break;
                default:
                    super.a(tabState);
                    return;
            }
        } catch (NullPointerException ignored) {
        }
        a(tabState, cloudInfo);
    }

    @Override
    protected void e(com.soldebex.pdf.model.e_2 cloudInfo) {
        FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }
        PrefsRecentFiles.getInstance().c(context, cloudInfo);
    }

    private void loadDriveTab(String drivePath) {
        if (driveFile != null && driveFile.exists()) {
            openDriveFile();
            return;
        }
        DriveSyncHelper download = new DriveSyncHelper(getActivity(), drivePath);
        download.setListener(new DriveDownloadListener(this));
        download.setTargetPath(createBackupPath());
        download.start();
    }

    final void openDriveFile() {
        i_2.INSTANCE.c(TAG, "Drive file length: " + ae_2);
        // With no cached copy the tab fails through c(7).
        if (driveFile == null) {
            c(7);
            return;
        }

        // The MIME type is derived from the file extension when none came with the tab arguments.
        if (mimeType == null) {
            String extension = ao.m(driveFile.getAbsolutePath());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        // Non-PDF types accepted by ao.l go to b(path, false) instead of being opened as a PDFDoc.
        if (mimeType != null && !mimeType.equalsIgnoreCase("application/pdf") && ao.l(mimeType)) {
            b(driveFile.getAbsolutePath(), false);
        } else {
            // The temp path is recorded only for editable copies. The read-only preview copy is
            // deleted in onDestroy.
            if (!isDriveReadOnlyPreview()) {
                AppPrefs.setDriveTempFilePath(getContext(), driveFile.getAbsolutePath());
            }
            try {
                M = new PDFDoc(driveFile.getAbsolutePath());
                aN();
                // W = 5 makes h() turn edits into the read-only toast and dialog.
                if (isDriveReadOnlyPreview()) {
                    W = 5;
                }
                F();
            } catch (Exception e) {
                M = null;
                c(1);
                AppAnalytics.getInstance().logException(e, "checkPdfDoc");
            }
        }
    }

    private void openCloudFile(String filePath) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        CloudFileManager manager = CloudFileManager.getInstance();
        // A missing manager or an empty path returns without any error state.
        if (manager == null || ao.e(filePath)) {
            return;
        }

        // A cached copy opens at once. Otherwise this fragment becomes the listener and the
        // download starts, or is kept as pending until authentication finishes.
        File file = manager.getLocalFile(filePath);
        if (file != null && file.exists()) {
            loadLocalPdf(filePath);
        } else {
            manager.setActivity(activity);
            manager.getListenerHolder().setListener(this);
            if (manager.isAuthenticated()) {
                // already authenticated
                manager.download(filePath);
            } else {
                manager.setPendingDownload(filePath);
                manager.authenticate();
            }
        }
    }

    private void loadLocalPdf(String originalFilePath) {
        final FragmentActivity activity = getActivity();
        CloudFileManager manager = CloudFileManager.getInstance();

        if (activity == null || manager == null) {
            return;
        }

        localFile = manager.getLocalFile(originalFilePath);

        String ext = ao.m(localFile.getAbsolutePath());
        // Convertible non-PDF files go to b(path, false). Only PDFs are opened through the
        // manager.
        if (!ext.equalsIgnoreCase("pdf") && ao.i(localFile.getAbsolutePath())) {
            b(localFile.getAbsolutePath(), false);
        } else {
            M = manager.openDocument(originalFilePath);
            if (M == null) {
                c(1);
            } else {
                try {
                    aN();
                } catch (Exception e) {
                    M = null;
                    c(1);
                    AppAnalytics.getInstance().logException(e, "checkPdfDoc");
                    return;
                }
                // The temp path is stored only after aN() has succeeded.
                AppPrefs.setOneDriveTempFilePath(activity, localFile.getAbsolutePath());
                F();
            }
        }
    }

    @Override
    public void onCloudFileDownloaded(boolean isLocalFile, boolean preview, String localPath) {
        CloudFileManager manager = CloudFileManager.getInstance();
        if (manager == null) {
            return;
        }
        // The activity is released first. Callbacks meant for another listener are dropped, so
        // only the tab that asked loads the file.
        manager.setActivity((Activity) null);
        if (manager.getListenerHolder().getListener() != this) {
            return;
        }
        manager.getListenerHolder().setListener((CloudFileListener) null);
        // A failed preview download reports c(9). Any other failed download reports c(1).
        if (!isLocalFile) {
            if (preview) {
                c(9);
            } else {
                c(1);
            }
        } else {
            loadLocalPdf(localPath);
        }
    }

    private void loadWebpage(String url) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Empty input, text that is not a URL, or a null K returns silently.
        if (ao.e(url)
                || !Patterns.WEB_URL.matcher(url).matches()
                || K == null) {
            return;
        }

        if (!ao.n(activity)) {
            k.a(activity, com.pelvivik.pdfconverter.pdf.editor.R.string.permission_storage_rationale);
            return;
        }

        as_2 = false;
        L.b(true);

        // Converted pages are written under Downloads/<app_name>/Webpages.
        File saveDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                getString(com.pelvivik.pdfconverter.pdf.editor.R.string.app_name) + File.separator + "Webpages");
        if (!saveDirectory.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            saveDirectory.mkdirs();
        }

        try {
            navigationView.a(q_2);
            navigationView.a(activity, url, saveDirectory);
        } catch (Exception e) {
            k.a(activity, com.pelvivik.pdfconverter.pdf.editor.R.string.create_file_invalid_error_message);
            com.soldebex.pdf.utils.c_2.a().a(e);
        }
    }

    private void saveOneDriveFile(boolean writeOnPrivateDir, boolean backup,
            boolean interruptable, boolean closingDoc) {
        FragmentActivity activity = getActivity();
        CloudFileManager manager = CloudFileManager.getInstance();
        if (activity == null || manager == null) {
            return;
        }

        // Nothing is written unless the save is interruptable, goes to the private folder, or
        // happens at close.
        if (interruptable || writeOnPrivateDir || closingDoc) {
            // Backups also count as private-folder writes for g().
            boolean onPrivateDir = writeOnPrivateDir || backup;
            boolean isSaved = false;
            boolean locked = false;
            try {
                isSaved = g(onPrivateDir);
                // The incremental save to localFile runs only for interruptable saves after g()
                // returned true. Q records when that save finished.
                if (isSaved && interruptable) {
                    i_2.INSTANCE.b(TAG, "save OneDrive");
                    i_2.INSTANCE.b(TAG, "save OneDrive doc locked");
                    L.o().lockDocumentRead();
                    locked = true;
                    M.a(localFile.getAbsolutePath(), SDFDoc.a_2.INCREMENTAL, null);
                    Q = System.currentTimeMillis();
                    au();
                }
            } catch (Exception e) {
                a(writeOnPrivateDir, e);
                AppAnalytics.getInstance().sendException(e);
            } finally {
                if (locked) {
                    L.o().unlockDocumentRead();
                }
                // at() runs only when g() returned true, including when the incremental save then
                // throws.
                if (isSaved) {
                    at();
                }
            }

            // put onedrive file back
            if (closingDoc) {
                i_2.INSTANCE.b(TAG, "close drive file");

                // The upload happens only when X is set. Without authentication it is queued as
                // pending and authentication starts. X is cleared in both cases.
                if (X) {
                    if (manager.isAuthenticated()) {
                        manager.upload(p_2, localFile, localFile.length());
                    } else {
                        manager.setPendingUpload(p_2, localFile, localFile.length());
                        manager.authenticate();
                    }
                    X = false;
                }
            }
        }

        // Any private-folder write ends the OneDrive temp-path record, even when no save ran.
        if (writeOnPrivateDir) {
            AppPrefs.setOneDriveTempFilePath(activity, "");
        }
    }

    private void saveGoogleDriveFile(boolean writeOnPrivateDir, boolean backup,
            boolean interruptable, boolean closingDoc) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (isDriveReadOnlyPreview()) {
            // skip saving for Google Drive read-only preview
            return;
        }

        // Unlike OneDrive, this also requires a cached driveFile.
        if ((interruptable || writeOnPrivateDir || closingDoc) && driveFile != null) {
            boolean onPrivateDir = writeOnPrivateDir || backup;
            boolean isSaved = false;
            boolean locked = false;
            try {
                isSaved = g(onPrivateDir);
                if (isSaved && interruptable) {
                    i_2.INSTANCE.b(TAG, "save GDrive");
                    i_2.INSTANCE.b(TAG, "save GDrive doc locked");
                    L.o().lockDocumentRead();
                    locked = true;
                    M.a(driveFile.getAbsolutePath(), SDFDoc.a_2.INCREMENTAL, null);
                    Q = System.currentTimeMillis();
                    au();
                }
            } catch (Exception e) {
                a(writeOnPrivateDir, e);
                AppAnalytics.getInstance().sendException(e);
            } finally {
                if (locked) {
                    L.o().unlockDocumentRead();
                }
                if (isSaved) {
                    at();
                }
            }

            // put GDrive file back
            if (closingDoc) {
                i_2.INSTANCE.b(TAG, "close drive file");

                // make sure temporary Google Drive file is finally cleaned
                AppPrefs.setDriveTempFilePath(activity, "");
                // X, the private-folder flag and ae_2 are handed to DriveManager. X is then
                // cleared so a later close does not pass it again.
                DriveManager.getInstance().uploadFile(activity, X, driveFile, writeOnPrivateDir, p_2, ae_2);
                X = false;
            }
        }
    }

    @Override
    protected void b(boolean writeOnPrivateDir, boolean backup, boolean interruptable, boolean closingDoc) {
        // A backup is bracketed by K.r() and K.s(). K.s() is skipped when writing to the private
        // folder.
        if (backup && K != null) {
            K.cancelRendering();
        }

        switch (t_2) {
            case 4:
                saveGoogleDriveFile(writeOnPrivateDir, backup, interruptable, closingDoc);
                break;
            case 10:
                saveOneDriveFile(writeOnPrivateDir, backup, interruptable, closingDoc);
                break;
            // Other sources return through super and skip the W and K.s() steps below.
            default:
                super.b(writeOnPrivateDir, backup, interruptable, closingDoc);
                return;
        }

        // After an interruptable save of source 4 or 10, a W of 2 becomes 1.
        if (interruptable && W == 2) {
            W = 1;
        }

        if (backup && !writeOnPrivateDir && K != null) {
            K.requestRender();
        }
    }

    @Override
    public void av() {
        // An empty path or a Dropbox path never reaches super.av().
        if (ao.e(p_2)) {
            return;
        }

        if (!isDropboxFile()) {
            super.av();
        }
    }

    @Override
    protected boolean h(boolean saving) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        // While aF is true this returns true at once, before any state check.
        // showSaveCopyWarning() and a(builder, ...) set aF, and their buttons clear it.
        if (aF) {
            return true;
        }

        boolean writable = true;
        int message = com.pelvivik.pdfconverter.pdf.editor.R.string.document_read_only_warning_message;
        int title = com.pelvivik.pdfconverter.pdf.editor.R.string.document_read_only_warning_title;
        try {
            // A source 5 tab that is still downloading gets only a toast, and true is returned
            // before av() or the W checks run.
            if (t_2 == 5 && L.z()) {
                k.a(activity, com.pelvivik.pdfconverter.pdf.editor.R.string.download_not_finished_yet_with_changes_warning, Toast.LENGTH_LONG);
                return true;
            }

            av();

            // the toast is shown after the state is set, so a failing toast keeps the dialog values
            switch (W) {
                // Values 3 and 4 both end as 4, and 5 and 6 both end as 6, so a later call lands
                // in the same branch again. Pressing the negative button on the 4 dialog puts W
                // back to 3, and the next call turns it into 4 again.
                case 3:
                case 4:
                    W = 4;
                    writable = false;
                    message = com.pelvivik.pdfconverter.pdf.editor.R.string.document_corrupted_warning_message;
                    title = com.pelvivik.pdfconverter.pdf.editor.R.string.document_corrupted_warning_title;
                    k.a(activity, com.pelvivik.pdfconverter.pdf.editor.R.string.document_corrupted_error_message, Toast.LENGTH_LONG);
                    break;
                case 5:
                case 6:
                    W = 6;
                    writable = false;
                    k.a(activity, com.pelvivik.pdfconverter.pdf.editor.R.string.document_read_only_error_message, Toast.LENGTH_LONG);
                    break;
                // W is left at 7 so that a(builder, 7, ...) below offers the contact-support
                // button as the negative action.
                case 7:
                    writable = false;
                    message = com.pelvivik.pdfconverter.pdf.editor.R.string.document_cannot_save_error_message;
                    title = com.pelvivik.pdfconverter.pdf.editor.R.string.document_cannot_save_error_title;
                    k.a(activity, com.pelvivik.pdfconverter.pdf.editor.R.string.document_save_error_toast_message, Toast.LENGTH_LONG);
                    break;
                // A value of 8 returns true straight after the toast, whether or not this is a
                // save. No dialog is built.
                case 8:
                    k.a(activity, com.pelvivik.pdfconverter.pdf.editor.R.string.cant_edit_while_converting_message);
                    return true;
                // A value of 9 counts as not writable but shows no toast.
                case 9:
                    writable = false;
                    break;
                // A value of 10 is what aN() sets when ao.b(bk()) fails. Here it becomes the
                // out-of-space toast, and in a(builder, ...) the out-of-space dialog.
                case 10:
                    writable = false;
                    k.a(activity, com.pelvivik.pdfconverter.pdf.editor.R.string.document_cannot_save_out_of_space, Toast.LENGTH_LONG);
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
            com.soldebex.pdf.utils.c_2.a().a(ignored);
        }

        // During a save, a non-writable state produces only its toast. The blocking dialog and the
        // true return apply only to edit attempts.
        if (!writable && !saving) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false);
            a(builder, W, null);
            return true;
        }

        // This runs at most once per fragment instance, because saveWarningShown becomes true on
        // both branches.
        if (!saveWarningShown) {
            // The first time this runs with Drive auto-save on, auto-save is switched off for
            // good. That one time also forces the warning, even when the copy warning is disabled.
            boolean gDriveAutoSave = AppPrefs.isDriveAutoSaveEnabled(activity);
            if (gDriveAutoSave) {
                AppPrefs.setDriveAutoSaveEnabled(activity, false);
            }
            boolean showWarning = gDriveAutoSave || AppPrefs.isSaveCopyWarningEnabled(activity);

            if (showWarning) {
                saveWarningShown = true;
                showSaveCopyWarning();
            } else {
                saveWarningShown = true;
            }
        }

        // Returning false means no blocking state was found and the warning, if any, is already
        // up.
        return false;
    }

    @Override
    protected void a(AlertDialog.Builder builder, int saveState, final DialogFragment exportReasonDialog) {
        // Only one dialog is kept in aG at a time. While it is still showing, this call does
        // nothing, super included.
        if (aG != null && aG.isShowing()) {
            return;
        }
        super.a(builder, saveState, exportReasonDialog);
        try {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // aF stays true until a button of the dialog below clears it or an exception is
            // caught.
            aF = true;
            int positiveId = com.pelvivik.pdfconverter.pdf.editor.R.string.action_export_options;
            // On the SD-card case the message and the positive label are replaced. The positive
            // action is still ax().
            if (ao.e() && ac_2 != null && ao.a((Context) activity, ac_2)) {
                builder.setMessage(activity.getString(com.pelvivik.pdfconverter.pdf.editor.R.string.document_read_only_sd_card_warning_message));
                positiveId = com.pelvivik.pdfconverter.pdf.editor.R.string.dialog_folder_go_to_sd_card_button;
            }
            int negativeId = com.pelvivik.pdfconverter.pdf.editor.R.string.document_read_only_warning_negative;
            // Only state 7 gets the contact-support negative button. Every other state keeps the
            // read-only negative label.
            if (saveState == 7) {
                negativeId = com.pelvivik.pdfconverter.pdf.editor.R.string.document_cannot_save_error_action_contact;
            }
            if (saveState == 4) {
                builder.setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (exportReasonDialog != null) {
                            exportReasonDialog.dismiss();
                        }
                        aF = false;
                        // ax() opens the folder picker with request code 0, and the folder
                        // callbacks route that code to b(new q.b_2(folder, aW())).
                        ax();
                        dialog.dismiss();
                        AppAnalytics.getInstance().logEvent(1, "Corrupted File Saved a Copy");
                    }
                }).setNegativeButton(negativeId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        aF = false;
                        // Resetting W to 3 instead of leaving it at 4 means the next h() call
                        // moves it to 4 once more and shows this dialog again.
                        W = 3;
                        dialog.dismiss();
                    }
                });
                aG = builder.create();
                aG.show();
            } else if (saveState == 7) {
                builder.setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (exportReasonDialog != null) {
                            exportReasonDialog.dismiss();
                        }
                        aF = false;
                        ax();
                        dialog.dismiss();
                        AppAnalytics.getInstance().logEvent(1, "Failed To Save Saved a Copy");
                    }
                }).setNegativeButton(negativeId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        aF = false;
                        contactSupport();
                        dialog.dismiss();
                        AppAnalytics.getInstance().logEvent(1, "Failed To Save Contact Us");
                    }
                });
                aG = builder.create();
                aG.show();
            } else if (saveState == 10) {
                // The out-of-space message replaces whatever message h() set. The single button
                // only dismisses the dialog and logs the event.
                builder.setMessage(activity.getString(com.pelvivik.pdfconverter.pdf.editor.R.string.document_cannot_save_out_of_space));
                builder.setPositiveButton(com.pelvivik.pdfconverter.pdf.editor.R.string.document_cannot_save_out_of_space_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (exportReasonDialog != null) {
                            exportReasonDialog.dismiss();
                        }
                        aF = false;
                        dialog.dismiss();
                        AppAnalytics.getInstance().logEvent(1, "Failed To Save Out of Space");
                    }
                });
                aG = builder.create();
                aG.show();
            } else {
                // the read-only states: save a copy, or keep reading
                builder.setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        aF = false;
                        ax();
                    }
                }).setNegativeButton(negativeId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        aF = false;
                    }
                });
                aG = builder.create();
                aG.show();
            }
        } catch (Exception e) {
            aF = false;
            AppAnalytics.getInstance().sendException(e);
        }
    }

    private void contactSupport() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        boolean found = false;
        // Files under 5,242,880 bytes (5 MiB) are offered as an attachment. Larger files, or no
        // ac_2, send the email without asking.
        if (ac_2 != null && ac_2.exists()) {
            int size = (int) ac_2.length();
            if (size < 5242880) {
                found = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(com.pelvivik.pdfconverter.pdf.editor.R.string.document_cannot_save_contact_us_message)
                        .setPositiveButton(com.pelvivik.pdfconverter.pdf.editor.R.string.document_cannot_save_contact_us_action_attach, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppHelper.sendSupportEmail(getActivity(), ac_2, getSupportInfo());
                            }
                        })
                        .setNegativeButton(com.pelvivik.pdfconverter.pdf.editor.R.string.document_cannot_save_contact_us_action_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do not attach file
                                AppHelper.sendSupportEmail(getActivity(), null, getSupportInfo());
                            }
                        });
                builder.create().show();
            }
        }

        if (!found) {
            AppHelper.sendSupportEmail(getActivity(), null, getSupportInfo());
        }
    }

    private String getSupportInfo() {
        // The format is "<t_2> | <errorMessage>", for example "4 | msg : details". Before any
        // failure errorMessage is null and prints as "null".
        return t_2 + " | " + errorMessage;
    }

    @Override
    protected void ax() {
        com.soldebex.demo.b.a_2 folderPicker;
        // This uses the same start folder as showFolderPicker, with request code 0 and no custom
        // title.
        if (ac_2 != null && !L.z()) {
            folderPicker = com.soldebex.demo.b.a_2.a(0, ac_2.getParentFile());
        } else if (ad != null) {
            Uri uri = j_2.a(ad);
            folderPicker = com.soldebex.demo.b.a_2.a(0, uri);
        } else {
            folderPicker = com.soldebex.demo.b.a_2.a(0, Environment.getExternalStorageDirectory());
        }
        folderPicker.a((com.soldebex.demo.b.a_2.b_2) this);
        folderPicker.a((com.soldebex.demo.b.a_2.a_3) this);
        folderPicker.setStyle(DialogFragment.STYLE_NORMAL, com.pelvivik.pdfconverter.pdf.editor.R.style.CustomAppTheme);
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            folderPicker.show(fm, "folder_picker_dialog");
        }
    }

    @Override
    protected boolean a(Context activity, OutputStream outputStream) {
        boolean exported = false;
        if (activity == null || outputStream == null) {
            return false;
        }

        FileInputStream inputStream = null;
        // Sources 4 and 10 copy their cached file. When nothing was copied, super.a() writes the
        // stream instead.
        switch (t_2) {
            case 4:
                if (driveFile != null) {
                    try {
                        inputStream = new FileInputStream(driveFile);
                    } catch (Exception e) {
                        AppAnalytics.getInstance().sendException(e);
                    }
                }
                break;
            case 10:
                if (localFile != null) {
                    try {
                        inputStream = new FileInputStream(localFile);
                    } catch (Exception e) {
                        AppAnalytics.getInstance().sendException(e);
                    }
                }
                break;
            default:
                break;
        }

        if (inputStream != null) {
            try {
                org.apache.commons.io.IOUtils.copy(inputStream, outputStream);
                exported = true;
            } catch (Exception e) {
                AppAnalytics.getInstance().sendException(e);
            } finally {
                // Only the input stream is closed here. The output stream belongs to the caller.
                ao.a(inputStream);
            }
        }

        if (!exported) {
            return super.a(activity, outputStream);
        }

        return exported;
    }

    @Override
    public void a(String text, RectF occRect, Boolean isDefinition) {
        if (K == null) {
            return;
        }

        boolean isTranslation = !isDefinition;
        if (isTranslation && ao.d(K.getContext(), "com.google.android.apps.translate")) {
            // the Google Translate app is installed, hand the text over to it
            onOpenTranslator(text);
        } else {
            String currentLanguage = Locale.getDefault().getLanguage();
            SharedPreferences settings = com.soldebex.pdf.tools.s.getToolPreferences(K.getContext());
            SharedPreferences.Editor settingsEditor = settings.edit();

            int officialGoogleChars = settings.getInt("google_translate_used_chars", 0);
            // Translation stops once the stored counter reaches 10,000 characters. Text longer
            // than 75 characters, or with too many words, gets the word-limit dialog instead.
            if (isTranslation && officialGoogleChars >= 10000) {
                onLimitReached(true);
            } else if (isTranslation && (text.length() > 75 || DictionaryTranslatorDialog.isPhrase(text))) {
                onLimitReached(false);
            } else {
                String deviceLocale = settings.getString("last_device_locale_language", "");
                // Language codes are loaded from preferences once, defaulting to "en" and "fr",
                // and are then kept in fields.
                if (sourceLanguageCode == null || targetLanguageCode == null) {
                    sourceLanguageCode = settings.getString("translation_source_language_code", "en");
                    targetLanguageCode = settings.getString("translation_target_language_code", "fr");
                }

                // The cached language list is kept only while the device language matches the one
                // stored last time. A change drops the list and stores the new language.
                if (currentLanguage.equals(deviceLocale)) {
                    if (translateLanguages == null || translateLanguages.size() == 0) {
                        String languageString = settings.getString("google_translate_source_target_languages", "");
                        if (languageString.equals("")) {
                            translateLanguages = null;
                        } else {
                            translateLanguages = decodeLanguages(languageString);
                        }
                    }
                } else {
                    translateLanguages = null;
                    settingsEditor.putString("last_device_locale_language", currentLanguage);
                    settingsEditor.apply();
                }
                // isDefinition is passed on as useDatabaseTranslation.
                showTranslator(text, occRect, isDefinition.booleanValue());
            }
        }
    }

    @Override
    public void onOpenTranslator(String text) {
        if (K == null) {
            return;
        }
        try {
            Intent translateIntent = new Intent();
            translateIntent.setAction(Intent.ACTION_SEND);
            translateIntent.setType("text/plain");
            translateIntent.setPackage("com.google.android.apps.translate");
            translateIntent.putExtra(Intent.EXTRA_TEXT, text);
            // The text is sent as EXTRA_TEXT and under "key_text_input". Any failure to start the
            // activity ends in a toast.
            translateIntent.putExtra("key_text_input", text);
            startActivity(translateIntent);
        } catch (Exception e) {
            k.a(K.getContext(), "Problem opening Google Translate app", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onLanguagesLoaded(List<DictionaryService.Language> languages) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        String languageString = encodeLanguages(languages);
        SharedPreferences.Editor settingsEditor = com.soldebex.pdf.tools.s.getToolPreferences(context).edit();
        settingsEditor.putString("google_translate_source_target_languages", languageString);
        settingsEditor.apply();
    }

    @Override
    public void onLimitReached(boolean monthlyLimit) {
        if (K == null) {
            return;
        }

        Context context = K.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(K.getContext());
        String alertBody;
        if (monthlyLimit) {
            alertBody = K.getContext().getString(com.pelvivik.pdfconverter.pdf.editor.R.string.translator_dialog_monthly_limit_msg);
        } else {
            alertBody = K.getContext().getString(com.pelvivik.pdfconverter.pdf.editor.R.string.translator_dialog_word_limit_msg);
        }
        alertBody += K.getContext().getString(com.pelvivik.pdfconverter.pdf.editor.R.string.translator_dialog_limit_body);

        builder.setMessage(Html.fromHtml(alertBody));
        builder.setPositiveButton(context.getString(com.pelvivik.pdfconverter.pdf.editor.R.string.translator_dialog_positive_btn),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.translate")));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.translate")));
                        }
                    }
                });
        builder.setNegativeButton(context.getString(com.pelvivik.pdfconverter.pdf.editor.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        // The message view exists only after show(). LinkMovementMethod makes the links in the
        // HTML body clickable.
        TextView customDialogText = (TextView) dialog.findViewById(android.R.id.message);
        customDialogText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showTranslator(String text, RectF occRect, boolean useDatabaseTranslation) {
        final FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }

        final DictionaryTranslatorDialog translator = new DictionaryTranslatorDialog(act, act, text, useDatabaseTranslation, translateLanguages, sourceLanguageCode, targetLanguageCode);
        translator.setListener(this);

        translator.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                FragmentActivity currentActivity = getActivity();
                if (currentActivity == null) {
                    return;
                }
                // cancelTasks() runs on every dismiss. Changed codes are stored and kept in fields for
                // the next dialog.
                translator.cancelTasks();
                if (translator.getSourceChanged()) {
                    SharedPreferences.Editor settingsEditor = com.soldebex.pdf.tools.s.getToolPreferences(currentActivity).edit();
                    sourceLanguageCode = translator.getSourceLang();
                    settingsEditor.putString("translation_source_language_code", sourceLanguageCode);
                    settingsEditor.apply();
                }
                if (translator.getTargetChanged()) {
                    SharedPreferences.Editor settingsEditor = com.soldebex.pdf.tools.s.getToolPreferences(currentActivity).edit();
                    targetLanguageCode = translator.getTargetLang();
                    settingsEditor.putString("translation_target_language_code", targetLanguageCode);
                    settingsEditor.apply();
                }
            }
        });

        if (occRect != null) {
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            // The selection is clamped to the screen. With height 2000 the center is 1000, and top
            // 200 with bottom 400 gives distances 800 and 600, so the dialog goes to the bottom.
            int occTop = (int) (occRect.top < 0 ? 0 : occRect.top);
            int occBottom = (int) (occRect.bottom > screenHeight ? screenHeight : occRect.bottom);
            if (translator.getWindow() == null) {
                return;
            }
            WindowManager.LayoutParams params = translator.getWindow().getAttributes();
            int center = screenHeight / 2;
            int topDistance = Math.abs(occTop - center);
            int bottomDistance = Math.abs(occBottom - center);
            // place the dialog on the side away from the selected text
            if (topDistance > bottomDistance) {
                params.gravity = Gravity.BOTTOM;
            } else {
                params.gravity = Gravity.TOP;
            }
        }
        translator.show();
    }

    /**
     * Each language is written as "code\tname,". For example, en/English and fr/French give
     * "en\tEnglish,fr\tFrench,". An empty list gives "".
     */
    private String encodeLanguages(List<DictionaryService.Language> languages) {
        if (languages.size() > 0) {
            StringBuilder languageStringBuilder = new StringBuilder();
            for (int i = 0; i < languages.size(); i++) {
                languageStringBuilder.append(languages.get(i).getCode()).append("\t").append(languages.get(i).getName()).append(",");
            }
            return languageStringBuilder.toString();
        } else {
            return "";
        }
    }

    /**
     * This reverses encodeLanguages. split(",") drops the trailing empty piece, and an empty
     * string gives an empty list.
     */
    private List<DictionaryService.Language> decodeLanguages(String encodedLanguages) {
        if (encodedLanguages.length() > 0) {
            List<DictionaryService.Language> languages = new ArrayList<>();
            List<String> languageStrings = new ArrayList<>(Arrays.asList(encodedLanguages.split(",")));
            for (int i = 0; i < languageStrings.size(); i++) {
                String[] codeAndName = languageStrings.get(i).split("\t");
                DictionaryService.Language language = DictionaryService.getInstance().new Language();
                language.setCode(codeAndName[0]);
                language.setName(codeAndName[1]);
                languages.add(language);
            }
            return languages;
        } else {
            return new ArrayList<>();
        }
    }

    public void showFolderPickerWithTitle(int requestCode, int titleId) {
        com.soldebex.demo.b.a_2 folderPicker = null;
        boolean isFolderSet = false;

        // Source 6 starts at the URI from ad. Cloud and Dropbox tabs start at the external storage
        // root, and other tabs at the parent of ac_2.
        if (t_2 == 6 && ad != null) {
            Uri uri = j_2.a(ad);
            if (uri != null) {
                folderPicker = com.soldebex.demo.b.a_2.a(requestCode, titleId, uri);
                isFolderSet = true;
            }
        }

        if (!isFolderSet) {
            File defaultFolder;
            if (isGoogleDriveTab() || isDropboxFile() || isOneDriveTab()) {
                defaultFolder = Environment.getExternalStorageDirectory();
            } else {
                defaultFolder = ac_2.getParentFile();
            }
            folderPicker = com.soldebex.demo.b.a_2.a(requestCode, titleId, defaultFolder);
        }

        if (folderPicker != null) {
            folderPicker.a((com.soldebex.demo.b.a_2.b_2) this);
            folderPicker.a((com.soldebex.demo.b.a_2.a_3) this);
            folderPicker.setStyle(DialogFragment.STYLE_NORMAL, com.pelvivik.pdfconverter.pdf.editor.R.style.CustomAppTheme);
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                folderPicker.show(fm, "folder_picker_dialog");
            }
        }
    }

    public boolean isSaveWarningShown() {
        return saveWarningShown;
    }

    private void showSaveCopyWarning() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        aF = true;
        View dialogView = LayoutInflater.from(activity).inflate(com.pelvivik.pdfconverter.pdf.editor.R.layout.alert_dialog_with_checkbox, null);
        TextView dialogTitleTextView = (TextView) dialogView.findViewById(com.pelvivik.pdfconverter.pdf.editor.R.id.dialog_message);
        dialogTitleTextView.setText(Html.fromHtml(getString(com.pelvivik.pdfconverter.pdf.editor.R.string.dialog_autosave_save_copy_warning_message,
                getString(com.pelvivik.pdfconverter.pdf.editor.R.string.app_name))));
        final CheckBox dialogCheckbox = (CheckBox) dialogView.findViewById(com.pelvivik.pdfconverter.pdf.editor.R.id.dialog_checkbox);

        // The checkbox means "don't warn again". It starts checked when the warning is disabled,
        // and its inverse is stored on either button.
        boolean isChecked = !AppPrefs.isSaveCopyWarningEnabled(activity);
        dialogCheckbox.setChecked(isChecked);

        new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setPositiveButton(com.pelvivik.pdfconverter.pdf.editor.R.string.dialog_autosave_save_copy_warning_message_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        aF = false;

                        boolean isChecked = !dialogCheckbox.isChecked();
                        AppPrefs.setSaveCopyWarningEnabled(activity, isChecked);
                    }
                })
                .setNegativeButton(com.pelvivik.pdfconverter.pdf.editor.R.string.dialog_autosave_save_copy_warning_message_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        aF = false;

                        boolean isChecked = !dialogCheckbox.isChecked();
                        AppPrefs.setSaveCopyWarningEnabled(activity, isChecked);

                        if (tabCallback != null) {
                            tabCallback.onSaveSkipped();
                            // The skip path runs a(false, true, true) and then ax() for a copy,
                            // but only when tabCallback is set.
                            a(false, true, true);
                            ax();
                        }
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    /**
     * Returns true only when the dialog is shown, which makes the caller skip aC.a(...).
     */
    private boolean showWebpageLocationDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        if (ac_2 == null) {
            return false;
        }

        boolean isWarningEnabled = AppPrefs.isWebpageLocationWarningEnabled(activity);
        if (!isWarningEnabled) {
            return false;
        }

        View dialogView = LayoutInflater.from(activity).inflate(com.pelvivik.pdfconverter.pdf.editor.R.layout.alert_dialog_with_checkbox, null);
        TextView dialogTitleTextView = (TextView) dialogView.findViewById(com.pelvivik.pdfconverter.pdf.editor.R.id.dialog_message);
        dialogTitleTextView.setText(Html.fromHtml(getString(com.pelvivik.pdfconverter.pdf.editor.R.string.dialog_webpage_location_message,
                ac_2.getParent())));
        final CheckBox dialogCheckbox = (CheckBox) dialogView.findViewById(com.pelvivik.pdfconverter.pdf.editor.R.id.dialog_checkbox);
        // The checkbox starts checked, so pressing OK without changing it disables the warning.
        dialogCheckbox.setChecked(true);

        new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setPositiveButton(com.pelvivik.pdfconverter.pdf.editor.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        boolean isChecked = !dialogCheckbox.isChecked();
                        AppPrefs.setWebpageLocationWarningEnabled(activity, isChecked);
                    }
                })
                .setCancelable(false)
                .create().show();

        return true;
    }

    @Override
    protected void au() {
        super.au();

        // When a is set, every au() call runs an integrity check and shows a toast on failure.
        // Errors from the check itself are only reported.
        if (a) {
            try {
                if (!PDFNetInternalTools.a(M)) {
                    String message = "****************************************************\n" +
                            "CheckDocIntegrity FAILED!!! Report to Morgan\n" +
                            "****************************************************";
                    k.a(getContext(), message);
                }
            } catch (Exception ignored) {
                AppAnalytics.getInstance().sendException(ignored);
            }
        }
    }

    @Override
    public void s() {
        super.s();
    }

    @Override
    public void ab() {
        super.ab();
    }

    @Override
    protected void bq() {
        super.bq();
    }

    public void onPasswordChanged(Object obj) {
        // set password changed dirty
        c(7);
    }

    /**
     * A document of another type, shown through the engine's conversion, can be converted online.
     */
    public boolean canCloudConvert() {
        return !ao.k(ao.m(p_2)) && ao.i(p_2);
    }

    @Override
    public void onResult(String filePath) {
        new DriveDownloadListener(this).onDownloaded(filePath);
    }

    public void createHomeShortcut() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            // Only paths with a "pdf" extension are pinned. Other paths return without a message.
            String fileExtension = ao.m(p_2);
            if (!"pdf".equals(fileExtension)) {
                return;
            }

            String url = p_2;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            IconCompat icon = AppHelper.createShortcutIcon(context,
                    ac_2 != null ? RecentlyUsedCache.b(ac_2.getAbsolutePath())
                            : ad != null ? RecentlyUsedCache.b(ad.toString()) : null);

            // The id is "id-" plus the path, so pinning the same path again uses the same shortcut
            // id.
            ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "id-" + url)
                    .setShortLabel(q_2)
                    .setLongLabel(q_2)
                    .setIcon(icon)
                    .setIntent(intent)
                    .build();

            try {
                ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
            } catch (Exception e) {
                AppAnalytics.getInstance().sendException(e);
            }
        }
    }

    @Override
    public void a(String filePath, boolean isLocalFile) {
        Activity activity = getActivity();
        File file = new File(filePath);
        if (activity == null || activity.isFinishing() || K == null) {
            return;
        }

        if (isLocalFile) {
            try {
                // The tab becomes a source 2 local file. ac_2, q_2, M and t_2 are replaced before
                // aN(), and the callback gets p_2 as the old tag and the file's path as the new one.
                ac_2 = file;
                // A differing path is only reported. p_2 stays the tab's tag; the file is what gets
                // opened.
                if (!p_2.equals(ac_2.getAbsolutePath())) {
                    AppAnalytics.getInstance().sendException(new Exception("tab tag changed! " + p_2 + " vs " + ac_2.getAbsolutePath()));
                }
                q_2 = ac_2.getName();
                M = new PDFDoc(ac_2.getAbsolutePath());
                t_2 = 2;
                aN();

                if (tabCallback != null) {
                    tabCallback.onTabUpdated(p_2, ac_2.getAbsolutePath(), q_2, r_2, t_2);
                }

                F();
                as_2 = true;
                L.b(false);

                com.soldebex.pdf.utils.c_2.a().a(9, com.soldebex.pdf.utils.d_2.a(6, 8));

                boolean showDialog = showWebpageLocationDialog();
                if (!showDialog && aC != null) {
                    aC.a(p_2, q_2, r_2, t_2, 5000);
                }
            } catch (Exception e) {
                M = null;
                c(1);
                AppAnalytics.getInstance().sendException(e);
            }
        } else {
            if (activity == null) {
                return;
            }

            M = null;
            c(1);
            AppAnalytics.getInstance().sendException(new Exception("shouldn't come here!"));
        }
    }

    @Override
    public void a(String error) {
        if (getActivity() == null) {
            return;
        }
        // M is cleared before a(102, error) reports the failure.
        M = null;
        a(102, error);
    }

    private void onConversionFinished() {

    }

    @Override
    public void r() {
    }

    /**
     * Receives tab changes from this fragment: onTabUpdated after a local file replaces the tab,
     * onSaveSkipped from the save-copy warning, and onShareReady from shareDocument().
     */
    public interface TabCallback {
        void onTabUpdated(String oldTag, String newTag, String title, String subtitle, int tabSource);

        void onSaveSkipped();

        void onShareReady();
    }
}
