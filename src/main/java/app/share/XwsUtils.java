/*
 * Static helpers for the sharing code, with no shared state between calls. JSON helpers either
 * swallow JSONException or turn it into an ApiException of type Internal. Copy, merge and
 * set-building helpers skip a key or entry that fails and keep going. Other helpers compare
 * strings that may be null, compare dotted numeric versions, delete cached files whose paths
 * DriveManager keeps by key, save a temporary PDF copy of a document and send exceptions to
 * AppAnalytics.
 */
package app.share;

import com.soldebex.common.PDFNetException;
import com.soldebex.demo.utils.i_2;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.utils.ao;
import gdrive.DriveManager;
import util.AppAnalytics;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.share.ShareError.ErrorType;

class XwsUtils {

    // build a json object, but don't throw exceptions
    static void safePut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException x) {
            i_2.INSTANCE.e("xws","safePut " + x.getMessage());
        }
    }

    /**
     * Malformed text becomes an Internal ApiException, so callers handle a parse failure like any
     * other API error.
     */
    static JSONObject parseJsonObject(String text) throws ApiException {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new ApiException(ErrorType.Internal, e);
        }
    }

    static JSONArray parseJsonArray(String text) throws ApiException {
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            throw new ApiException(ErrorType.Internal, e);
        }
    }

    // if source contains key, copies value to destination if key doesn't already exist in destination
    static void copyIfAbsent(JSONObject destination, JSONObject source, String key) {
        if (destination == null || source == null || key == null)
            return;

        try {
            // Existing destination keys are never overwritten, unlike putAllFields, which replaces
            // them.
            if (source.has(key) && !destination.has(key))
                destination.put(key, source.get(key));
        } catch (JSONException ignore) {
        }
    }

    /**
     * Copies every source key into destination, replacing values already there; a key that fails
     * is skipped and the remaining keys are still copied.
     */
    static void putAllFields(JSONObject destination, JSONObject source) {
        Iterator<String> iter = source.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                destination.put(key, source.get(key));
            } catch (JSONException e) {
                i_2.INSTANCE.e("xws", "safeReplaceJson: " + e.getMessage());
            }
        }
    }

    /**
     * Entries that are not JSON objects are skipped, and the set does not keep the array's order.
     */
    static Set<JSONObject> jsonArrayToSet(JSONArray array) {
        Set<JSONObject> set = new HashSet<>();
        for (int i = 0; i < array.length(); ++i) {
            try {
                set.add(array.getJSONObject(i));
            } catch (JSONException e) {
                i_2.INSTANCE.e("xws", "fromJsonArray " + e.getMessage());
            }
        }
        return set;
    }

    /**
     * Removes at most one object, the first match found; returning right after the removal means
     * iteration never continues over the set it has just changed. An empty expected value or an
     * empty field value never matches.
     */
    static void removeMatching(Set<JSONObject> set, String expected, String field) {
        if (expected == null || expected.isEmpty())
            return;

        for (JSONObject json : set) {
            String testing = json.optString(field);
            if (testing == null || testing.isEmpty())
                continue;
            if (expected.equals(testing)) {
                set.remove(json);
                return;
            }
        }
    }

    static boolean isSameString(String one, String two) {
        return isSameStringCase(one, two, false);
    }

    /**
     * Two nulls count as equal; exactly one null counts as unequal.
     */
    static boolean isSameStringCase(String one, String two, boolean ignoreCase) {
        if (one == null && two == null) {
            return true;
        }

        if (one == null || two == null) {
            return false;
        }

        if (ignoreCase) {
            return one.equalsIgnoreCase(two);
        }

        return one.equals(two);
    }

    static boolean isBlank(String text) {
        if (null == text)
            return true;

        // A string of only whitespace counts as blank.
        return text.trim().isEmpty();
    }

    /**
     * Rejects null and blank input; otherwise it only checks that JSONObject.put accepts the
     * trimmed string as a value, and it does not parse the string as JSON.
     */
    static boolean isValidJsonString(String string) {
        if (null == string)
            return false;

        string = string.trim();
        if (string.isEmpty())
            return false;

        try {
            new JSONObject().put("test", string);
            return true;
        } catch (JSONException x) {
            return false;
        }
    }

    /**
     * True when current is lower than other; for "1.2" and "1.10" the second parts compare as 2 <
     * 10, so the result is true. A null or malformed string throws IllegalArgumentException.
     */
    static boolean isOlderVersion(String current, String other) {
        Version currentVersion = new Version(current);
        Version otherVersion = new Version(other);
        return (currentVersion.compareVersion(otherVersion) < 0);
    }

    private static class Version implements Comparable {

        private String versionString;

        public final String getVersion() {
            return versionString;
        }

        public Version(String version) {
            if (version == null)
                throw new IllegalArgumentException("Version can not be null");
            // Accepts only runs of digits separated by single dots, so "1.0a", "1..2" and "" are
            // rejected.
            if (!version.matches("[0-9]+(\\.[0-9]+)*"))
                throw new IllegalArgumentException("Invalid version format");
            this.versionString = version;
        }

        public int compareVersion(Version that) {
            if (that == null) return 1;
            String[] thisParts = this.getVersion().split("\\.");
            String[] thatParts = that.getVersion().split("\\.");
            // The shorter version is padded with zeros, so "1.0" and "1" compare equal: 1 = 1,
            // then 0 = 0, giving 0.
            int length = Math.max(thisParts.length, thatParts.length);
            for (int i = 0; i < length; i++) {
                int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
                int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;
                if (thisPart < thatPart) return -1;
                if (thisPart > thatPart) return 1;
            }
            return 0;
        }

        @Override
        public boolean equals(Object that) {
            if (this == that) return true;
            if (that == null) return false;
            if (this.getClass() != that.getClass()) return false;
            // Equality follows compareVersion, so differently written but numerically equal
            // versions are equal.
            return this.compareVersion((Version) that) == 0;
        }

        @Override
        public int compareTo(Object that) {
            return this.compareVersion((Version) that);
        }
    }

    /**
     * Removes the stored key only when its file existed; if the path is recorded but the file is
     * gone, the entry stays.
     */
    public static void deleteCachedFile(String key) {
        String path = DriveManager.getInstance().getExtra(key);
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
                DriveManager.getInstance().removeExtra(key);
            }
        }
    }

    /**
     * Returns the path of a new temporary PDF in XwsClient's storage directory, or null when doc
     * is null or any step fails.
     */
    public static String saveTempCopy(PDFDoc doc) {
        String retval = null;
        if (null == doc) {
            return retval;
        }

        boolean locked = false;
        try {
            doc.t();  // lock
            // Set only after the locking call returns, so the finally block never releases a lock
            // that was not taken.
            locked = true;
            i_2.INSTANCE.b("xws", "doc locked");

            File file = File.createTempFile("tmp", ".pdf", XwsClient.instance.getStorageDir());
            String path = file.getAbsolutePath();

            byte[] bytes = doc.a(0L, null);
            final PDFDoc copy = new PDFDoc(bytes);
            try {
                copy.a(path, 0L, null);
            } catch (Exception e) {
                // The empty temp file is removed before rethrowing, so a failed save leaves no
                // file behind and retval stays null.
                file.delete();
                throw e;
            } finally {
                copy.a();
            }
            retval = path;

        } catch (PDFNetException x) {
            // PDFNetException is reported and other exceptions are dropped; in both cases the
            // method returns null.
            AppAnalytics.getInstance().recordException(x);
        } catch (Exception ignore) {
        } finally {
            if (locked) {
                ao.b(doc);
            }
        }

        return retval;
    }

    /**
     * Failures while reporting are swallowed so reporting never throws into the caller.
     */
    static void reportException(Exception x, String tag) {
        try {
            AppAnalytics.getInstance().recordException(x);
        } catch (Exception ignore) {
        }
    }

    static void reportError(XwsClient.XwsListener.Operation op, ShareError error) {
        if (null == error)
            return;

        // Network errors are never reported, and neither is a null error.
        if (ErrorType.Network == error.type)
            return;

        // A missing exception is replaced on the error object itself, so the caller's ShareError
        // is changed as well.
        if (null == error.exception)
            error.exception = new Exception("unspecified");

        try {
            AppAnalytics.getInstance().recordException(error.exception);
        } catch (Exception ignore) {
        }
    }
}
