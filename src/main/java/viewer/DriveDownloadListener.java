package viewer;

import java.io.File;

import gdrive.DriveSyncHelper;

class DriveDownloadListener implements DriveSyncHelper.Listener {

    final DocumentTabFragment fragment;

    DriveDownloadListener(DocumentTabFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDownloaded(String result) {
        // A null result does nothing. A failure clears driveFile and ae_2, so openDriveFile() then
        // ends with c(7).
        if (result != null) {
            fragment.driveFile = new File(result);
            if (fragment.driveFile.exists()) {
                fragment.ae_2 = fragment.driveFile.length();
            }
            fragment.openDriveFile();
        }
    }

    @Override
    public void onFailed(String error) {
        fragment.driveFile = null;
        fragment.ae_2 = 0L;
        fragment.openDriveFile();
    }
}
