// Stands in for the collaboration server: a small HTTP server on loopback that keeps users, their sign-in
// identities, sessions, shared documents with their uploads, collaborators and the e-mails asked for in
// memory. Its base URL (`url`, ending in "/") is what the app's setting pref_collaboration_url takes.
//   GET version                     the app versions: minimum, current, details_url
//   POST authenticate               a session for an e-mail and password, or for a Google token (201)
//   PUT session                     a new session for the current one (201)
//   POST users                      a new user with its first identity (201; 400 if it exists)
//   GET/PUT users/<id>              the user's profile
//   GET/POST identities             the user's identities; a new one (form fields, 201)
//   PUT identities/<id>?resendVerification=true   the verification e-mail again
//   GET/POST docs                   the user's documents; a new one with its upload addresses
//   PUT/DELETE docs/<id>            changes a document (its state); deletes it
//   GET/POST docs/<id>/collaborator, PUT/DELETE docs/<id>/collaborator/<cid>   its collaborators
//   POST docs/<id>/email            e-mails the collaborators named by id
//   PUT/GET uploads/<id>/<kind>     a document's files (xod, xfdf, thumb)
// A call without a valid "Bearer" session gets 401. A Google token is read as the sign-in stand-in
// writes it (its claims in URL-safe Base64) and names the account.
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class CollabServer {

    private final HttpServer server;
    public final String url;
    public String minimumVersion = "1.0";
    public String currentVersion = "1.0";
    /**
     * While false, an upload's connection is dropped unanswered, as when the network goes.
     */
    public volatile boolean acceptUploads = true;
    /**
     * While true, an upload waits unanswered, as on a slow network, until releaseUploads().
     */
    public volatile boolean holdUploads;
    /**
     * How many uploads were tried.
     */
    public volatile int triedUploads;

    private final AtomicLong nextId = new AtomicLong(1);
    private final AtomicLong clock = new AtomicLong(System.currentTimeMillis());
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> identities = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final Map<String, JsonObject> documents = new LinkedHashMap<>();
    private final Map<String, Map<String, JsonObject>> collaborators = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final JsonArray emails = new JsonArray();

    private CollabServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public static CollabServer start() throws IOException {
        return new CollabServer();
    }

    public void stop() {
        releaseUploads();
        server.stop(0);
    }

    public synchronized void releaseUploads() {
        holdUploads = false;
        notifyAll();
    }

    // What the server holds, for the start and the tests to see or seed.

    public synchronized JsonObject user(String email) {
        JsonObject identity = identityOf(null, email);
        return identity == null ? null : users.get(identity.get("user_id").getAsString());
    }

    /**
     * The user clicked the link of the verification e-mail.
     */
    public synchronized void verify(String email) {
        identityOf(null, email).addProperty("verified", true);
    }

    public synchronized JsonArray documents() {
        JsonArray array = new JsonArray();
        documents.values().forEach(array::add);
        return array;
    }

    /**
     * A document of the user's, uploaded and shared (state "active") or not.
     */
    public synchronized JsonObject addDocument(String ownerEmail, String filename, boolean active) {
        JsonObject body = new JsonObject();
        body.addProperty("filename", filename);
        body.addProperty("title", filename);
        body.addProperty("source_fingerprint", UUID.randomUUID().toString());
        JsonObject doc = newDocument(user(ownerEmail), body);
        if (active) {
            doc.addProperty("state", "active");
        }
        return doc;
    }

    public synchronized JsonArray collaborators(String docId) {
        JsonArray array = new JsonArray();
        collaborators.getOrDefault(docId, new LinkedHashMap<>()).values().forEach(array::add);
        return array;
    }

    public synchronized JsonObject addCollaborator(String docId, String email, int permission) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("permission", permission);
        return newCollaborator(docId, body);
    }

    public synchronized byte[] upload(String docId, String kind) {
        return uploads.get(docId + "/" + kind);
    }

    /**
     * The e-mails asked for: {document_id, collaborators (ids), recipients (addresses), message}, and
     * {verification: address} for each verification e-mail.
     */
    public synchronized JsonArray emails() {
        return emails.deepCopy();
    }

    // The protocol.

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
            byte[] raw = IOUtils.toByteArray(exchange.getRequestBody());
            String body = new String(raw, StandardCharsets.UTF_8);
            String route = path[0];
            if (route.equals("version")) {
                JsonObject version = new JsonObject();
                version.addProperty("minimum", minimumVersion);
                version.addProperty("current", currentVersion);
                version.addProperty("details_url", url + "version/details");
                send(exchange, 200, version);
            } else if (route.equals("authenticate") && method.equals("POST")) {
                authenticate(exchange, JsonParser.parseString(body).getAsJsonObject());
            } else if (route.equals("users") && method.equals("POST")) {
                createUser(exchange, JsonParser.parseString(body).getAsJsonObject());
            } else if (route.equals("uploads")) {
                String key = path[1] + "/" + path[2];
                if (method.equals("PUT")) {
                    triedUploads++;
                    while (holdUploads) {
                        wait();
                    }
                }
                if (method.equals("PUT") && !acceptUploads) {
                    exchange.close();
                } else if (method.equals("PUT")) {
                    uploads.put(key, raw);
                    send(exchange, 200, new JsonObject());
                } else {
                    sendBytes(exchange, uploads.get(key));
                }
            } else {
                JsonObject user = sessionUser(exchange);
                if (user == null) {
                    send(exchange, 401, error("no session"));
                } else if (route.equals("session")) {
                    send(exchange, 201, newSession(user, sessions.remove(bearer(exchange)).split(" ")[1]));
                } else if (route.equals("users")) {
                    if (method.equals("PUT")) {
                        JsonObject changes = JsonParser.parseString(body).getAsJsonObject();
                        for (String key : new String[]{"username", "email", "first_name", "last_name"}) {
                            if (changes.has(key)) {
                                user.add(key, changes.get(key));
                            }
                        }
                    }
                    send(exchange, 200, profile(user));
                } else if (route.equals("identities")) {
                    identities(exchange, user, method, path, body);
                } else if (route.equals("docs")) {
                    docs(exchange, user, method, path, body);
                } else {
                    send(exchange, 404, error("no such call"));
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(String.valueOf(e)));
        } catch (InterruptedException e) {
            exchange.close();
        }
    }

    private void authenticate(HttpExchange exchange, JsonObject account) throws IOException {
        String provider = account.has("provider") ? account.get("provider").getAsString() : "";
        JsonObject identity;
        if (provider.equals("google")) {
            String email = googleEmail(account);
            if (email == null) {
                send(exchange, 400, error("not a Google token"));
                return;
            }
            identity = identityOf("google", email);
        } else {
            identity = identityOf(provider, account.has("email") ? account.get("email").getAsString() : null);
            if (identity != null && !identity.get("password").getAsString().equals(
                    account.has("password") ? account.get("password").getAsString() : "")) {
                send(exchange, 400, error("wrong password"));
                return;
            }
        }
        if (identity == null) {
            send(exchange, 404, error("no such account"));
        } else {
            send(exchange, 201, newSession(users.get(identity.get("user_id").getAsString()), provider));
        }
    }

    private void createUser(HttpExchange exchange, JsonObject account) throws IOException {
        String provider = account.get("provider").getAsString();
        String email = provider.equals("google") ? googleEmail(account) : account.get("email").getAsString();
        if (email == null || identityOf(provider, email) != null) {
            send(exchange, 400, error("the account exists"));
            return;
        }
        JsonObject user = newUser(account.has("username") ? account.get("username").getAsString()
                : email.substring(0, email.indexOf('@')));
        JsonObject identity = newIdentity(user, provider, email, provider.equals("google"));
        if (account.has("password")) {
            identity.addProperty("password", account.get("password").getAsString());
        }
        JsonObject reply = identityReply(identity);
        reply.addProperty("id", user.get("id").getAsString());
        send(exchange, 201, reply);
    }

    private void identities(HttpExchange exchange, JsonObject user, String method, String[] path, String body)
            throws IOException {
        if (method.equals("POST")) {
            Map<String, String> form = FolderServer.query(body);
            String provider = form.get("provider");
            JsonObject google = new JsonObject();
            google.addProperty("access_token", String.valueOf(form.get("access_token")));
            String email = provider.equals("google") ? googleEmail(google) : form.get("email");
            if (email == null || identityOf(provider, email) != null) {
                send(exchange, 400, error("the identity exists"));
                return;
            }
            JsonObject identity = newIdentity(user, provider, email, provider.equals("google"));
            identity.addProperty("password", String.valueOf(form.get("password")));
            send(exchange, 201, identityReply(identity));
        } else if (method.equals("PUT")) {
            JsonObject identity = path.length > 1 ? identities.get(path[1]) : null;
            if (identity == null || !identity.get("user_id").equals(user.get("id"))) {
                send(exchange, 404, error("no such identity"));
                return;
            }
            if ("true".equals(FolderServer.query(exchange.getRequestURI().getRawQuery()).get("resendVerification"))) {
                JsonObject mail = new JsonObject();
                mail.add("verification", identity.get("email"));
                emails.add(mail);
            }
            send(exchange, 200, identityReply(identity));
        } else {
            JsonArray array = new JsonArray();
            for (JsonObject identity : identities.values()) {
                if (identity.get("user_id").equals(user.get("id"))) {
                    JsonObject reply = identityReply(identity);
                    reply.add("id", identity.get("id"));
                    reply.add("email", identity.get("email"));
                    reply.add("created_by", identity.get("created_by"));
                    array.add(reply);
                }
            }
            send(exchange, 200, array);
        }
    }

    private void docs(HttpExchange exchange, JsonObject user, String method, String[] path, String body)
            throws IOException {
        if (path.length == 1) {
            if (method.equals("POST")) {
                send(exchange, 201, newDocument(user, JsonParser.parseString(body).getAsJsonObject()));
            } else {
                JsonArray array = new JsonArray();
                for (JsonObject doc : documents.values()) {
                    if (canSee(user, doc)) {
                        array.add(doc);
                    }
                }
                send(exchange, 200, array);
            }
            return;
        }
        JsonObject doc = documents.get(path[1]);
        if (doc == null || !canSee(user, doc)) {
            send(exchange, 404, error("no such document"));
        } else if (path.length == 2 && method.equals("PUT")) {
            JsonParser.parseString(body).getAsJsonObject().entrySet().forEach(e -> doc.add(e.getKey(), e.getValue()));
            send(exchange, 200, doc);
        } else if (path.length == 2 && method.equals("DELETE")) {
            documents.remove(path[1]);
            collaborators.remove(path[1]);
            send(exchange, 200, new JsonObject());
        } else if (path[2].equals("email")) {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            JsonArray recipients = new JsonArray();
            for (JsonElement id : request.getAsJsonArray("collaborators")) {
                JsonObject collaborator = collaborators.get(path[1]).get(id.getAsString());
                if (collaborator != null) {
                    recipients.add(collaborator.get("email"));
                }
            }
            request.addProperty("document_id", path[1]);
            request.add("recipients", recipients);
            emails.add(request);
            send(exchange, 200, new JsonObject());
        } else if (path.length == 3) {
            if (method.equals("POST")) {
                send(exchange, 201, newCollaborator(path[1], JsonParser.parseString(body).getAsJsonObject()));
            } else {
                send(exchange, 200, collaborators(path[1]));
            }
        } else {
            JsonObject collaborator = collaborators.get(path[1]).get(path[3]);
            if (collaborator == null) {
                send(exchange, 404, error("no such collaborator"));
            } else if (method.equals("DELETE")) {
                collaborators.get(path[1]).remove(path[3]);
                send(exchange, 200, new JsonObject());
            } else {
                JsonParser.parseString(body).getAsJsonObject().entrySet()
                        .forEach(e -> collaborator.add(e.getKey(), e.getValue()));
                send(exchange, 200, collaborator);
            }
        }
    }

    private JsonObject newUser(String username) {
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(nextId.getAndIncrement()));
        user.addProperty("username", username);
        users.put(user.get("id").getAsString(), user);
        return user;
    }

    private JsonObject newIdentity(JsonObject user, String provider, String email, boolean verified) {
        JsonObject identity = new JsonObject();
        String now = String.valueOf(clock.incrementAndGet());
        identity.addProperty("id", String.valueOf(nextId.getAndIncrement()));
        identity.add("user_id", user.get("id"));
        identity.addProperty("provider", provider);
        identity.addProperty("email", email);
        identity.addProperty("created_by", "android");
        identity.addProperty("created_at", now);
        identity.addProperty("updated_at", now);
        identity.addProperty("verified", verified);
        identities.put(identity.get("id").getAsString(), identity);
        if (!user.has("email")) {
            user.addProperty("email", email);
        }
        return identity;
    }

    private static JsonObject identityReply(JsonObject identity) {
        JsonObject reply = new JsonObject();
        for (String key : new String[]{"created_at", "updated_at", "provider", "verified"}) {
            reply.add(key, identity.get(key));
        }
        return reply;
    }

    private JsonObject identityOf(String provider, String email) {
        for (JsonObject identity : identities.values()) {
            if (identity.get("email").getAsString().equalsIgnoreCase(String.valueOf(email))
                    && (provider == null || identity.get("provider").getAsString().equals(provider))) {
                return identity;
            }
        }
        return null;
    }

    private JsonObject newSession(JsonObject user, String provider) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.get("id").getAsString() + " " + provider);
        JsonObject session = new JsonObject();
        session.addProperty("session_token", token);
        session.addProperty("rts_token", UUID.randomUUID().toString());
        session.addProperty("provider", provider);
        session.addProperty("expires", String.valueOf(System.currentTimeMillis() + 3600_000L));
        return session;
    }

    private JsonObject sessionUser(HttpExchange exchange) {
        String session = sessions.get(bearer(exchange));
        return session == null ? null : users.get(session.split(" ")[0]);
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private JsonObject profile(JsonObject user) {
        JsonObject profile = new JsonObject();
        for (String key : new String[]{"username", "email", "first_name", "last_name"}) {
            if (user.has(key)) {
                profile.add(key, user.get(key));
            }
        }
        return profile;
    }

    private JsonObject newDocument(JsonObject owner, JsonObject body) {
        JsonObject doc = body.deepCopy();
        String id = String.valueOf(nextId.getAndIncrement());
        doc.addProperty("id", id);
        doc.add("owner_id", owner.get("id"));
        doc.addProperty("state", "pending");
        doc.addProperty("created_at", String.valueOf(clock.incrementAndGet()));
        doc.addProperty("share_url", url + "share/" + id);
        JsonObject upload = new JsonObject();
        JsonObject download = new JsonObject();
        for (String kind : new String[]{"xod", "xfdf", "thumb"}) {
            upload.addProperty(kind, url + "uploads/" + id + "/" + kind + "?upload=" + UUID.randomUUID());
            download.addProperty(kind, url + "uploads/" + id + "/" + kind);
        }
        doc.add("upload_resources", upload);
        doc.add("download_resources", download);
        documents.put(id, doc);
        collaborators.put(id, new LinkedHashMap<>());
        return doc;
    }

    private JsonObject newCollaborator(String docId, JsonObject body) {
        JsonObject collaborator = body.deepCopy();
        String id = String.valueOf(nextId.getAndIncrement());
        collaborator.addProperty("id", id);
        collaborator.addProperty("document_id", docId);
        if (!collaborator.has("permission")) {
            collaborator.addProperty("permission", 1);
        }
        if (collaborator.get("permission").getAsInt() == 3) {
            collaborator.addProperty("collaboration_url", url + "docs/" + docId + "/activity");
        }
        collaborators.get(docId).put(id, collaborator);
        return collaborator;
    }

    private boolean canSee(JsonObject user, JsonObject doc) {
        if (doc.get("owner_id").equals(user.get("id"))) {
            return true;
        }
        for (JsonObject collaborator : collaborators.get(doc.get("id").getAsString()).values()) {
            if (user.has("email") && collaborator.get("email").getAsString()
                    .equalsIgnoreCase(user.get("email").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The e-mail that a Google token names, or null when it is not one.
     */
    private static String googleEmail(JsonObject account) {
        try {
            String claims = new String(Base64.getUrlDecoder().decode(account.get("access_token").getAsString()),
                    StandardCharsets.UTF_8);
            return JsonParser.parseString(claims).getAsJsonObject().get("email").getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendBytes(HttpExchange exchange, byte[] bytes) throws IOException {
        if (bytes == null) {
            send(exchange, 404, error("nothing uploaded"));
            return;
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
