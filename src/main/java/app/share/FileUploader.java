/*
 * Uploads a task's document files over HTTP PUT as one queue step. process registers the document
 * with ServerClient, adds the local file sizes to the document's progress total, then sends up to
 * three local files, whose paths are held in shareLink, shareId and shareKey, to the XOD, XFDF and
 * thumbnail URLs the document supplies. Each upload streams in 50 KB chunks, adds each chunk to
 * the document's completed count and checks for cancellation between chunks. Outcomes reach the
 * caller through the return value, the task's retry flag and stored error, and the listener set by
 * setListener.
 */
package app.share;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.soldebex.demo.utils.i_2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;

import app.share.ShareError.ErrorType;

public class FileUploader implements RequestQueue.QueueProcessor {

    private RequestQueue.QueueItemListener listener;

    private enum FileType {
        XOD,
        PNG,
        XFDF
    }

    FileUploader() {
    }

    @Override
    public boolean process(TaskState task) throws ApiException {
        // Stays true only when every step below finishes without an exception.
        boolean retval = true;

        try {
            // Checking here means a task cancelled while queued never reaches the server call.
            task.throwIfCancelled();
            ServerClient.instance.uploadDocument(task.document);
            // Totals are added before any bytes are sent, so the addCompleted calls during uploads
            // count against a known total.
            reportSizes(task);

            // A null path or URL, or a missing local file, is skipped without error, so a document
            // can finish with fewer than three files sent.
            uploadFile(task.shareLink, task.document.getXodUrl(), task, FileType.XOD);
            uploadFile(task.shareId, task.document.getXfdfUrl(), task, FileType.XFDF);
            uploadFile(task.shareKey, task.document.getThumbUrl(), task, FileType.PNG);

            // Reached only when the registration and all three uploads returned without an
            // exception.
            task.document.markLoaded();

            task.throwIfCancelled();
            notifySuccess(task);

        } catch (CancellationException ce) {
            retval = false;
            notifyCancelled(task);
        } catch (ApiException ae) {
            retval = false;
            // Network errors mark the task for a retry without storing an error, so no failure
            // notification follows. Other API errors are stored on the task.
            if (ErrorType.Network == ae.error.type) {
                task.retry = true;
            } else {
                task.setError(ae.error);
            }
        } catch (Exception e) {
            // Unexpected exceptions set retry but store no error, so no failure notification
            // follows.
            retval = false;
            task.retry = true;
        }

        // A stored error is reported only for a task that was not cancelled; for example an HTTP
        // 500 stored as a Server error reaches the listener, while a network error only sets
        // retry.
        if (!task.isCancelled())
            if (task.getError() != null)
                notifyFailure(task);

        return retval;
    }

    private void uploadFile(String path, String urlString, TaskState task, FileType fileType) throws ApiException {
        if (null == path || null == urlString) return;

        FileInputStream fileStream = null;
        HttpURLConnection connection = null;
        OutputStream outStream = null;

        try {
            task.throwIfCancelled();

            File file = new File(path);
            if (!file.exists())
                return;

            URL url = new URL(urlString);
            fileStream = new FileInputStream(file);

            // Fixed-length streaming needs the exact byte count before any write, so the length is
            // taken once here and narrowed to int.
            int bytesTotal = (int) file.length();

            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // The body length is declared up front, so the bytes written below must add up to
            // bytesTotal.
            connection.setFixedLengthStreamingMode(bytesTotal);

            String contentType = "";
            switch (fileType) {
                case XOD:
                    contentType = "application/vnd.ms-xpsdocument";
                    break;
                case XFDF:
                    contentType = "application/xml";
                    break;
                case PNG:
                    contentType = "image/png";
                    break;
            }

            connection.setRequestProperty("Content-Type", contentType);

            outStream = new BufferedOutputStream(connection.getOutputStream());

            task.throwIfCancelled();

            // A 120 KB file is sent as chunks of 51200, 51200 and 20480 bytes, each added to the
            // document's completed count.
            byte[] buff = new byte[50 * 1024]; // 50KB
            int len = fileStream.read(buff);
            while (len > 0) {
                task.throwIfCancelled();
                outStream.write(buff, 0, len);
                task.document.addCompleted(len);
                len = fileStream.read(buff);
            }

            // The flush has to come before getResponseCode, because reading the response code
            // completes the request.
            outStream.flush();
            int response = connection.getResponseCode();
            // Any status outside 200 to 299 becomes a Server error, which process stores on the
            // task rather than retrying.
            if (response < 200 || response > 299) {
                String errorString = "Upload " + contentType + " HTTP Error code: " + Integer.toString(response);
                i_2.INSTANCE.e("xws", errorString);
                throw new ApiException(ErrorType.Server, new Exception(errorString));
            }

            task.throwIfCancelled();

        } catch (IOException e) {
            i_2.INSTANCE.e("xws", "uploadFile: " + e.getMessage());
            throw new ApiException(ErrorType.Network, e);

        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (Exception ignore) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception ignore) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void reportSizes(TaskState task) {
        int xodSize = fileSize(task.shareLink);
        int xfdfSize = fileSize(task.shareId);
        int pngSize = fileSize(task.shareKey);

        // For example, 2000 + 300 + 50 bytes adds 2350 to the document's total; a missing file
        // counts as 0.
        int total = 0 + xodSize + xfdfSize + pngSize;
        task.document.addTotal(total);
    }

    /**
     * Returns 0 for a null path, a missing file or any exception, so size reporting never stops
     * the upload.
     */
    private int fileSize(String path) {
        int retval = 0;

        if (null == path) return retval;

        try {
            File file = new File(path);
            if (file.exists()) {
                long len = file.length();
                i_2.INSTANCE.a("xws", file.getName() + " : " + Long.toString(len) + "b");
                retval = (int) len;
            }

        } catch (Exception ignore) {
        }

        return retval;
    }

    @Override
    public void setListener(RequestQueue.QueueItemListener listener) {
        this.listener = listener;
    }

    private void notifySuccess(TaskState state) {
        if (listener != null) listener.onFailed(state);
    }

    private void notifyFailure(TaskState state) {
        if (listener != null) listener.onFinished(state);
    }

    private void notifyCancelled(TaskState state) {
        if (listener != null) listener.onCanceled(state);
    }
}
