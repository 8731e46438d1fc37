package onedrive;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import file.info.CloudFileInfo;
import signin.MicrosoftSignIn;
import util.AppPrefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The OneDrive client: signs the device's account in (the Microsoft sign-in stand-in) and lists, downloads
 * and uploads through the OneDrive storage server whose base URL is the setting AppPrefs.getOneDriveUrl.
 * Folder listings come a page at a time and reach the listener on the main thread.
 */
public class OneDriveManager {

    /**
     * The id of the account's top folder.
     */
    public static final String ROOT_FOLDER = "root";

    private static OneDriveManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // folder id -> the link to its next page of children; touched on the main thread only
    private final HashMap<String, String> nextPages = new HashMap<>();
    private OneDriveListener listener;
    private volatile OneDriveAccount account;

    private OneDriveManager(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        // one per application (a test's new application gets a new one)
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new OneDriveManager(context.getApplicationContext());
        }
    }

    /**
     * Null until init has run.
     */
    public static OneDriveManager getInstance() {
        return instance;
    }

    public void setListener(OneDriveListener listener) {
        this.listener = listener;
    }

    /**
     * Stops telling the listener, if it is still the one told.
     */
    public void removeListener(OneDriveListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /**
     * Signs the device's account in at once; the listener hears the result.
     */
    public void connect() {
        String email = AppPrefs.getDeviceAccountEmail(context);
        String token = MicrosoftSignIn.signIn(email);
        account = token != null ? new OneDriveAccount(email, token) : null;
        final OneDriveAccount signedIn = account;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAccountResult(signedIn != null, signedIn, true, false);
                }
            }
        });
    }

    public boolean isConnected() {
        return account != null;
    }

    public void logout() {
        account = null;
        nextPages.clear();
        if (listener != null) {
            listener.onSessionChanged(false);
        }
    }

    /**
     * Loads the first page of the folder's children.
     */
    public void loadFolder(String folderId) {
        loadPage(folderId, getUrl("/children?id=" + URLEncoder.encode(folderId, StandardCharsets.UTF_8)), false);
    }

    public boolean hasMoreItems(String folderId) {
        return nextPages.get(folderId) != null;
    }

    /**
     * Loads the folder's next page of children.
     */
    public void loadMoreItems(String folderId) {
        String next = nextPages.remove(folderId);
        if (next != null) {
            loadPage(folderId, next, true);
        }
    }

    private void loadPage(final String folderId, final String url, final boolean more) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<CloudFileInfo> files = null;
                String next = null;
                try {
                    JsonObject page = JsonParser.parseString(request(url)).getAsJsonObject();
                    files = new ArrayList<>();
                    for (JsonElement element : page.getAsJsonArray("value")) {
                        JsonObject item = element.getAsJsonObject();
                        files.add(new CloudFileInfo(item.get("folder").getAsBoolean() ? CloudFileInfo.FILE_TYPE_ONEDRIVE_FOLDER : CloudFileInfo.FILE_TYPE_ONEDRIVE_FILE,
                                item.get("id").getAsString(), item.get("name").getAsString(), false, 0,
                                item.get("lastModified").getAsLong(), item.get("size").getAsLong()));
                    }
                    next = page.has("nextLink") ? page.get("nextLink").getAsString() : null;
                } catch (IOException | RuntimeException e) {
                    files = null;
                }
                final ArrayList<CloudFileInfo> result = files;
                final String nextPage = next;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        nextPages.put(folderId, result == null && more ? url : nextPage);
                        if (listener == null) {
                            return;
                        }
                        if (more) {
                            listener.onMoreItemsLoaded(result != null, folderId, result);
                        } else {
                            listener.onFolderLoaded(result != null, folderId, result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Downloads the file's content into the target (on the caller's thread).
     */
    public void download(String fileId, File target) throws IOException {
        HttpURLConnection connection = open(getUrl("/content?id=" + URLEncoder.encode(fileId, StandardCharsets.UTF_8)), "GET");
        try (InputStream in = check(connection).getInputStream()) {
            FileUtils.copyInputStreamToFile(in, target);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Replaces the file's content on the server with the local file (on the caller's thread).
     */
    public void upload(String fileId, File file, long size) throws IOException {
        HttpURLConnection connection = open(getUrl("/content?id=" + URLEncoder.encode(fileId, StandardCharsets.UTF_8)), "PUT");
        try {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(size);
            try (OutputStream out = connection.getOutputStream()) {
                FileUtils.copyFile(file, out);
            }
            check(connection).getInputStream().close();
        } finally {
            connection.disconnect();
        }
    }

    private String request(String url) throws IOException {
        HttpURLConnection connection = open(url, "GET");
        try (InputStream in = check(connection).getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String url, String method) throws IOException {
        OneDriveAccount signedIn = account;
        if (signedIn == null) {
            throw new IOException("not signed in");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + signedIn.getAccessToken());
        return connection;
    }

    private static HttpURLConnection check(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        if (status / 100 != 2) {
            throw new IOException("OneDrive answered " + status);
        }
        return connection;
    }

    private String getUrl(String path) {
        return AppPrefs.getOneDriveUrl(context) + path;
    }
}
