// Stands in for the cloud conversion service: a local server with its uploader (signed upload
// policies), file store, conversion requests, status and downloads (a 307 to the file), which
// converts text files and images to PDF with PDFBox; other kinds fail.
package servers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import viewer.webpage.WebpageConversion;

/**
 * Keeps uploads, sessions and converted PDFs in memory for the server's life and converts during
 * the pws_client request itself, so a session's status is already final the first time it is asked
 * for; the signing secret is random for each server.
 */
public class ConversionServer {

    private final HttpServer server;
    private final byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    /**
     * The stored files, by key.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * The converted PDFs by session; a session without one failed.
     */
    private final Map<String, byte[]> converted = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private ConversionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/utils/s3_uploader.php", this::presign);
        server.createContext("/", this::store);
        server.createContext("/app/utils/pws_client.php", this::convert);
        server.createContext("/status/", this::status);
        server.createContext("/v2/download/", this::download);
        server.createContext("/files/", this::file);
        server.start();
    }

    public static ConversionServer start() throws IOException {
        return new ConversionServer();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Step 1: a policy allowing one upload under the key, and its signature.
     */
    private void presign(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getRawQuery().replaceFirst("^key=", "");
        JsonObject policy = new JsonObject();
        // The policy carries only the key, with no expiration and no conditions such as a size
        // limit, unlike an S3 POST policy, whose expiration and conditions S3 enforces; here any
        // key is signed for, and an upload is checked only for a matching signature and key.
        policy.addProperty("key", key);
        String base64Policy = Base64.getEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject reply = new JsonObject();
        reply.addProperty("key", key);
        reply.addProperty("base64Policy", base64Policy);
        reply.addProperty("signature", sign(base64Policy));
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Step 2: stores the form's file under its key when the policy is signed and names that key.
     */
    private void store(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !"/".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, new byte[0]);
            return;
        }
        Map<String, byte[]> form = form(exchange);
        String policy = text(form, "policy");
        boolean valid = form.containsKey("file") && sign(policy).equals(text(form, "signature"))
                && text(form, "key").equals(JsonParser.parseString(new String(Base64.getDecoder().decode(policy),
                StandardCharsets.UTF_8)).getAsJsonObject().get("key").getAsString());
        if (!valid) {
            send(exchange, 403, new byte[0]);
            return;
        }
        files.put(text(form, "key"), form.get("file"));
        // S3 answers 204 when success_action_status is left out; here a missing field makes text()
        // return an empty string, which Integer.parseInt rejects with a NumberFormatException.
        send(exchange, Integer.parseInt(text(form, "success_action_status")), new byte[0]);
    }

    /**
     * Step 3: converts the stored file (its kind from the file name's extension) and opens a session.
     */
    private void convert(HttpExchange exchange) throws IOException {
        Map<String, byte[]> form = form(exchange);
        byte[] file = files.get(text(form, "s3Key"));
        if (file == null || !"pdf".equals(text(form, "operation"))) {
            send(exchange, 404, "{\"error\":\"no such file\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String session = UUID.randomUUID().toString();
        String name = text(form, "file_name");
        byte[] pdf = toPdf(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT), file);
        if (pdf != null) {
            converted.put(session, pdf);
        }
        sessions.put(session, name);
        JsonObject reply = new JsonObject();
        reply.addProperty("status_url", getUrl() + "/status/" + session);
        reply.addProperty("pws_session", session);
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Step 4: "1" when converted, "4" when the conversion failed.
     */
    private void status(HttpExchange exchange) throws IOException {
        String session = exchange.getRequestURI().getPath().substring("/status/".length());
        if (!sessions.containsKey(session)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, ("{\"p\":\"" + (converted.containsKey(session) ? 1 : 4) + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Step 5: a 307 to the converted file.
     */
    private void download(HttpExchange exchange) throws IOException {
        String session = exchange.getRequestURI().getPath().substring("/v2/download/".length());
        if (!converted.containsKey(session)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Location", getUrl() + "/files/" + session);
        send(exchange, 307, new byte[0]);
    }

    /**
     * Step 6: the PDF.
     */
    private void file(HttpExchange exchange) throws IOException {
        byte[] pdf = converted.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (pdf == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/pdf");
        send(exchange, 200, pdf);
    }

    /**
     * A PDF of a text file (its lines, wrapped, on A4 pages, as the app writes a webpage's text) or
     * of an image (a page of its size); null for another kind or a file that can't be read.
     */
    private static byte[] toPdf(String extension, byte[] file) {
        try (PDDocument document = new PDDocument()) {
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            if (extension.equals("txt")) {
                WebpageConversion.writePdf(new String(file, StandardCharsets.UTF_8), pdf);
                return pdf.toByteArray();
            } else if (extension.matches("png|jpe?g|gif|bmp")) {
                PDImageXObject image = PDImageXObject.createFromByteArray(document, file, "image." + extension);
                PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.drawImage(image, 0, 0);
                }
            } else {
                return null;
            }
            document.save(pdf);
            return pdf.toByteArray();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The form fields of a multipart request, by name.
     */
    private static Map<String, byte[]> form(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 keeps one char per byte, so the file's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> form = new HashMap<>();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head || !part.endsWith("\r\n")) {
                continue;
            }
            String value = part.substring(head + 4, part.length() - 2);
            form.put(part.substring(name + 6, part.indexOf('"', name + 6)), value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return form;
    }

    private static String text(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
