/*
 * Shows a connecting status, then the download progress of one Google Drive file, and finishes
 * with the file's details as its result. DriveBaseActivity calls onConnected on the first resume.
 * The Drive id comes from the intent or from DrivePicker's result. loadFile reads the metadata
 * through DriveSyncHelper, and onFileNameResolved picks a target path and starts the download.
 * PickFileCallback passes the outcome to sendResult. The metadata fields, driveId, extension and
 * cachePath are shared state filled along that path and read by sendResult.
 */
package gdrive;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.soldebex.demo.utils.i_2;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.k;
import com.soldebex.pdf.utils.l;
import com.pelvivik.pdfconverter.pdf.editor.R;
import util.DialogUtils;
import util.TempFileUtils;
import pickers.DrivePicker;

import java.io.File;
import java.util.Locale;

/**
 * Activity that shows the progress of a Google Drive file and returns its details as the result
 */
public class GDPickFileSimpleActivity extends DriveBaseActivity
{
    private static final String LOG_TAG = GDPickFileSimpleActivity.class.getName();
    /**
     * Taken from the intent's "cache_folder" extra. When it is null, resolveTargetPath falls back
     * to a temporary file.
     */
    private String cacheFolder;
    // download status variables
    private DriveSyncHelper downloadTask;
    private LinearLayout contentLayout;
    private ProgressBar progressBar;
    private TextView percentageText;
    private TextView bytesText;
    private TextView statusText;
    /**
     * Set by the cancel button and checked when metadata arrives. A cancel pressed before the
     * download exists still ends the activity at that point.
     */
    private boolean cancelled;

