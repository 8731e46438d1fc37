// Plain stand-in for Google Drive's file picker (not rebuilt): it asks, by an intent, for a Drive file
// to be picked; the picker answers with the file's id. No app on the device answers it; the tests do.
package pickers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

public class DrivePicker {

    public static final String ACTION_PICK = "pickers.action.PICK_DRIVE_FILE";
    public static final String EXTRA_DRIVE_ID = "drive_id";

    /**
     * Asks for a file to be picked, for the activity's result under the request code; false when
     * nothing can pick one.
     */
    public static boolean launch(Activity activity, int requestCode) {
        try {
            activity.startActivityForResult(new Intent(ACTION_PICK), requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
