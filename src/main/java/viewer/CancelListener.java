/*
 * Clears the host fragment's authInProgress flag whenever a dialog using this listener is
 * cancelled.
 */
package viewer;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {

    final TabbedHostFragment host;

    CancelListener(TabbedHostFragment host) {
        this.host = host;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        host.authInProgress = false;
    }
}
