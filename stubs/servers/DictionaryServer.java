// Stands in for the dictionary and translation service: a local server that defines words from
// WordNet 3.1 (extjwnl) and translates with Debian's apertium, by way of a language between where
// no installed pair is direct; its languages are the installed pairs'.
package servers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.sf.extjwnl.data.IndexWord;
import net.sf.extjwnl.data.IndexWordSet;
import net.sf.extjwnl.data.POS;
import net.sf.extjwnl.data.Synset;
import net.sf.extjwnl.dictionary.Dictionary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Runs apertium -l again on each languages or translate request to read the installed pairs, and
 * opens WordNet on the first definition asked for; definitions, releaseLanguages and the
 * holdLanguages wait all share the instance's lock.
 */
public class DictionaryServer {

    private final HttpServer server;
    private Dictionary wordNet;
    /**
     * While true, the languages wait unanswered, as on a slow network, until releaseLanguages().
     */
    public volatile boolean holdLanguages;

    private DictionaryServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/languages", serve(exchange -> languages(FolderServer.query(exchange.getRequestURI().getRawQuery()).get("ui"))));
        server.createContext("/translate", serve(exchange -> translate(FolderServer.query(exchange.getRequestURI().getRawQuery()))));
        server.createContext("/define", serve(exchange -> define(FolderServer.query(exchange.getRequestURI().getRawQuery()).get("word"))));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static DictionaryServer start() throws IOException {
        return new DictionaryServer();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        releaseLanguages();
        server.stop(0);
    }

    public synchronized void releaseLanguages() {
        holdLanguages = false;
        notifyAll();
    }

    /**
     * The installed apertium pairs (such as eng-spa or es-fr), as two-letter codes: source to
     * targets, each with the pair's mode as apertium -l names it.
     */
    private static Map<String, Map<String, String>> pairs() throws IOException {
        Map<String, Map<String, String>> pairs = new LinkedHashMap<>();
        for (String line : run("", "apertium", "-l").split("\n")) {
            String[] pair = line.trim().split("-");
            if (pair.length == 2 && !pair[1].contains("_")) {
                pairs.computeIfAbsent(twoLetter(pair[0]), k -> new LinkedHashMap<>()).put(twoLetter(pair[1]), line.trim());
            }
        }
        return pairs;
    }

    /**
     * The modes that take source to target: its pair's, or two by way of a language between; null when none.
     */
    private static List<String> route(Map<String, Map<String, String>> pairs, String source, String target) {
        Map<String, String> targets = pairs.getOrDefault(source, new HashMap<>());
        if (targets.containsKey(target)) {
            return List.of(targets.get(target));
        }
        for (Map.Entry<String, String> between : targets.entrySet()) {
            String last = pairs.getOrDefault(between.getKey(), new HashMap<>()).get(target);
            if (last != null) {
                return List.of(between.getValue(), last);
            }
        }
        return null;
    }

    private Object[] languages(String ui) throws IOException {
        synchronized (this) {
            while (holdLanguages) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        JsonArray languages = new JsonArray();
        List<String> seen = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> pair : pairs().entrySet()) {
            List<String> codes = new ArrayList<>(pair.getValue().keySet());
            codes.add(0, pair.getKey());
            for (String code : codes) {
                if (!seen.contains(code)) {
                    seen.add(code);
                    JsonObject language = new JsonObject();
                    language.addProperty("code", code);
                    language.addProperty("name", new Locale(code).getDisplayLanguage(new Locale(ui == null ? "en" : ui)));
                    languages.add(language);
                }
            }
        }
        return new Object[]{200, languages};
    }

    /**
     * Translates q from source (empty: the first installed language that reaches target) into target.
     */
    private Object[] translate(Map<String, String> query) throws IOException {
        String source = query.getOrDefault("source", "");
        String target = query.get("target");
        Map<String, Map<String, String>> pairs = pairs();
        if (source.isEmpty()) {
            for (String from : pairs.keySet()) {
                if (source.isEmpty() && route(pairs, from, target) != null) {
                    source = from;
                }
            }
        }
        List<String> modes = route(pairs, source, target);
        if (modes == null) {
            return error(400, "No translation from " + source + " to " + target + " is installed.");
        }
        String text = query.get("q");
        for (String mode : modes) {
            text = run(text, "apertium", "-u", mode).trim();
        }
        JsonObject result = new JsonObject();
        result.addProperty("text", text);
        result.addProperty("source", source);
        return new Object[]{200, result};
    }

    /**
     * The word's WordNet senses, by part of speech.
     */
    private synchronized Object[] define(String word) throws IOException {
        try {
            if (wordNet == null) {
                wordNet = Dictionary.getDefaultResourceInstance();
            }
            IndexWordSet found = wordNet.lookupAllIndexWords(word);
            List<String> parts = new ArrayList<>();
            Map<String, List<String>> definitions = new HashMap<>();
            String lemma = word;
            for (POS pos : POS.getAllPOS()) {
                IndexWord entry = found.getIndexWord(pos);
                if (entry != null) {
                    lemma = entry.getLemma();
                    String part = pos.getLabel();
                    parts.add(part);
                    List<String> senses = new ArrayList<>();
                    for (Synset sense : entry.getSenses()) {
                        senses.add(sense.getGloss().split("; \"")[0]);
                    }
                    definitions.put(part, senses);
                }
            }
            if (parts.isEmpty()) {
                return error(404, "No definition was found for " + word + ".");
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("word", lemma);
            result.put("words", parts);
            result.put("definitions", definitions);
            result.put("attribution", "from WordNet 3.1, Princeton University");
            return new Object[]{200, result};
        } catch (net.sf.extjwnl.JWNLException e) {
            throw new IOException(e);
        }
    }

    private static Object[] error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return new Object[]{code, error};
    }

    private static String twoLetter(String iso3) {
        for (String code : Locale.getISOLanguages()) {
            if (new Locale(code).getISO3Language().equals(iso3)) {
                return code;
            }
        }
        return iso3;
    }

    /**
     * Runs a program with the input on its standard input; its output.
     */
    private static String run(String input, String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream out = process.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }

    /**
     * Answers with the handler's code and JSON body; a failure is a 500 with its message.
     */
    private static HttpHandler serve(Handler handler) {
        return exchange -> {
            Object[] codeAndBody;
            try {
                codeAndBody = handler.handle(exchange);
            } catch (IOException | RuntimeException e) {
                codeAndBody = error(500, String.valueOf(e.getMessage()));
            }
            byte[] body = new Gson().toJson(codeAndBody[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders((Integer) codeAndBody[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    private interface Handler {
        Object[] handle(HttpExchange exchange) throws IOException;
    }
}
