package cloud;

/**
 * Hears when a cloud file that a tab asked for has been downloaded.
 */
public interface CloudFileListener {

    /**
     * @param downloaded whether the local copy is there
     * @param preview whether it was a preview's download
     * @param cloudPath the file's cloud path, which CloudFileManager.getLocalFile maps to the copy
     */
    void onCloudFileDownloaded(boolean downloaded, boolean preview, String cloudPath);
}
