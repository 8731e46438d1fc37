package gdrive;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import util.AppPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Drive's download engine: reads a Drive file's metadata and downloads its content into a local file,
 * with progress and cancel, from the Google Drive file server whose base URL is the setting
 * AppPrefs.getGoogleDriveUrl; and puts a local file back as a Drive file's content. The work runs on a
 * thread of its own; the callback and the listener hear the result on the main thread.
 */
public class DriveSyncHelper {

    /**
     * The result of a download started by a screen.
     */
    public interface Callback {
        void onSuccess(String localPath);

        void onError(String message);
    }

    /**
     * The result of a download, for a tab.
     */
    public interface Listener {
        void onDownloaded(String path);

        void onFailed(String error);
    }

    /**
     * Hears the bytes downloaded so far and the size (0 or less when unknown), on the download's thread.
     */
    public interface ProgressListener {
        void onProgress(long downloaded, long size);
    }

    /**
     * Hears the file's metadata: id, title, mimeType, fileSize, link, account.
     */
    public interface MetadataCallback {
        void onMetadata(JsonObject metadata);
    }

    private final Context context;
    private final String driveId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;
    private Listener listener;
    private ProgressListener progressListener;
    private String targetPath;
    private volatile boolean cancelled;

    public DriveSyncHelper(Context context, String driveId) {
        this.context = context.getApplicationContext();
        this.driveId = driveId;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Where start() puts the content.
     */
    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    /**
     * Reads the file's metadata; a failure goes to the callback's onError and the listener's onFailed.
     */
    public void loadMetadata(final MetadataCallback metadataCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = open("GET", "");
                    final JsonObject metadata;
                    try (InputStream in = check(connection)) {
                        metadata = JsonParser.parseString(IOUtils.toString(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    } finally {
                        connection.disconnect();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!cancelled) {
                                metadataCallback.onMetadata(metadata);
                            }
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    fail(e.getMessage());
                }
            }
        }, "DriveSyncHelper").start();
    }

    /**
     * Downloads the content into the target path.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File target = new File(targetPath);
                try {
                    HttpURLConnection connection = open("GET", "?alt=media");
                    try (InputStream in = check(connection); OutputStream out = new FileOutputStream(target)) {
                        long size = connection.getContentLengthLong();
                        long downloaded = 0;
                        byte[] buffer = new byte[8192];
                        for (int read; !cancelled && (read = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, read);
                            downloaded += read;
                            if (progressListener != null) {
                                progressListener.onProgress(downloaded, size);
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                    if (cancelled) {
                        target.delete();
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onSuccess(targetPath);
                            }
                            if (listener != null) {
                                listener.onDownloaded(targetPath);
                            }
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    target.delete();
                    fail(e.getMessage());
                }
            }
        }, "DriveSyncHelper").start();
    }

    /**
     * Stops the download; its part file is deleted and no result is told.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Replaces the Drive file's content with the local file (on the caller's thread).
     */
    public static void upload(Context context, String driveId, File file) throws IOException {
        HttpURLConnection connection = new DriveSyncHelper(context, driveId).open("PUT", "");
        try {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());
            try (OutputStream out = connection.getOutputStream()) {
                FileUtils.copyFile(file, out);
            }
            check(connection).close();
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String method, String query) throws IOException {
        if (driveId == null || driveId.isEmpty()) {
            throw new IOException("No Drive file id");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(AppPrefs.getGoogleDriveUrl(context)
                + "/files/" + URLEncoder.encode(driveId, StandardCharsets.UTF_8).replace("+", "%20") + query).openConnection();
        connection.setRequestMethod(method);
        return connection;
    }

    /**
     * The answer's body; an error answer throws with the server's message.
     */
    private static InputStream check(HttpURLConnection connection) throws IOException {
        if (connection.getResponseCode() / 100 == 2) {
            return connection.getInputStream();
        }
        String message = "Google Drive answered " + connection.getResponseCode();
        try (InputStream error = connection.getErrorStream()) {
            message = JsonParser.parseString(IOUtils.toString(error, StandardCharsets.UTF_8)).getAsJsonObject().get("error").getAsString();
        } catch (RuntimeException ignored) {
        }
        throw new IOException(message);
    }

    private void fail(final String message) {
        if (cancelled) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(message);
                }
                if (listener != null) {
                    listener.onFailed(message);
                }
            }
        });
    }
}
