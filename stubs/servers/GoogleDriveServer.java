// Stands in for Google Drive's file service: a small HTTP server on loopback that serves the files of a
// folder on disk, a file's id being its name (its title the name without the extension), all owned
// by one account.
//   GET /files/<id>            the file's metadata: id, title, mimeType, fileSize, link, account
//   GET /files/<id>?alt=media  the file's content
//   PUT /files/<id>            replaces the file's content
// An unknown id gets 404 with {"error": "..."}.
package servers;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

public class GoogleDriveServer extends FolderServer {

    private final String account;

    private GoogleDriveServer(File folder, String account) throws IOException {
        super(folder, "/files/");
        this.account = account;
    }

    /**
     * Serves the folder's files as the account's Drive.
     */
    public static GoogleDriveServer start(File folder, String account) throws IOException {
        return new GoogleDriveServer(folder, account);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, id);
        if (id.isEmpty() || id.contains("/") || !file.isFile()) {
            send(exchange, 404, "{\"error\":\"File not found: " + id.replace("\"", "") + "\"}");
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            FileUtils.copyInputStreamToFile(exchange.getRequestBody(), file);
            send(exchange, 200, describe(file).toString());
        } else if ("alt=media".equals(exchange.getRequestURI().getQuery())) {
            sendFile(exchange, file);
        } else {
            send(exchange, 200, describe(file).toString());
        }
    }

    private JsonObject describe(File file) {
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        JsonObject metadata = new JsonObject();
        metadata.addProperty("id", file.getName());
        metadata.addProperty("title", FilenameUtils.getBaseName(file.getName()));
        metadata.addProperty("mimeType", mimeType != null ? mimeType : "application/octet-stream");
        metadata.addProperty("fileSize", file.length());
        metadata.addProperty("link", url + "/files/" + file.getName() + "?alt=media");
        metadata.addProperty("account", account);
        return metadata;
    }
}
