/*
 * Queries a JSON web service over HTTP GET through one shared instance. get builds a URL from the
 * base address in AppPrefs, a path and query pairs, reads the body as JSON, and turns a status of
 * 400 or more into a ServiceException that carries the reply's error field. getLanguages needs
 * init to have run first, while translate and define take a context as an argument. The public
 * calls return results instead of throwing.
 */
package dictionary;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvivik.pdfconverter.pdf.editor.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import util.AppPrefs;

/**
 * The app's dictionary and translation service (also named translator.DictionaryService): the
 * languages it translates between, translations and definitions, from the service whose address
 * is AppPrefs.getDictionaryUrl. Calls block; callers run them off the main thread.
 */
public class DictionaryService {

    /**
     * Created by the first getInstance call, under the class lock.
     */
    private static DictionaryService instance;

    /**
     * Set by init and read only by getLanguages, so it stays null until init runs.
     */
    private Context context;

    public static synchronized DictionaryService getInstance() {
        if (instance == null) {
            instance = new DictionaryService();
        }
        return instance;
    }

    /**
     * Keeps the application context, for the calls that are given none.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The languages, named in the language uiLang; null when the service can't be reached.
     */
    public List<Language> getLanguages(String uiLang) {
        // Without init there is no base address to ask, so the answer is null, the same as for an
        // unreachable service.
        if (context == null) {
            return null;
        }
        try {
            JsonElement reply = get(context, "languages", "ui", uiLang);
            List<Language> languages = new ArrayList<>();
            // Expects an array of objects that each have code and name. Any other shape throws a
            // RuntimeException and yields null.
            for (JsonElement entry : reply.getAsJsonArray()) {
                Language language = new Language();
                language.setCode(entry.getAsJsonObject().get("code").getAsString());
                language.setName(entry.getAsJsonObject().get("name").getAsString());
                languages.add(language);
            }
            return languages;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Translates text from src (empty: the service detects it) into dst.
     */
    public TranslationResult translate(String text, String src, String dst, Context context) {
        try {
            // The reply's source is kept instead of src, so a caller that passed an empty src
            // learns which language was used.
            JsonObject reply = get(context, "translate", "q", text, "source", src, "target", dst).getAsJsonObject();
            return new TranslationResult(reply.get("text").getAsString(), reply.get("source").getAsString(), false);
        } catch (ServiceException e) {
            // On a refusal, text is null and the requested src is kept.
            TranslationResult result = new TranslationResult(null, src, true);
            result.errorTitle = context.getString(R.string.dictionary_translator_error_title);
            result.errorMessage = e.getMessage();
            return result;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The senses of a word, by part of speech.
     */
    public DefinitionResult define(String text, Context context) {
        DefinitionResult result = new DefinitionResult();
        try {
            // Gson fills DefinitionData's fields by name from the reply's keys. A blank word is
            // still sent, trimmed to empty.
            result.data = new Gson().fromJson(get(context, "define", "word", text.trim()), DefinitionData.class);
        } catch (ServiceException e) {
            result.errorMessage = e.getMessage();
        } catch (IOException | RuntimeException e) {
            // Network and parse failures get a general message instead of the service's own
            // message.
            result.errorMessage = context.getString(R.string.dictionary_error_general);
        }
        return result;
    }

    /**
     * GETs the service's path with the query's names and values, and reads its JSON reply.
     */
    private static JsonElement get(Context context, String path, String... query) throws IOException {
        // Builder methods encode the path and values, so text with spaces or & is sent whole.
        Uri.Builder uri = Uri.parse(AppPrefs.getDictionaryUrl(context)).buildUpon().appendPath(path);
        // query holds name, value pairs: {"q","hi","source",""} adds q=hi and source= to the URL.
        for (int i = 0; i < query.length; i += 2) {
            uri.appendQueryParameter(query[i], query[i + 1]);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
        try {
            int code = conn.getResponseCode();
            // For an error status, the body comes from the error stream, not the input stream.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            JsonElement reply = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            if (code >= 400) {
                // The error body must be an object with an error string. Any other body throws a
                // RuntimeException, which the callers treat as a general failure.
                throw new ServiceException(reply.getAsJsonObject().get("error").getAsString());
            }
            return reply;
        } finally {
            // Runs whether the read succeeds or throws, so every call releases its connection.
            conn.disconnect();
        }
    }

    /**
     * The service's refusal, with its message.
     */
    private static class ServiceException extends IOException {
        ServiceException(String message) {
            super(message);
        }
    }

    public class Language {
        private String code;
        private String name;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public class TranslationResult {
        private final String text;
        private final String sourceLanguage;
        private final boolean error;
        private String errorTitle;
        private String errorMessage;

        public TranslationResult(String text, String sourceLanguage, boolean error) {
            this.text = text;
            this.sourceLanguage = sourceLanguage;
            this.error = error;
        }

        public boolean hasError() {
            return error;
        }

        public String getText() {
            return text;
        }

        public String getSourceLanguage() {
            return sourceLanguage;
        }

        public String getErrorTitle() {
            return errorTitle;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    public static class DefinitionResult {
        private DefinitionData data;
        private String errorMessage;

        /**
         * Success means only that data was filled; errorMessage is not checked.
         */
        public boolean isSuccessful() {
            return data != null;
        }

        public DefinitionData getData() {
            return data;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    /**
     * A word's senses: words lists the parts of speech in order, definitions holds each one's
     * senses.
     */
    public static class DefinitionData {
        /**
         * These names must match the reply's keys, because Gson maps them by name.
         */
        private String word;
        private ArrayList<String> words;
        private HashMap<String, ArrayList<String>> definitions;
        private String attribution;

        public String getWord() {
            return word;
        }

        public ArrayList<String> getWords() {
            return words;
        }

        public HashMap<String, ArrayList<String>> getDefinitions() {
            return definitions;
        }

        public String getAttribution() {
            return attribution;
        }
    }
}
