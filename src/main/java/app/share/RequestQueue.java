package app.share;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Mechanism for processing upload and collaboration requests
 */
public class RequestQueue implements Runnable {
    /**
     * Interface for receiving updates on status of requests
     */
    public interface QueueItemListener {
        void onStarted(TaskState state);
        void onFailed(TaskState state);
        void onFinished(TaskState state);
        void onCanceled(TaskState state);
    }

    /**
     * Interface definition for processors used by queue
     */
    public interface QueueProcessor {
        /**
         * Register delegate to receive request updates
         * @param l listener for request updates
         */
        void setListener(QueueItemListener l);

        /**
         * Handle request for processing
         * @param req request state to process
         * @return result of processing request
         */
        boolean process(TaskState req) throws ApiException;
    }

    private QueueProcessor processor;

    /**
     * Concurrent queue, because the run loop polls and appends without holding the monitor.
     */
    private ConcurrentLinkedQueue<TaskState> pending = new ConcurrentLinkedQueue<>();

    private TaskState current = null;

    private RequestQueue next;

    private boolean paused;

    void start() {
        new Thread(this).start();
    }

    void pause() {
        paused = true;
    }

    /**
     * notify() must hold the monitor; it wakes the worker from either wait in run().
     */
    void enqueue(TaskState item) {
        synchronized (this) {
            pending.add(item);

            synchronized (this) {
                notify();
            }
        }
    }

    /**
     * Cancelling only flags requests. Flagged ones are skipped when polled.
     */
    void cancelFor(SharedDocument share) {
        synchronized (this) {
            for (TaskState state : pending) {
                if (share == state.document) {
                    state.cancel();
                }
            }

            if ((null != current) && (share == current.document)) {
                current.cancel();
            }
        }
    }

    void setNext(RequestQueue queue) {
        next = queue;
    }

    RequestQueue(QueueProcessor processor) {
        this.processor = processor;
        next = null;
        paused = false;
    }

    @Override
    public void run() {
        while(true) {
            try {
                //jump in and wait for items to appear in the queue
                synchronized (this) {
                    while (pending.isEmpty()) {
                        wait();
                    }

                    current = pending.poll();
                }

                // When paused, mark everything left in the queue as waiting
                if (paused && !pending.isEmpty()) {
                    for (TaskState queued : pending) {
                        queued.document.markWaiting();
                    }
                }

                if ((null != current) && !current.isCancelled()) {
                    current.retry = false;
                    // A true result hands the request on to the next queue
                    if (processor.process(current)) {
                        if (next != null) {
                            next.enqueue(current);
                        }
                    } else if (current.retry) {
                        // Put the request back at the queue tail to retry it later
                        pending.add(current);
                        current.document.markWaiting();
                        current = null;

                        // Wait before retrying; an enqueue wakes the queue earlier
                        synchronized (this) {
                            // 60000 ms is one minute. Any enqueue notifies and ends the wait
                            // early.
                            wait(60000);
                        }
                    }
                }
            } catch (Exception e) {
                XwsUtils.reportException(e, "Queue error");
                com.soldebex.demo.utils.i_2.INSTANCE.a("xws", "Queue error " + e.getMessage());
            } finally {
                // Cleared even after an exception. Errors are logged and the loop keeps running,
                // so one bad request does not stop the queue.
                current = null;
            }
        }
    }
}
