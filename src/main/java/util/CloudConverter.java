/*
 * Sends a document, given as a File or a content Uri, to a remote conversion service in three HTTP
 * requests. It then polls the returned status URL in the background, posts a notification when the
 * job ends, and later downloads the finished PDF into the public Downloads folder. A single static
 * instance, current, links these stages: openFile or openUri create it, beginUpload runs
 * UploadTask, and a successful upload shows a waiting dialog and starts StatusPollTask through
 * startUpload. Between stages the poll URL, session and document name are kept in AppPrefs, so
 * startConversion can restart polling and startConversionWithCallback can run DownloadTask from a
 * fresh instance. Network work runs in doInBackground, while dialogs and notifications come from
 * the AsyncTask callbacks on the UI thread.
 */
package util;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.soldebex.pdf.Page;
import com.soldebex.pdf.utils.ao;
import com.pelvivik.pdfconverter.pdf.editor.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Random;
import java.util.UUID;

import viewer.CompleteReaderMainActivity;

public class CloudConverter
{
    /**
     * Set by startUpload and cleared only by showNotification; isStatusPolling and checkNotBusy
     * read it to decide whether a poll is in progress.
     */
    private StatusPollTask statusTask;
    private UploadTask uploadTask;
    private DownloadTask downloadTask;
    /**
     * beginUpload creates it with max 0 so the first progress value can become the max; the
     * download path replaces it with a new dialog in updateDownloadProgress.
     */
    private ProgressDialog progressDialog;
    private Uri uri = null;
    private File file;
    /**
     * Shared error-dialog builder whose title and cancel handler are set once in the constructor;
     * each error path resets its buttons and message before showing it.
     */
    private AlertDialog.Builder builder;
    private LayoutInflater inflater;
    private Context context;
    /**
     * statusUrl and pwsSession come from the third upload reply or from AppPrefs, and documentName
     * comes from the source path or from AppPrefs.
     */
    private String statusUrl;
    private String pwsSession;
    private String documentName;
    private ConvertListener listener = null;
    /**
     * Last HTTP status seen by any task; only the upload and download paths test it.
     */
    private int responseCode;
    private ConvertCallback callback = null;
    /**
     * Target of the download, which is handed to the callback when finishConversion sees success.
     */
    private File convertedFile;
    /**
     * Only used by showResult to decide whether the feedback button and message are shown.
     */
    private Page page = null;
    /**
     * Waiting dialog created by showResult, kept so that its buttons can dismiss it.
     */
    private AlertDialog dialog = null;

