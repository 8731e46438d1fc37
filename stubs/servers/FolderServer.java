// The common part of the storage services' stand-ins (OneDrive's and Google Drive's): a small HTTP server
// on loopback that serves a folder on disk, answering in JSON or with a file's content; and the query
// parsing that all the servers here share.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class FolderServer {

    protected final File folder;
    private final HttpServer server;
    public final String url;

    FolderServer(File folder, String path) throws IOException {
        this.folder = folder.getAbsoluteFile().toPath().normalize().toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    abstract void handle(HttpExchange exchange) throws IOException;

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        IOUtils.write(bytes, exchange.getResponseBody());
    }

    static void sendFile(HttpExchange exchange, File file) throws IOException {
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            FileUtils.copyFile(file, out);
        }
    }

    /**
     * A request's query (raw, as sent), decoded: names to values, a name with no value to "".
     */
    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String param : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = param.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }
}
