/*
 * Base activity that reports a Drive connection to subclasses. On its first resume it calls
 * onConnected(null) once; onConnected and onConnectionSuspended only write a log line, for
 * subclasses to extend.
 */
package gdrive;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.soldebex.demo.utils.i_2;

/**
 * An abstract Drive activity that logs the connection callbacks
 */
public abstract class DriveBaseActivity extends AppCompatActivity {

    private static final String LOG_TAG = "gdrive.d";

    private int pendingRequest = 0;
    private boolean connected;

    /**
     * The Drive client stand-in connects at once, on the first resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The flag keeps later resumes, such as the one after the picker returns, from calling
        // onConnected again.
        if (!connected) {
            connected = true;
            onConnected(null);
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        // Every request code falls through to the platform handling; subclasses handle their own
        // codes before calling this.
        switch (requestCode) {
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onConnected( Bundle bundle) {
        i_2.INSTANCE.c(LOG_TAG, "GoogleApiClient connected");
    }

    public void onConnectionSuspended( int i) {
        i_2.INSTANCE.c(LOG_TAG, "GoogleApiClient connection suspended");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