    /**
     * The one active converter; the factories set it, while cancelAll, showNotification and
     * finishConversion reset it to null.
     */
    private static CloudConverter current;
    /**
     * Builds the shared error dialog with a cancel handler that reports onCancelled2; UploadTask
     * later reads the Uri instead of file.
     */
    private CloudConverter(Context context, LayoutInflater inflater, ConvertListener listener, Uri uri)
    {
        this.uri = uri;
        this.context = context;
        this.listener = listener;
        this.builder = new AlertDialog.Builder(this.context);
        this.builder.setTitle(R.string.error);
        this.builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (CloudConverter.this.listener != null) {
                    CloudConverter.this.listener.onCancelled2();
                }
            }
        });
        this.inflater = inflater;
    }

    /**
     * Same as the Uri constructor but uploads a File; UploadTask tests uri for null to choose
     * between the two sources.
     */
    private CloudConverter(Context context, LayoutInflater inflater, ConvertListener listener, File file)
    {
        this.file = file;
        this.context = context;
        this.listener = listener;
        this.builder = new AlertDialog.Builder(this.context);
        this.builder.setTitle(R.string.error);
        this.builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (CloudConverter.this.listener != null) {
                    CloudConverter.this.listener.onCancelled2();
                }
            }
        });
        this.inflater = inflater;
    }

    /**
     * Constructor for saved state; it sets no inflater, file or uri, and its callers use the
     * instance only to poll or to download.
     */
    private CloudConverter(Context context, ConvertListener listener, String documentName, String statusUrl, String pwsSession)
    {
        this.documentName = documentName;
        this.context = context;
        this.listener = listener;
        this.builder = new AlertDialog.Builder(this.context);
        this.builder.setTitle(R.string.error);
        this.builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (CloudConverter.this.listener != null) {
                    CloudConverter.this.listener.onCancelled2();
                }
            }
        });
        this.statusUrl = statusUrl;
        this.pwsSession = pwsSession;
    }

    /**
     * Restarts polling from the poll URL, session and original path saved in AppPrefs. It returns
     * null when ao.e holds for the saved poll URL or when a converter is already current;
     * otherwise the new instance becomes current.
     */
    public static CloudConverter startConversion(Context context)
    {
        if (ao.e(AppPrefs.getCloudConversionCheckPollUrl(context))) {
            return null;
        }
        if (current != null) {
            return null;
        }
        CloudConverter converter = new CloudConverter(context, null, AppPrefs.getCloudConversionOrigFilePath(context),
                AppPrefs.getCloudConversionCheckPollUrl(context), AppPrefs.getCloudConversionCheckSession(context));
        // startUpload writes the same three values back to AppPrefs before it starts
        // StatusPollTask.
        converter.startUpload(context);
        current = converter;
        return converter;
    }

    /**
     * Downloads the result named by the saved session. Unlike startConversion, it passes no poll
     * URL and replaces current even when one is already set; the callback receives the file after
     * finishConversion runs with success.
     */
    public static CloudConverter startConversionWithCallback(Context context, ConvertCallback callback)
    {
        if (ao.e(AppPrefs.getCloudConversionCheckSession(context))) {
            return null;
        }
        CloudConverter converter = new CloudConverter(context, null, AppPrefs.getCloudConversionOrigFilePath(context),
                null, AppPrefs.getCloudConversionCheckSession(context));
        converter.setCallback(callback);
        converter.startDownload(context);
        current = converter;
        return converter;
    }

    /**
     * Cancels every task the current converter owns and forgets the converter. With cancel(true)
     * AsyncTask calls onCancelled instead of onPostExecute. AppPrefs are left unchanged, so saved
     * state can still be picked up later.
     */
    public static void cancelAll()
    {
        if (current == null) {
            return;
        }
        if (current.downloadTask != null) {
            current.downloadTask.cancel(true);
        }
        if (current.uploadTask != null) {
            current.uploadTask.cancel(true);
        }
        if (current.statusTask != null) {
            current.statusTask.cancel(true);
        }
        current = null;
    }


    /**
     * Creates and installs a File-based converter unless a poll is running. In that case
     * checkNotBusy has already shown a dialog, and null is returned. The upload itself starts only
     * when beginUpload is called.
     */
    public static CloudConverter openFile(Context context, LayoutInflater inflater, ConvertListener listener, File file)
    {
        boolean ret = CloudConverter.checkNotBusy(context, listener);
        if (ret == false) {
            return null;
        }
        current = new CloudConverter(context, inflater, listener, file);
        return current;
    }

    /**
     * Uri counterpart of openFile, with the same busy rule.
     */
    public static CloudConverter openUri(Context context, LayoutInflater inflater, ConvertListener listener, Uri uri)
    {
        boolean ret = CloudConverter.checkNotBusy(context, listener);
        if (ret == false) {
            return null;
        }
        current = new CloudConverter(context, inflater, listener, uri);
        return current;
    }

    /**
     * The converter counts as busy when the current one has a status task. Then an error dialog is
     * shown whose cancel and back both report onCancelled2, and false is returned. With no
     * converter, or one that is not polling, it returns true and shows nothing.
     */
    private static boolean checkNotBusy(Context context, final ConvertListener listener)
    {
        final CloudConverter ref = current;
        if ((ref != null) && (ref.isStatusPolling())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.error);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (listener != null) {
                        listener.onCancelled2();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (listener != null) {
                        listener.onCancelled2();
                    }
                }
            });
            builder.setMessage(R.string.open_universal_cloud_convert_already_converting);
            builder.create().show();
            return false;
        }
        return true;
    }

    /**
     * Starts polling rather than uploading. It saves statusUrl, pwsSession and documentName to
     * AppPrefs so that startConversion can restart after this instance is gone. It then runs
     * StatusPollTask on the thread pool executor, so the task does not wait behind serially queued
     * AsyncTasks.
     */
    protected void startUpload(Context context)
    {
        AppPrefs.setCloudConversionCheckPollUrl(context, statusUrl);
        AppPrefs.setCloudConversionCheckSession(context, pwsSession);
        AppPrefs.setCloudConversionOrigFilePath(context, documentName);
        this.statusTask = new StatusPollTask(context);
        this.statusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Runs DownloadTask on the thread pool; pwsSession must be set first, because the download URL
     * is built from it.
     */
    protected void startDownload(Context context)
    {
        this.downloadTask = new DownloadTask(context);
        this.downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    protected void setCallback(ConvertCallback callback)
    {
        this.callback = callback;
    }

    /**
     * After this call, beginUpload returns at once without doing anything.
     */
    public void detachContext()
    {
        this.context = null;
    }

    public static CloudConverter getInstance()
    {
        return current;
    }

    /**
     * True from startUpload until showNotification runs, even if the task has been cancelled in
     * between.
     */
    public boolean isStatusPolling()
    {
        return statusTask != null;
    }

    /**
     * Same offer as showCloudOffer but with an error title. The positive button reports onConfirm;
     * the cancel button and a back dismissal report onCancelled2.
     */
    public static void showFailedCloudOffer(Context context, final ConvertListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (listener != null) {
                    listener.onCancelled2();
                }
            }
        });
        builder.setMessage(R.string.open_universal_failed_cloud_offer);
        builder.setPositiveButton(R.string.open_universal_cloud_convert_action, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener != null) {
                    listener.onCancelled2();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Offers cloud conversion without a title. onConfirm follows the positive button, and
     * onCancelled2 follows both the cancel button and a dismissal by back or by a touch outside
     * the dialog.
     */
    public static void showCloudOffer(Context context, final ConvertListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (listener != null) {
                    listener.onCancelled2();
                }
            }
        });
        builder.setMessage(R.string.open_universal_cloud_offer);
        builder.setPositiveButton(R.string.open_universal_cloud_convert_action, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener != null) {
                    listener.onCancelled2();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Needs a Context and a network connection. Without a network it shows the shared error
     * builder, whose OK reports onCancelled2. Otherwise it prepares a cancelable progress dialog
     * that is not shown yet and starts UploadTask.
     */
    public void beginUpload()
    {
        if (context == null) {
            return;
        }
        if (!AppHelper.isNetworkConnected(context)) {
            builder.setMessage(R.string.open_universal_cloud_convert_internet_error);
            // Clears a negative button that the shared builder may still hold from earlier use.
            builder.setNegativeButton(null, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (listener != null) {
                        listener.onCancelled2();
                    }
                }
            });
            builder.create().show();
            return;
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Max 0 marks the dialog as not yet shown; updateProgress sets the real max and shows the
        // dialog on the first value.
        progressDialog.setMax(0);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(true);
        // Cancelling the dialog cancels UploadTask, whose copy loop then stops after the current
        // chunk.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (uploadTask != null) {
                    uploadTask.cancel(true);
                }
            }
        });
        progressDialog.setMessage(context.getResources().getString(R.string.open_universal_cloud_convert_upload));
        uploadTask = new UploadTask(context);
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void setPage(Page page)
    {
        this.page = page;
    }

    /**
     * Runs the whole upload in the background, drives the progress dialog and passes the result to
     * showResult.
     */
    private class UploadTask extends com.soldebex.pdf.utils.m<Void, Integer, Boolean>
    {
        /**
         * Random remote key name built in uploadFile and later passed to showResult.
         */
        private String remoteName = "";

        UploadTask(Context context)
        {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... at)
        {
            return uploadFile();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            onUploadFinished(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            updateProgress(values);
        }

        /**
         * Makes three HTTP requests in order. First a GET to s3_uploader.php returns key,
         * base64Policy and signature. Next a multipart POST sends those fields and the file bytes
         * to the upload URL. Last a multipart POST to pws_client.php returns JSON that sets
         * statusUrl and pwsSession. It returns true only after the third reply is 200 or 201.
         */
        protected Boolean uploadFile(Void... values)
        {
            // Size in bytes: the provider's SIZE column for a Uri, or File.length for a file; it
            // stays 0 when unknown.
            long totalSize = 0;
            if (CloudConverter.this.uri != null) {
                Cursor whole = null;
                try {
                    ContentResolver resolver = ao.p(d());
                    if (resolver == null) {
                        return null;
                    }
                    whole = resolver.query(CloudConverter.this.uri, null, null, null, null);

                    // A null, column-less or row-less cursor means the Uri cannot be read, so the
                    // upload stops before any network use.
                    if (whole == null || whole.getColumnCount() <= 0 || whole.getCount() <= 0) {
                        return false;
                    }

                    // the size stays 0 when the provider does not report it
                    int sizeIndex = whole.getColumnIndex(OpenableColumns.SIZE);
                    if (sizeIndex != -1) {
                        whole.moveToFirst();
                        totalSize = whole.getLong(sizeIndex);
                    }
                } finally {
                    if (whole != null) {
                        whole.close();
                    }
                }
            } else {
                totalSize = file.length();
            }
            String origName;
            if (CloudConverter.this.uri != null) {
                origName = CloudConverter.this.uri.getPath();
            } else {
                origName = file.getAbsolutePath();
            }
            // rand lies between 0 and 99998 and only names the file part; the UUID makes
            // remoteName unique for each upload.
            int rand = (int) (new Random().nextDouble() * 99999);
            UUID idOne = UUID.randomUUID();
            // remoteName is the key sent to the signing GET; in both names the ao.m result of the
            // source path follows the dot.
            remoteName = "wordconvert" + idOne.toString() + "." + ao.m(origName);
            // Used later for the saved state and the output file name; getName keeps only the part
            // after the last separator, so /a/b/report.docx becomes report.docx.
            CloudConverter.this.documentName = org.apache.commons.io.FilenameUtils.getName(origName);
            String fileName = "DocsyFileUpload" + rand + "." + ao.m(origName);
            boolean ret = false;
            HttpURLConnection conn = null;
            DataOutputStream dos = null;
            BufferedInputStream globalFileInputStream = null;
            InputStream fs = null;
            String url = null;
            String key = null;
            try {
                // getResponseCode sends the GET; a reply of 400 or above makes getInputStream
                // throw, which leads to the IOException branch and false.
                url = AppPrefs.getCloudConversionUrl(d()) + "/app/utils/s3_uploader.php?key=" + remoteName;
                URL urlObj = new URL(url);
                conn = (HttpURLConnection) urlObj.openConnection();
                CloudConverter.this.responseCode = conn.getResponseCode();
                BufferedInputStream globalFileInputStream2 = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(globalFileInputStream2));
                com.google.gson.JsonObject jo = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                key = jo.get("key").getAsString();
                String policy = jo.get("base64Policy").getAsString();
                String signature = jo.get("signature").getAsString();
                reader.close();
                conn.disconnect();
                // Builds the form parts in this order: key, policy, signature, acl, access key id,
                // success status, and last the file part header. The file part is left open by
                // passing null content, so the raw bytes follow it directly.
                String keyName = "\"key\"";
                String contentDisposition = "Content-Disposition: form-data; name=" + keyName;
                String boundary = "-------------------8266061237814612734178238";
                String strBody = "";
                strBody = CloudConverter.this.appendFormPart(strBody, contentDisposition, key, boundary);
                String policyName = "\"policy\"";
                String policyHead = "Content-Disposition: form-data; name=" + policyName;
                strBody = CloudConverter.this.appendFormPart(strBody, policyHead, policy, boundary);
                String signatureName = "\"signature\"";
                String signatureHead = "Content-Disposition: form-data; name=" + signatureName;
                strBody = CloudConverter.this.appendFormPart(strBody, signatureHead, signature, boundary);
                String aclName = "\"acl\"";
                String aclHead = "Content-Disposition: form-data; name=" + aclName;
                String aclVal = "private";
                strBody = CloudConverter.this.appendFormPart(strBody, aclHead, aclVal, boundary);
                String keyIdName = "\"AWSAccessKeyId\"";
                String keyIdHead = "Content-Disposition: form-data; name=" + keyIdName;
                String keyIdVal = "YOUR_AWS_ACCESS_KEY_ID";
                strBody = CloudConverter.this.appendFormPart(strBody, keyIdHead, keyIdVal, boundary);
                String successName = "\"success_action_status\"";
                String successHead = "Content-Disposition: form-data; name=" + successName;
                // The success status field is sent as 201, and the response checks below accept
                // 201 as well as 200.
                String successVal = "201";
                strBody = CloudConverter.this.appendFormPart(strBody, successHead, successVal, boundary);
                String fileParam = "\"file\"";
                String fileHead = "Content-Disposition: form-data; name=" + fileParam + "; filename=\"" + fileName + "\"";
                strBody = CloudConverter.this.appendFormPart(strBody, fileHead, null, boundary);
                String endBoundary = "---------------------8266061237814612734178238";
                String endBody = "\r\n" + endBoundary + "--" + "\r\n";
                // Counting reads the whole stream, so the data is read again from a newly opened
                // stream further down instead of reusing this one.
                if (CloudConverter.this.uri != null && totalSize <= 0) {
                    ContentResolver sizeResolver = ao.p(d());
                    if (sizeResolver == null) {
                        return false;
                    }
                    InputStream sizeStream = sizeResolver.openInputStream(CloudConverter.this.uri);
                    try {
                        totalSize = org.apache.commons.io.IOUtils.consume(sizeStream);
                    } finally {
                        sizeStream.close();
                    }
                }
                // the request length covers the form parts, the file data and the closing boundary
                long contentLength = (strBody + endBody).getBytes().length + totalSize;

                url = AppPrefs.getCloudConversionUploadUrl(d());
                urlObj = new URL(url);

                // The int cast is exact only up to Integer.MAX_VALUE bytes. For example, 900 bytes
                // of form text and end text plus a 50000-byte file give 50900.
                int totalLength = (int) contentLength;
                conn = (HttpURLConnection) urlObj.openConnection();
                // Fixed-length streaming makes the connection throw an IOException when the bytes
                // written differ from totalLength. totalSize must therefore equal the bytes read
                // from the file. When the provider reported no size it is counted from the
                // stream first.
                conn.setFixedLengthStreamingMode(totalLength);
                CloudConverter.this.setupConnection(conn, boundary, "POST", true);
                // The form text goes out first; the file bytes must follow it directly, after the
                // open file part header.
                dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes(strBody);

                // This first value is the total size; updateProgress uses it as the max and shows
                // the dialog.
                if (!this.isCancelled()) {
                    publishProgress((int) totalSize);
                }
                // A new stream is opened here for either source, so the data read while counting
                // is not reused.
                if (CloudConverter.this.uri != null) {
                    ContentResolver resolver = ao.p(d());
                    if (resolver == null) {
                        return false;
                    }
                    fs = resolver.openInputStream(CloudConverter.this.uri);
                } else {
                    fs = new FileInputStream(file);
                }
                globalFileInputStream = new BufferedInputStream(fs);
                byte[] buffer = new byte[4096];

                int bytesRead = -1;
                int total = 0;
                // Reads in 4096-byte chunks. Cancellation is checked after each write; on cancel
                // every stream is closed and false is returned, otherwise the running total is
                // published. A 10000-byte file publishes 4096, 8192 and then 10000.
                while ((bytesRead = globalFileInputStream.read(buffer, 0, buffer.length)) != -1) {
                    dos.write(buffer, 0, bytesRead);
                    total += bytesRead;
                    if (this.isCancelled()) {
                        Log.d(this.getClass().getName(), "pws upload cancelled!");
                        dos.close();
                        dos = null;
                        conn.disconnect();
                        globalFileInputStream.close();
                        globalFileInputStream = null;
                        fs.close();
                        return false;
                    } else {
                        publishProgress(total);
                    }
                }

                globalFileInputStream.close();
                globalFileInputStream = null;
                fs.close();
                fs = null;

                // Ends the file part and closes the form with the final boundary.
                dos.writeBytes("\r\n");
                dos.writeBytes("--" + boundary + "--" + "\r\n");
                dos.flush();
                dos.close();

                // Waits for the upload reply; anything other than 200 or 201 stops before the
                // conversion request is sent.
                CloudConverter.this.responseCode = conn.getResponseCode();
                if (CloudConverter.this.responseCode != 200 && CloudConverter.this.responseCode != 201) {
                    return false;
                }

                // The third request names the uploaded file and its key and asks for operation
                // pdf.
                urlObj = new URL(AppPrefs.getCloudConversionUrl(d()) + "/app/utils/pws_client.php");
                String reqBody = "";

                String fnPropName = "\"file_name\"";
                String fnHeader = "Content-Disposition: form-data; name=" + fnPropName;
                reqBody = CloudConverter.this.appendFormPart(reqBody, fnHeader, fileName, boundary);

                String s3KeyName = "\"s3Key\"";
                String s3KeyHeader = "Content-Disposition: form-data; name=" + s3KeyName;
                reqBody = CloudConverter.this.appendFormPart(reqBody, s3KeyHeader, key, boundary);

                String opName = "\"operation\"";
                String opHeader = "Content-Disposition: form-data; name=" + opName;
                String opVal = "pdf";
                reqBody = CloudConverter.this.appendFormPart(reqBody, opHeader, opVal, boundary);
                String finish = "---------------------8266061237814612734178238" + "--" + "\r\n";

                // setup the connection
                totalLength = (reqBody + finish).length();
                conn = (HttpURLConnection) urlObj.openConnection();
                conn.setFixedLengthStreamingMode(totalLength);
                CloudConverter.this.setupConnection(conn, boundary, "POST", true);
                dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes(reqBody);
                dos.writeBytes("--" + boundary + "--" + "\r\n");
                dos.flush();
                dos.close();

                CloudConverter.this.responseCode = conn.getResponseCode();
                // On success the reply gives the status URL and the session, which startUpload
                // saves and StatusPollTask polls.
                if (CloudConverter.this.responseCode == 200 || CloudConverter.this.responseCode == 201) {
                    globalFileInputStream2 = new BufferedInputStream(conn.getInputStream());
                    reader = new BufferedReader(new InputStreamReader(globalFileInputStream2));
                    jo = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                    statusUrl = jo.get("status_url").getAsString();
                    pwsSession = jo.get("pws_session").getAsString();
                    reader.close();
                    return true;
                }
                // The error body is read line by line and discarded before false is returned.
                InputStream es = conn.getErrorStream();
                globalFileInputStream2 = new BufferedInputStream(es);
                reader = new BufferedReader(new InputStreamReader(globalFileInputStream2));
                do {
                    reader.readLine();
                } while (reader.ready());
                reader.close();
                return false;
            } catch (MalformedURLException ex) {
                ret = false;
            } catch (IOException ex) {
                if (conn != null) {
                    conn.disconnect();
                }
                try {
                    if (globalFileInputStream != null) {
                        globalFileInputStream.close();
                    }
                    if (fs != null) {
                        fs.close();
                    }
                } catch (IOException closeEx) {
                    // the upload has already failed
                }
                ret = false;
            } finally {
                // Runs on every exit from the try, including the early returns, so the request
                // stream is closed quietly.
                org.apache.commons.io.IOUtils.closeQuietly(dos);
            }
            return ret;
        }

        /**
         * While the max is 0, the value becomes the max and the dialog is shown; after that,
         * values set the progress. If the total is 0, the max stays 0 and the next value takes its
         * place.
         */
        protected void updateProgress(Integer... values)
        {
            super.onProgressUpdate(values);
            if (progressDialog != null) {
                if (progressDialog.getMax() == 0) {
                    progressDialog.setMax(values[0]);
                    progressDialog.show();
                } else {
                    progressDialog.setProgress(values[0]);
                }
            }
        }

        /**
         * Stops if d() gives null; otherwise it closes the progress dialog and lets showResult
         * choose between the error dialog and the waiting dialog.
         */
        protected void onUploadFinished(Boolean result)
        {

            Context cxt = this.d();
            if (cxt == null) {
                return;
            }
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showResult(cxt, result, remoteName);
        }

        /**
         * A cancelled upload skips onPostExecute and reports onCancelled2 here instead.
         */
        @Override
        protected void onCancelled()
        {
            if (CloudConverter.this.listener != null) {
                CloudConverter.this.listener.onCancelled2();
            }
        }

    }

    ;

    /**
     * Polls statusUrl in the background until the job ends and then posts a notification.
     */
    private class StatusPollTask extends com.soldebex.pdf.utils.m<Void, Integer, Boolean>
    {

        StatusPollTask(Context context)
        {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... at)
        {
            return pollStatus();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            onPollFinished(result);
        }

        /**
         * Cancelling ends the poll silently, with no notification posted.
         */
        @Override
        protected void onCancelled()
        {
        }


        /**
         * Each round sleeps, checks for cancellation, sends a GET to statusUrl and reads field p
         * from the JSON reply. A value of 4 ends with false, 1 ends with true, and any other value
         * starts another round. Any IO or URL error ends the loop with false.
         */
        protected Boolean pollStatus(Void... values)
        {
            boolean ret = false;
            HttpURLConnection conn = null;
            boolean first = true;
            while (true) {
                // The first wait is 1000 ms; later waits are (1000 * 15) / 2 = 7500 ms.
                long sleepDuration = first ? 1000 : (1000 * 15) / 2;
                first = false;
                try {
                    SystemClock.sleep(sleepDuration);
                    if (this.isCancelled()) {
                        // This value is not used, because AsyncTask calls onCancelled rather than
                        // onPostExecute once the task is cancelled.
                        return true;
                    }

                    URL urlObj = new URL(statusUrl);
                    // setup the connection
                    conn = (HttpURLConnection) urlObj.openConnection();
                    CloudConverter.this.setupConnection(conn, null, "GET", false);
                    // The code is only stored; a reply of 400 or above makes getInputStream throw
                    // and ends polling as a failure.
                    CloudConverter.this.responseCode = conn.getResponseCode(); // ignore
                    BufferedInputStream globalFileInputStream = new BufferedInputStream(conn.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(globalFileInputStream));
                    com.google.gson.JsonObject jo = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                    reader.close();
                    String code = jo.get("p").getAsString();
                    if (code.equalsIgnoreCase("4")) { // failed
                        break;
                    } else {
                        if (code.equalsIgnoreCase("1")) { // success
                            ret = true;
                            break;
                        }
                        // otherwise success still pending, continue.
                    }

                } catch (MalformedURLException ex) {
                    break;
                } catch (IOException ex) {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    break;
                }
            }

            return ret;
        }

        /**
         * Stops on a null from d(); otherwise the notification reports the result.
         */
        protected void onPollFinished(final Boolean result)
        {

            Context cxt = this.d();
            if (cxt == null) {
                return;
            }
            showNotification(cxt, result);
        }

    }


    /**
     * Fetches the finished file named by pwsSession, with progress and cancel support, and passes
     * the outcome to finishConversion.
     */
    private class DownloadTask extends com.soldebex.pdf.utils.m<Void, Integer, Boolean>
    {

        DownloadTask(Context context)
        {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... at)
        {
            return downloadFile();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            onDownloadFinished(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            updateDownloadProgress(values);
        }


        /**
         * Sends a GET to the download URL with redirects turned off. Only a 307 reply goes on, and
         * its Location is fetched by hand into a PDF under the public Downloads folder. Any other
         * status, a URL error or an IO error gives false.
         */
        protected Boolean downloadFile(Void... values)
        {
            String url;
            URL urlObj = null;

            HttpURLConnection conn = null;

            OutputStream os = null;
            BufferedInputStream globalFileInputStream = null;
            String pfn = "";
            try {

                boolean ret = true;

                String downloadId = pwsSession;
                url = AppPrefs.getCloudConversionDownloadUrl(d()) + "/v2/download/" + downloadId;
                urlObj = new URL(url);

                conn = (HttpURLConnection) urlObj.openConnection();
                // Redirects are off so that the 307 can be detected and its target opened by hand.
                conn.setInstanceFollowRedirects(false);
                CloudConverter.this.setupConnection(conn, null, "GET", false);
                CloudConverter.this.responseCode = conn.getResponseCode(); // ignore

                if (CloudConverter.this.responseCode == 307) {
                    String redirectUrl = conn.getHeaderField("Location");
                    urlObj = new URL(redirectUrl);

                    conn = (HttpURLConnection) urlObj.openConnection();
                    conn.setInstanceFollowRedirects(false);
                    CloudConverter.this.responseCode = conn.getResponseCode(); // ignore
                    globalFileInputStream = new BufferedInputStream(conn.getInputStream());
                    // getContentLength returns -1 when the length is unknown, and that value then
                    // becomes the dialog max.
                    int totalSize = conn.getContentLength();

                    // Creates the output folder when it is missing, before the file is created.
                    File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Docsy/Converted Documents");
                    if (!out.isDirectory()) {
                        out.mkdirs();
                    }
                    // The output name is the base name of documentName plus .pdf, so report.docx
                    // gives report.pdf; the full path then passes through ao.j before use.
                    out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Docsy/Converted Documents" + "/" + org.apache.commons.io.FilenameUtils.getBaseName(documentName) + ".pdf");
                    pfn = out.getAbsolutePath();
                    pfn = ao.j(pfn);
                    convertedFile = new File(pfn);
                    convertedFile.createNewFile();
                    os = new BufferedOutputStream(new FileOutputStream(convertedFile));

                    if (!this.isCancelled()) {
                        // Two values mark the first update, carrying the total and 0; this tells
                        // updateDownloadProgress to build the download dialog.
                        publishProgress(totalSize, 0);
                    }

                    byte[] buffer = new byte[4096];

                    int bytesRead = -1;
                    int total = 0;
                    // Copies in 4096-byte chunks; on cancel it closes both streams and deletes the
                    // partial file before returning false.
                    while ((bytesRead = globalFileInputStream.read(buffer, 0, buffer.length)) != -1) {
                        os.write(buffer, 0, bytesRead);
                        total += bytesRead;
                        if (this.isCancelled()) {
                            Log.d(this.getClass().getName(), "pws download cancelled!");
                            conn.disconnect();
                            os.close();
                            globalFileInputStream.close();
                            if (convertedFile.exists()) {
                                convertedFile.delete();
                            }
                            return false;
                        } else {
                            publishProgress(total);
                        }
                    }

                    os.close();
                    globalFileInputStream.close();

                } else {
                    ret = false;
                    return ret;
                }
            } catch (MalformedURLException ex) {
                return false;
            } catch (IOException ex) {
                if (conn != null) {
                    conn.disconnect();
                }
                org.apache.commons.io.IOUtils.closeQuietly(os);
                org.apache.commons.io.IOUtils.closeQuietly(globalFileInputStream);
                // The partial file is removed only if the output stream was opened, because
                // convertedFile may not be set before that point.
                if (os != null && convertedFile.exists()) {
                    convertedFile.delete();
                }
                return false;
            }

            return true;
        }

        /**
         * Acts only when a progressDialog already exists. An update with two values replaces it
         * with a new, shown download dialog whose max is the total; single values set the
         * progress.
         */
        protected void updateDownloadProgress(Integer... values)
        {
            super.onProgressUpdate(values);
            Context cxt = this.d();
            if (cxt == null) {
                return;
            }

            if (progressDialog != null) {
                // the first update carries the total size and opens the download dialog
                if (values.length > 1) {
                    progressDialog = new ProgressDialog(cxt);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(values[0]);
                    progressDialog.setProgress(0);
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {

                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the dialog cancels the download, which then deletes the
                            // partial file.
                            if (downloadTask != null) {
                                downloadTask.cancel(true);
                            }
                        }
                    });
                    progressDialog.setMessage(cxt.getResources().getString(R.string.open_universal_cloud_convert_downloading));
                    progressDialog.show();
                } else {
                    progressDialog.setProgress(values[0]);
                }
            }
        }

        /**
         * Stops on a null from d(); otherwise it closes the dialog and lets finishConversion
         * report the result.
         */
        protected void onDownloadFinished(Boolean result)
        {
            Context cxt = this.d();
            if (cxt == null) {
                return;
            }
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            finishConversion(cxt, result);

        }

    }

    ;


    /**
     * Configures only output requests: no caching, output enabled, the given method, keep-alive
     * and no-cache headers, plus a multipart Content-Type when a boundary is given. With isOutput
     * false nothing is set, so the connection keeps its default GET.
     */
    private void setupConnection(HttpURLConnection conn, String boundary, String method, boolean isOutput) throws ProtocolException
    {
        if (isOutput) {
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cache-Control", "no-cache");
            if (boundary != null) {
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            }
        }
    }

    /**
     * Appends one multipart part: two hyphens and the boundary with CRLF, the header, a blank
     * line, then the content and CRLF when content is not null. With boundary B, header H and
     * content x it adds --B, H, a blank line and x, each ending in CRLF. Null content leaves the
     * part open for raw file data.
     */
    private String appendFormPart(String strBody, String contentDisposition, String content, String boundary) throws IOException
    {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        strBody += twoHyphens + boundary + lineEnd;
        strBody += contentDisposition + lineEnd + lineEnd;
        if (content != null) {
            strBody += content + lineEnd;
        }
        return strBody;
    }


    /**
     * Dialog outcomes: onConfirm comes from an offer's positive button, onCancelled2 from cancels
     * and error dialogs, and onDismissed from the waiting dialog's buttons or its cancel.
     */
    public static interface ConvertListener
    {
        public void onConfirm();

        public void onCancelled2();

        public void onDismissed();
    }


    /**
     * Receives the downloaded file after finishConversion sees success.
     */
    public interface ConvertCallback
    {
        public void onConverted(File file);
    }

    /**
     * On failure, the shared builder shows an error whose OK reports onCancelled2. On success, a
     * new local builder shows the waiting dialog from the inflated layout, and then startUpload
     * saves state and starts polling.
     */
    private void showResult(final Context context, final boolean wasSuccessful, final String name)
    {

        if (wasSuccessful != true) {
            builder.setMessage(R.string.open_universal_cloud_convert_unknown_error);
            // Clears any negative button left on the shared builder.
            builder.setNegativeButton(null, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (listener != null) {
                        listener.onCancelled2();
                    }
                }
            });
            builder.create().show();
            return;
        }
        // This local builder shadows the field, so the error dialog's title and handlers do not
        // carry over.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View layout = inflater.inflate(R.layout.dialog_cloud_conversion, null);
        TextView msgTxt = (TextView) layout.findViewById(R.id.dialog_cloud_conversion_msg);

        msgTxt.setText(R.string.open_universal_cloud_convert_converting);

        builder.setView(layout);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (listener != null) {
                    listener.onDismissed();
                }
            }
        });
        Button feedbackButton = (Button) layout.findViewById(R.id.dialog_cloud_conversion_feedback_btn);
        Button noFeedbackButton = (Button) layout.findViewById(R.id.dialog_cloud_conversion_nofeedback_btn);
        // Without a page, the feedback button and message are hidden and the other button reads
        // OK; with a page, the message asks for feedback.
        if (page == null) {
            if (noFeedbackButton != null) {
                noFeedbackButton.setText(R.string.ok);
                feedbackButton.setVisibility(View.GONE);
            }
            View feedbackMsg = layout.findViewById(R.id.dialog_cloud_conversion_feedbackmsg);
            feedbackMsg.setVisibility(View.GONE);
        } else {
            TextView feedbackMsg = (TextView) layout.findViewById(R.id.dialog_cloud_conversion_feedbackmsg);
            feedbackMsg.setText(R.string.open_universal_cloud_convert_converting_feedbackrequest);
        }

        // Both buttons report onDismissed and close the stored dialog; the feedback button then
        // also calls setupFeedback with the remote name.
        if (noFeedbackButton != null) {
            noFeedbackButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if (listener != null) {
                        listener.onDismissed();
                    }
                    if (CloudConverter.this.dialog != null) {
                        if (CloudConverter.this.dialog.isShowing()) {
                            CloudConverter.this.dialog.dismiss();
                        }
                        CloudConverter.this.dialog = null;
                    }
                }
            });
        }
        if (feedbackButton != null) {
            feedbackButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if (listener != null) {
                        listener.onDismissed();
                    }
                    if (CloudConverter.this.dialog != null) {
                        if (CloudConverter.this.dialog.isShowing()) {
                            CloudConverter.this.dialog.dismiss();
                        }
                        CloudConverter.this.dialog = null;
                    }
                    setupFeedback(name);
                }
            });
        }
        // Stored so that the button handlers can dismiss it.
        dialog = builder.create();
        dialog.show();

        // Order matters here: uploadFile set statusUrl and pwsSession before this runs, and
        // startUpload saves them before polling begins.
        this.startUpload(context);
    }

    private void setupFeedback(String name)
    {
    }

    /**
     * Ends a poll. It clears the saved poll URL so startConversion will not restart it, and drops
     * statusTask so checkNotBusy no longer refuses. It then posts a success or failure
     * notification and clears current. The saved session is kept for startConversionWithCallback.
     */
    private void showNotification(final Context context, final boolean converted)
    {
        AppPrefs.setCloudConversionCheckPollUrl(context, "");
        this.statusTask = null;
        // From Android 8 a notification shows only on a channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new android.app.NotificationChannel("cloud_conversion", context.getString(R.string.open_universal_cloud_convert_action), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The channel id matches the one created just above.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "cloud_conversion");
        int textId = converted ? R.string.open_universal_cloud_convert_converted_title : R.string.open_universal_cloud_convert_converted_fail_title;
        String title = context.getResources().getString(textId);
        mBuilder.setContentTitle(title);
        textId = converted ? R.string.open_universal_cloud_convert_converted_content : R.string.open_universal_cloud_convert_converted_fail_content;
        String content = context.getResources().getString(textId);
        mBuilder.setContentText(content);
        mBuilder.setSmallIcon(R.drawable.xodo_logo2);

        Intent intent = new Intent(context, CompleteReaderMainActivity.class);
        // A random id between 0 and 1999999998 serves as both the notification id and an extra;
        // the pass flag tells the activity whether the job succeeded.
        int id = (int) (new Random().nextDouble() * 1999999999);
        intent.putExtra("CLOUD_CONVERT_DOWNLOAD", id);
        intent.putExtra("CLOUD_CONVERT_DOWNLOAD_PASS", converted);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // setFlags replaces all flags with FLAG_ACTIVITY_CLEAR_TASK alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching pending intent;
        // extras play no part in that matching.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // Builds the notification and issues it.
        Notification notification = mBuilder.build();
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Will display the notification in the notification bar
        mNotifyMgr.notify(id, notification);
        // Clearing current lets a new converter be started.
        current = null;
    }

    /**
     * Clears the saved path, the saved session and current first, so nothing remains to restart.
     * Failure shows the shared error builder; success hands convertedFile to the callback when one
     * is set.
     */
    private void finishConversion(Context context, boolean result)
    {
        AppPrefs.setCloudConversionOrigFilePath(context, "");
        AppPrefs.setCloudConversionCheckSession(context, "");
        current = null;

        if (result != true) {

            builder.setMessage(R.string.open_universal_cloud_convert_unknown_error);
            builder.setNegativeButton(null, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            builder.setNegativeButton(null, null);
            builder.create().show();
        } else {
            if (callback != null) {
                callback.onConverted(convertedFile);
            }
        }

    }
}