    /**
     * Set from the intent's "drive_id" extra or from the picker result, and read by sendResult.
     */
    String driveId;
    private String realMimeType;
    String extension;
    private String title;
    private String link;
    private long fileSize;
    private String accountEmail;
    // cache
    String cachePath;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            cacheFolder = intent.getStringExtra("cache_folder");
        }

        setContentView(R.layout.activity_progress);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        contentLayout = (LinearLayout) findViewById(R.id.linearLayout);
        // Hidden until metadata has arrived; onResume uses its visibility to tell whether the
        // progress is already on screen.
        contentLayout.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        percentageText = (TextView) findViewById(R.id.percentageProgress);
        bytesText = (TextView) findViewById(R.id.bytesProgress);
        statusText = (TextView) findViewById(R.id.connectionStatus);

        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The cancel is marked first. The activity finishes here only if the download
                // helper already exists; otherwise onFileNameResolved finishes it once metadata
                // arrives.
                cancelled = true;
                if(downloadTask != null){
                    downloadTask.cancel();
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // A resume shows the "connecting" status unless the download progress is already shown.
        super.onResume();
        // super.onResume runs first, so on the first resume onConnected has already started
        // loading before the status is chosen.
        setProgressVisible(contentLayout.getVisibility() == View.VISIBLE);
    }

    private void setProgressVisible( boolean visible ) {
        if(visible){
            contentLayout.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
        }
        else {
            contentLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.cloud_connecting, getString(R.string.title_item_google_drive_list)));
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        super.onConnected(connectionHint);
        // The Drive file is the one the intent names, else the one picked in Drive's file picker.
        driveId = getIntent().getStringExtra("drive_id");
        // An id from the intent skips the picker. If the picker can't be launched, the activity
        // finishes with the error string as its result.
        if (driveId != null) {
            loadFile();
        } else if (!DrivePicker.launch(this, 20028)) {
            sendResult(getString(R.string.error));
        }
    }

    /**
     * Reads the file's metadata, then downloads it.
     */
    private void loadFile() {
        // Each call builds a new helper for the current driveId; PickFileCallback receives the
        // download's outcome.
        downloadTask = new DriveSyncHelper(this, driveId);
        downloadTask.setCallback(new PickFileCallback(this));
        downloadTask.loadMetadata(new DriveSyncHelper.MetadataCallback() {
            @Override
            public void onMetadata(JsonObject metadata) {
                // All five members must be present, as JsonObject.get returns null for a missing
                // one.
                realMimeType = metadata.get("mimeType").getAsString();
                title = metadata.get("title").getAsString();
                link = metadata.get("link").getAsString();
                fileSize = metadata.get("fileSize").getAsLong();
                accountEmail = metadata.get("account").getAsString();
                onFileNameResolved();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case 20028:
                // Any result other than RESULT_OK, such as a back press in the picker, finishes
                // the activity with no result set.
                if (resultCode != RESULT_OK) {
                    finish();
                } else {
                    driveId = data.getStringExtra(DrivePicker.EXTRA_DRIVE_ID);
                    loadFile();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /********************************************
     * progress display
     */

    private void onFileNameResolved() {
        // finish if the download has been cancelled
        if( cancelled ){
            finish();
            return;
        }
        setProgressVisible(true);
        String targetPath = resolveTargetPath();
        // resolveTargetPath returns null when building the path threw, so the activity ends with
        // an error instead of downloading.
        if (targetPath == null) {
            sendResult(getString(R.string.error));
            return;
        }
        downloadTask.setTargetPath(targetPath);

        // if pdf then do indeterminate progress
        // other wise publish bytes progress
        if (ao.a(realMimeType, l.i)) {
            startIndeterminateDownload();
        } else {
            startProgressDownload();
        }
    }

    private void startIndeterminateDownload() {
        // show progress bar
        progressBar.setIndeterminate(true);
        // download
        downloadTask.start();
    }

    private void startProgressDownload() {

        // The bar starts indeterminate with its texts hidden. The first progress report with a
        // known size switches it to determinate.
        progressBar.setProgress(0);
        progressBar.setIndeterminate(true);
        // hide bytes and percentage
        bytesText.setVisibility(View.GONE);
        percentageText.setVisibility(View.GONE);

        downloadTask.setProgressListener(new DriveSyncHelper.ProgressListener() {
            @Override
            public void onProgress( final long downloaded, final long size ) {

                // setIndeterminate to false to display progress
                final boolean shouldDisplayProgress = size > 0;
                // downloaded progress update
                if (shouldDisplayProgress) {

                    // The texts are built on the reporting thread; only the view changes below are
                    // posted to the UI thread.
                    final String downloadedText = ao.a(downloaded, false);
                    final String totalSizeText = ao.a(size, false);
                    // Example: downloaded 512 of size 2048 gives 512*100/2048 = 25. A size of 0 or
                    // less skips the update, which also avoids dividing by zero.
                    final int percent = (int) (downloaded * 100 / size);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setIndeterminate(false);
                            progressBar.setProgress(percent);
                            // update text
                            bytesText.setVisibility(View.VISIBLE);
                            bytesText.setText(String.format("%s / %s", downloadedText, totalSizeText));
                            // percent
                            percentageText.setVisibility(View.VISIBLE);
                            percentageText.setText(String.format(Locale.getDefault(), "%d%s", percent, "%"));
                        }
                    });
                }
            }
        });
        downloadTask.start();
    }

    /**
     * Keeps a numeric file id and, when startDownload is called, hands itself with that id to
     * DialogUtils.showDialog.
     */
    private class DriveFileCallback implements DialogUtils.DialogCallback
    {
        private long fileId;

        public DriveFileCallback( long fileId ) {
            this.fileId = fileId;
        }

        public void startDownload() {
            DialogUtils.showDialog(GDPickFileSimpleActivity.this, fileId, this);
        }
    }


    /**
     * Both outcomes set RESULT_OK, so a caller tells failure apart by the "error" extra, which is
     * put only when error is non-null. On success the details are logged and then put as extras.
     * The activity always finishes.
     */
    final void sendResult(String error) {
        Intent data = new Intent();

        if (error == null) {
            // log return intent
            i_2.INSTANCE.b(LOG_TAG, "sendReturnIntent, accountEmail: " + accountEmail);
            i_2.INSTANCE.b(LOG_TAG, "sendReturnIntent, real mime: " + realMimeType + ", mime: " + driveId + ", extension: " + extension + ", title: " + title);
            i_2.INSTANCE.b(LOG_TAG, "sendReturnIntent, link: " + link);
            i_2.INSTANCE.b(LOG_TAG, "sendReturnIntent, cache: " + cachePath);

            // send intent
            data.putExtra("drive_id", driveId);
            data.putExtra("real_mime_type", realMimeType);
            data.putExtra("extension", extension);
            data.putExtra("title", title);
            data.putExtra("size", fileSize);
            data.putExtra("link", link);
            data.putExtra("account", accountEmail);
            data.putExtra("cache_path", cachePath);

            setResult(RESULT_OK, data);
        } else {
            data.putExtra("error", error);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * The target is a file named after the title inside the cache folder, with ".pdf" added when
     * ao.a(realMimeType, l.i) holds, passed through ao.j. Example: folder "/c" and title "Report"
     * give "/c/Report.pdf" before ao.j. With no usable folder, or when ao.e(targetPath) holds, a
     * new temporary ".pdf" file is used. Any exception leaves fullPath null.
     */
    private String resolveTargetPath() {
        // get target folder
        String fullPath = null;
        boolean isPdf = ao.a(realMimeType, l.i);
        try {
            String targetPath = null;
            if (cacheFolder != null) {
                File dirFile = new File(cacheFolder);
                // A missing folder, or a plain file at that path, leaves targetPath null.
                if (dirFile.exists() && dirFile.isDirectory()) {
                    targetPath = ao.j(new File(dirFile, title + (isPdf ? ".pdf" : "")).getAbsolutePath());
                }
            }
            // fall back to a temporary pdf path
            fullPath = ao.e(targetPath) ? TempFileUtils.createTempFile(this, ".pdf") : targetPath;
        } catch (Exception e) {

        }
        return fullPath;
    }

    /**
     * Turns DriveSyncHelper's download outcome into the activity's result.
     */
    private class PickFileCallback implements DriveSyncHelper.Callback {

        final GDPickFileSimpleActivity activity;

        PickFileCallback(final GDPickFileSimpleActivity mActivity) {
            activity = mActivity;
        }

        @Override
        public void onSuccess(String path) {
            // Every success is reported as pdf, whatever the source file was; driveId stays the file's id.
            activity.extension = "pdf";
            activity.cachePath = path;
            activity.sendResult(null);
        }

        @Override
        public void onError(String message) {
            // Calls k.a with the message, then ends with that message as the error, or "error"
            // when it is null, so the error extra is never null.
            k.a(activity, message);
            activity.sendResult(activity.valueOrError(message));
        }
    }

    private String valueOrError(String value) {
        return value == null ? "error" : value;
    }
}
