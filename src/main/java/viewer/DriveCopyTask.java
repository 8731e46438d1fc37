package viewer;

import android.os.ParcelFileDescriptor;

import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.m;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import util.AppAnalytics;

class DriveCopyTask extends m<Void, Void, Void> {

    DocumentTabFragment fragment;

    private boolean copySucceeded;

    protected DriveCopyTask() {
        super(null);
    }

    protected Void copyDriveFileInBackground(Void... voids) {
        Object source = "";
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            if (source == null) {
                return null;
            }
            fis = new FileInputStream(((ParcelFileDescriptor) source).getFileDescriptor());
            // A null backup path ends the copy before driveFile changes.
            String uniqueOutFile = fragment.createBackupPath();
            if (uniqueOutFile == null) {
                return null;
            }
            fragment.driveFile = new File(uniqueOutFile);
            fos = new FileOutputStream(fragment.driveFile);

            org.apache.commons.io.IOUtils.copy(fis, fos);
            copySucceeded = true;
            // ae_2 takes the copied length only when the file exists.
            if (fragment.driveFile != null && fragment.driveFile.exists()) {
                fragment.ae_2 = fragment.driveFile.length();
            }
        } catch (Exception e) {
            AppAnalytics.getInstance().sendException(e);
        } finally {
            ao.a(fis);
            ao.a(fos);
            ao.a((ParcelFileDescriptor) source);
        }
        return null;
    }

    protected void onCopyFinished(Void aVoid) {
        // Nothing opens if d() is null or the activity is gone or finishing. A failed copy opens no
        // file, and openDriveFile reports the error as it does for a failed download.
        if (d() == null) {
            return;
        }
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            return;
        }

        if (!copySucceeded) {
            fragment.driveFile = null;
        }
        fragment.openDriveFile();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return copyDriveFileInBackground(voids);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onCopyFinished(aVoid);
    }
}
