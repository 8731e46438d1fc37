/*
 * Tracks one share task: a cancel flag guarded by the object's lock, a retry flag, share
 * identifiers, and the SharedDocument that error reads and writes delegate to.
 */
package app.share;

import java.util.concurrent.CancellationException;

class TaskState {
    boolean retry;
    private boolean cancelled;
    SharedDocument document;
    String shareId;
    String shareKey;
    String shareLink;

    TaskState(SharedDocument document) {
        this.document = document;
        this.cancelled = false;
        this.retry = false;
    }

    ShareError getError() {
        return this.document.getError();
    }

    void setError(ShareError error) {
        this.document.setError(error);
    }

    synchronized void cancel() {
        this.cancelled = true;
    }

    synchronized boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Reads the flag through the synchronized getter, so a cancel() made on another thread is seen
     * here and stops the caller with an unchecked exception.
     */
    void throwIfCancelled() throws CancellationException {
        if (isCancelled()) {
            throw new CancellationException();
        }
    }

}
