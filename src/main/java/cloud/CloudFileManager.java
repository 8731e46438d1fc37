package cloud;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.soldebex.demo.utils.i_2;
import com.soldebex.pdf.PDFDoc;

import onedrive.OneDriveManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cloud (OneDrive) files that the viewer opens in tabs: each is downloaded into the app's cache under
 * its cloud path, opened from there, and put back on the server when its tab saves it on close. A
 * download or an upload asked for while signed out waits until authenticate() has signed in.
 */
public class CloudFileManager {

    private static final String TAG = "cloud.CloudFileManager";

    private static CloudFileManager instance;

    private final Context context;
    private final CloudFileListenerHolder listenerHolder = new CloudFileListenerHolder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private WeakReference<Activity> activityRef;
    private String pendingDownload;
    private String pendingUploadPath;
    private File pendingUploadFile;
    private long pendingUploadSize;

    private CloudFileManager(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        OneDriveManager.init(context);
        // one per application (a test's new application gets a new one)
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new CloudFileManager(context.getApplicationContext());
        }
    }

    /**
     * Null until init has run.
     */
    public static CloudFileManager getInstance() {
        return instance;
    }

    /**
     * The activity that signs in; null when none is waiting.
     */
    public void setActivity(Activity activity) {
        activityRef = activity != null ? new WeakReference<>(activity) : null;
    }

    public CloudFileListenerHolder getListenerHolder() {
        return listenerHolder;
    }

    /**
     * Where the file's local copy is kept.
     */
    public File getLocalFile(String cloudPath) {
        return new File(new File(context.getCacheDir(), "cloud"), cloudPath);
    }

    public boolean isAuthenticated() {
        return OneDriveManager.getInstance().isConnected();
    }

    /**
     * Signs in, then runs the download and the upload that were waiting for it.
     */
    public void authenticate() {
        Activity activity = activityRef != null ? activityRef.get() : null;
        i_2.INSTANCE.b(TAG, "sign in" + (activity != null ? " for " + activity.getLocalClassName() : ""));
        OneDriveManager.getInstance().connect();
        if (!isAuthenticated()) {
            return;
        }
        if (pendingDownload != null) {
            download(pendingDownload);
            pendingDownload = null;
        }
        if (pendingUploadPath != null) {
            upload(pendingUploadPath, pendingUploadFile, pendingUploadSize);
            pendingUploadPath = null;
            pendingUploadFile = null;
        }
    }

    public void setPendingDownload(String cloudPath) {
        pendingDownload = cloudPath;
    }

    public void setPendingUpload(String cloudPath, File file, long size) {
        pendingUploadPath = cloudPath;
        pendingUploadFile = file;
        pendingUploadSize = size;
    }

    /**
     * Downloads the file into its local copy; the listener then hears whether it is there.
     */
    public void download(final String cloudPath) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean downloaded;
                try {
                    OneDriveManager.getInstance().download(cloudPath, getLocalFile(cloudPath));
                    downloaded = true;
                } catch (IOException e) {
                    i_2.INSTANCE.b(TAG, "download failed: " + e);
                    getLocalFile(cloudPath).delete();
                    downloaded = false;
                }
                final boolean result = downloaded;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CloudFileListener listener = listenerHolder.getListener();
                        if (listener != null) {
                            listener.onCloudFileDownloaded(result, false, cloudPath);
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the local copy; null when it can't be opened.
     */
    public PDFDoc openDocument(String cloudPath) {
        try {
            return new PDFDoc(getLocalFile(cloudPath).getAbsolutePath());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Puts the local file back on the server as the file's new content.
     */
    public void upload(final String cloudPath, final File file, final long size) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OneDriveManager.getInstance().upload(cloudPath, file, size);
                } catch (IOException e) {
                    i_2.INSTANCE.b(TAG, "upload failed: " + e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, com.pelvivik.pdfconverter.pdf.editor.R.string.document_save_error_toast_message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }
}
