/*
 * Keeps a task and a latch; onConnected counts the latch down once, releasing any thread waiting
 * on it, while onConnectionSuspended does nothing.
 */
package gdrive;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;

class ConnectionCallbacksListener {
        final BaseAsyncTask task;
        final CountDownLatch latch;

        ConnectionCallbacksListener(final BaseAsyncTask mAsyncTask, final CountDownLatch mCountDownLatch) {
            task = mAsyncTask;
            latch = mCountDownLatch;
        }

        public void onConnectionSuspended(final int cause) {
        }

        public void onConnected(final Bundle connectionHint) {
            latch.countDown();
        }
    }
