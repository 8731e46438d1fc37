// Plain stand-in for the Dropbox Chooser SDK (not rebuilt): the result of a pick.
package com.dropbox.chooser.android;

import android.net.Uri;

public class DbxChooser {

    public static class Result {
        private final Uri mLink;
        private final Uri mLocalUri;

        public Result(Uri link, Uri localUri) {
            mLink = link;
            mLocalUri = localUri;
        }

        public Uri getLink() {
            return mLink;
        }

        public Uri getLocalUri() {
            return mLocalUri;
        }
    }
}
