// Stands in for OneDrive's storage service: a small HTTP server on loopback that serves a folder on
// disk. An item's id is its path under the folder ("root" for the folder itself); every request needs
// a bearer token (the Microsoft sign-in stand-in hands one out).
//   GET /children?id=<folder>[&skip=<n>]  a page of the folder's children, folders first, and the
//                                         link to the next page ("nextLink") while there is one
//   GET /content?id=<file>                the file's content
//   PUT /content?id=<file>                replaces the file's content
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

public class OneDriveServer extends FolderServer {

    public static final String ROOT = "root";

    private final int pageSize;

    private OneDriveServer(File folder, int pageSize) throws IOException {
        super(folder, "/");
        this.pageSize = pageSize;
    }

    /**
     * Serves the folder, listing a folder's children pageSize at a time.
     */
    public static OneDriveServer start(File folder, int pageSize) throws IOException {
        return new OneDriveServer(folder, pageSize);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        File file = item(query.get("id"));
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
            send(exchange, 401, "{\"error\":\"unauthenticated\"}");
        } else if (file == null || !file.exists()) {
            send(exchange, 404, "{\"error\":\"itemNotFound\"}");
        } else if ("/children".equals(exchange.getRequestURI().getPath()) && file.isDirectory()) {
            send(exchange, 200, children(file, query).toString());
        } else if ("/content".equals(exchange.getRequestURI().getPath()) && file.isFile()) {
            if ("PUT".equals(exchange.getRequestMethod())) {
                FileUtils.copyInputStreamToFile(exchange.getRequestBody(), file);
                send(exchange, 200, describe(file).toString());
            } else {
                sendFile(exchange, file);
            }
        } else {
            send(exchange, 400, "{\"error\":\"invalidRequest\"}");
        }
    }

    private JsonObject children(File dir, Map<String, String> query) {
        File[] files = dir.listFiles();
        Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
        int skip = query.containsKey("skip") ? Integer.parseInt(query.get("skip")) : 0;
        JsonArray value = new JsonArray();
        for (int i = skip; i < files.length && i < skip + pageSize; i++) {
            value.add(describe(files[i]));
        }
        JsonObject page = new JsonObject();
        page.add("value", value);
        if (skip + pageSize < files.length) {
            page.addProperty("nextLink", url + "/children?id=" + encode(query.get("id")) + "&skip=" + (skip + pageSize));
        }
        return page;
    }

    private JsonObject describe(File file) {
        JsonObject item = new JsonObject();
        item.addProperty("id", folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'));
        item.addProperty("name", file.getName());
        item.addProperty("folder", file.isDirectory());
        item.addProperty("size", file.isDirectory() ? 0 : file.length());
        item.addProperty("lastModified", file.lastModified());
        return item;
    }

    private File item(String id) {
        if (id == null) {
            return null;
        }
        File file = ROOT.equals(id) ? folder : new File(folder, id);
        // ids stay inside the served folder
        return file.toPath().normalize().startsWith(folder.toPath()) ? file : null;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
