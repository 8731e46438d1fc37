/*
 * Builds a two-stage pipeline of request queues. A new document's task first goes to a queue run
 * by SignatureStampExporter; when that processor returns true, RequestQueue forwards the same
 * TaskState to the backup queue run by FileUploader. The manager is the listener for both
 * processors. It relays start, failure and finish to its own listener and deletes each task's
 * temporary files once the task fails, finishes or is canceled.
 */
package app.share;

import java.io.File;

/**
 * Manages the queues of requests for sharing documents
 */
public class ShareManager implements RequestQueue.QueueItemListener {
    /**
     * Listener interface for updates and outcome of document sharing process
     */
    public interface ShareManagerListener {
        void onShared(SharedDocument file);
        void onFailed(SharedDocument file);
        void onFinished(SharedDocument file);
    }

    private ShareManagerListener listener = null;

    private RequestQueue queue;
    private RequestQueue backupQueue;

    /**
     * The listener is set before the worker threads start so no callback sees it unset.
     */
    void start(ShareManagerListener listener) {
        this.listener = listener;

        backupQueue.start();
        queue.start();
    }

    synchronized void enqueue(SharedDocument share) {
        TaskState state = new TaskState(share);
        queue.enqueue(state);
    }

    /**
     * A task may sit in either queue depending on its stage, so both are asked to cancel it.
     */
    synchronized void cancelShare(SharedDocument share) {
        queue.cancelFor(share);
        backupQueue.cancelFor(share);
    }

    boolean isPending(SharedDocument share) {
        return SharedDocument.ShareState.PENDING == share.getState();
    }

    ShareManager() {
        RequestQueue.QueueProcessor exporter = new SignatureStampExporter();
        exporter.setListener(this);

        queue = new RequestQueue(exporter);
        RequestQueue.QueueProcessor uploader = new FileUploader();
        uploader.setListener(this);

        backupQueue = new RequestQueue(uploader);
        // While paused, each time the backup queue takes a task it marks any tasks still pending
        // as waiting.
        backupQueue.pause();

        queue.setNext(backupQueue);
    }

    // From QueueItemListener

    @Override
    public void onStarted(TaskState state) {
        // Read into a local so a concurrent start cannot swap it between the null check and the
        // call.
        ShareManagerListener l = listener;
        if (l != null) {
            l.onShared(state.document);
        }
    }

    @Override
    public void onFailed(TaskState state) {
        ShareManagerListener l = listener;
        if (l != null) {
            l.onFailed(state.document);
        }
        deleteFiles(state);
    }

    @Override
    public void onFinished(TaskState state) {
        ShareManagerListener l = listener;
        if (l != null) {
            l.onFinished(state.document);
        }
        deleteFiles(state);
    }

    @Override
    public void onCanceled(TaskState state) {
        deleteFiles(state);
    }

    // Static

    private static void deleteFiles(TaskState state) {
        if (null == state) {
            return;
        }
        // The share link, id and key fields are treated as local file paths; the cached copy keyed
        // by the source fingerprint is removed as well.
        deleteFile(state.shareLink);
        deleteFile(state.shareId);
        deleteFile(state.shareKey);
        XwsUtils.deleteCachedFile(state.document.getSourceFingerprint());
    }

    /**
     * Null or empty paths, missing files and any exception during deletion are all ignored.
     */
    private static void deleteFile(String path) {
        if ((null == path) || path.isEmpty()) {
            return;
        }

        try {
            File file = new File(path);

            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ignore) {
        }
    }
}
