/*
 * A process-wide singleton that starts Drive uploads, keeps string extras and collects files to
 * delete. setActivity must be called before uploadFile, which otherwise returns without uploading.
 * cleanUp drops the activity, detaches the latest upload task and deletes the queued files.
 */
package gdrive;

import android.app.Activity;
import android.content.Context;

import com.soldebex.demo.utils.i_2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * a singleton that holds the upload task, extra values and the backup files to delete
 */
public class DriveManager {

    private static final String LOG_TAG = "gdrive.f";

    private ArrayList<File> filesToDelete = new ArrayList<>();
    /**
     * Held weakly so the manager doesn't keep a finished activity alive; cleanUp sets it to null.
     */
    private WeakReference<Activity> activityRef;
    private DriveUploadTask uploadTask;
    private HashMap<String, String> extras;

    private static class InstanceHolder {
        /**
         * Created when getInstance first loads the holder class.
         */
        private static final DriveManager INSTANCE = new DriveManager();
    }

    private DriveManager() {
    }

    public static DriveManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setActivity( Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void linkDocument( String key, String value) {

        // The map is made on the first put; removeExtra and getExtra treat a missing map as empty.
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, value);
    }

    public void removeExtra( String key) {

        if (extras == null) {
            return;
        }
        extras.remove(key);
    }

    public String getExtra( String key) {
        if (extras == null) {
            return null;
        }

        return extras.get(key);
    }

    public void addFileToDelete( File file) {
        filesToDelete.add(file);
    }

    public void uploadFile( final Context context, final boolean showProgress, final File file, boolean replace, String driveId, long fileSize) {

        WeakReference<Activity> activityWeakReference = activityRef;
        if (activityWeakReference == null) {
            return;
        }

        // The activity may already be gone; attach then builds no dialog.
        Activity activity = activityWeakReference.get();

        // start upload task
        uploadTask = new DriveUploadTask(context, showProgress, file, replace, driveId);
        // replace is passed on as the task's keepBackup flag. Each call replaces uploadTask, so
        // cleanUp detaches only the latest task.
        uploadTask.attach(activity);
        uploadTask.execute();
    }

    public void cleanUp() {

        activityRef = null;
        if (uploadTask != null) {
            uploadTask.detach();
        }

        i_2.INSTANCE.b(LOG_TAG, "Delete Drive backup files");
        for (File file : filesToDelete) {
            file.delete();
        }
    }

}
