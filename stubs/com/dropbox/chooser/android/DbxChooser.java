// Plain stand-in for the Dropbox Chooser SDK (not rebuilt): the chooser is asked for, by an intent, to
// pick a file of the Dropbox app; the answer's data is the file's local uri. No app on the device
// answers it; the tests do.
package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class DbxChooser {

    public static final String ACTION_CHOOSE = "com.dropbox.chooser.android.action.CHOOSE";

    /**
     * Asks for a file to be chosen, for the activity's result under the request code; false when
     * nothing can choose one.
     */
    public boolean launch(Activity activity, int requestCode) {
        try {
            activity.startActivityForResult(new Intent(ACTION_CHOOSE), requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static class Result {
        private final Uri mLink;
        private final Uri mLocalUri;

        public Result(Uri link, Uri localUri) {
            mLink = link;
            mLocalUri = localUri;
        }

        /**
         * The chooser's answer.
         */
        public Result(Intent data) {
            this(null, data != null ? data.getData() : null);
        }

        public Uri getLink() {
            return mLink;
        }

        public Uri getLocalUri() {
            return mLocalUri;
        }
    }
}
