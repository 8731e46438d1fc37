/*
 * Uploads one file to Drive in the background through DriveSyncHelper.upload, with an optional
 * progress dialog tied to a weakly held activity. DriveManager builds the task and calls attach
 * before execute, so the dialog exists when onPreExecute runs; it may later call detach. On
 * completion the dialog is dismissed. A successful upload with keepBackup set queues the file for
 * deletion in DriveManager. AppPrefs then records an empty temp path on success, or the file's
 * path on failure.
 */
package gdrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.soldebex.demo.utils.i_2;
import com.soldebex.pdf.utils.ao;
import com.pelvivik.pdfconverter.pdf.editor.R;
import util.AppPrefs;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class DriveUploadTask extends BaseAsyncTask<Void, Boolean, Object> {

    private static final String LOG_TAG = "gdrive.c";

    /**
     * parameters
     */
    private File file = null;
    private boolean keepBackup;
    /**
     * The Drive id of the file whose content is replaced.
     */
    private String fileId;
    private Context context;

    /**
     * references
     */
    private WeakReference<Activity> activityRef;
    private ProgressDialog progressDialog;
    private boolean showProgress;

    public DriveUploadTask( Context context, boolean showProgress, File file, boolean keepBackup, String driveId) {
        super(context);
        // Only the application context is kept, so the background work holds no reference to the
        // calling activity.
        this.context = context.getApplicationContext();
        // save parameters
        this.showProgress = showProgress;
        this.file = file;
        this.keepBackup = keepBackup;
        this.fileId = driveId;
    }

    public void attach(Activity activity) {
        activityRef = new WeakReference<>(activity);
        // The dialog is built here, not in onPreExecute, so attach must come before execute for
        // the dialog to show.
        createDialog();
    }

    private void createDialog() {
        if (activityRef != null) {
            Activity activity = activityRef.get();
            if (activity != null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(true);
                // Null formats hide the number and percentage texts, leaving only the title over
                // an indeterminate bar.
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setProgressPercentFormat(null);
                progressDialog.setTitle(activity.getString(R.string.cloud_upload_progress_title));
                progressDialog.setCancelable(false);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (activityRef != null) {
            Activity activity = activityRef.get();
            boolean active = ao.a(activity);
            // The dialog shows only when showProgress is set and ao.a(activity) holds; otherwise
            // the upload runs with no dialog.
            if (active && showProgress) {
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        }
    }

    @Override
    protected Object runInBackground( final Void... params) {
        try {
            DriveSyncHelper.upload(context, fileId, file);
            // The result is a Boolean. Only IOException is turned into false; other exceptions are
            // not caught here.
            return true;
        } catch (IOException e) {
            i_2.INSTANCE.b(LOG_TAG, "upload failed: " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute( final Object object) {
        handleResult((Boolean) object);
    }

    protected void handleResult( Boolean result) {
        super.onPostExecute(result);

        dismissDialog();
        // A null result only dismisses the dialog.
        if (result == null) {
            return;
        }

        if (file != null)
        {
            if (result) {
                // delete backup
                if (keepBackup == true) {
                    DriveManager.getInstance().addFileToDelete(file);
                }
            }

            if (activityRef != null) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    if (result) {
                        AppPrefs.setDriveTempFilePath(activity, "");
                    } else {
                        AppPrefs.setDriveTempFilePath(activity, file.getAbsolutePath());
                    }
                }
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        dismissDialog();
    }

    public void detach() {
        // The dialog is dismissed before the reference is cleared, because dismissDialog needs the
        // activity. After detach, handleResult still queues the file but no longer writes
        // AppPrefs.
        dismissDialog();
        activityRef = null;
    }

    private void dismissDialog() {
        if (activityRef != null) {
            Activity activity = activityRef.get();
            boolean active = ao.a(activity);
            if (active) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
        // Cleared on every call, so a second dismiss does nothing, for example from onCancelled
        // after detach.
        progressDialog = null;
    }

}
