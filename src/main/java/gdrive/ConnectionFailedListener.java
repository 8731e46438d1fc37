/*
 * Keeps the task and latch it is given; it defines no callback, so it never counts the latch down.
 */
package gdrive;

import java.util.concurrent.CountDownLatch;

class ConnectionFailedListener {
        final BaseAsyncTask task;
        final CountDownLatch latch;

        ConnectionFailedListener(final BaseAsyncTask mAsyncTask, final CountDownLatch mCountDownLatch) {
            task = mAsyncTask;
            latch = mCountDownLatch;
        }
    }
