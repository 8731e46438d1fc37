package onedrive;

import com.google.gson.JsonObject;

import file.info.CloudFileInfo;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * What the OneDrive screen hears from OneDriveManager, on the main thread.
 */
public interface OneDriveListener {

    /**
     * The sign-in finished: success, the account, whether the client is connected, and whether it
     * came from clearing the session.
     */
    void onAccountResult(boolean success, OneDriveAccount account, boolean connected, boolean initiatedFromClear);

    void onFolderCreated(boolean success, JsonObject folderJson);

    /**
     * The first page of the folder's children.
     */
    void onFolderLoaded(boolean success, String folderId, ArrayList<CloudFileInfo> files);

    /**
     * The next page of the folder's children.
     */
    void onMoreItemsLoaded(boolean success, String folderId, ArrayList<CloudFileInfo> files);

    /**
     * The account signed out (or its session ended).
     */
    void onSessionChanged(boolean success);

    void onProgress(long current, long total);

    /**
     * A download or an upload of the file at cloudRef finished.
     */
    void onOperationResult(boolean success, boolean isUpload, String cloudRef, String operationRef);

    void onFileInfoLoaded(boolean success, CloudFileInfo fileInfo);

    void onCountChanged(Integer count);

    void onFileDownloaded(boolean success, File file);

    void onStreamLoaded(boolean success, InputStream inputStream, CloudFileInfo cloudFileInfo);
}
