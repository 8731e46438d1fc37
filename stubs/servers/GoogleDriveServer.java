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
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class GoogleDriveServer {

    private final HttpServer server;
    private final File folder;
    private final String account;
    public final String url;

    private GoogleDriveServer(File folder, String account) throws IOException {
        this.folder = folder;
        this.account = account;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/files/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Serves the folder's files as the account's Drive.
     */
    public static GoogleDriveServer start(File folder, String account) throws IOException {
        return new GoogleDriveServer(folder, account);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String id = exchange.getRequestURI().getPath().substring("/files/".length());
            File file = new File(folder, id);
            if (id.isEmpty() || id.contains("/") || !file.isFile()) {
                send(exchange, 404, "{\"error\":\"File not found: " + id.replace("\"", "") + "\"}");
            } else if ("PUT".equals(exchange.getRequestMethod())) {
                FileUtils.copyInputStreamToFile(exchange.getRequestBody(), file);
                send(exchange, 200, describe(file).toString());
            } else if ("alt=media".equals(exchange.getRequestURI().getQuery())) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    FileUtils.copyFile(file, out);
                }
            } else {
                send(exchange, 200, describe(file).toString());
            }
        } finally {
            exchange.close();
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

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        IOUtils.write(bytes, exchange.getResponseBody());
    }
}
