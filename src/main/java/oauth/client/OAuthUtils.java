package oauth.client;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encoding and URL helpers of the OAuth 1.0 client.
 */
public final class OAuthUtils {

    private static final String TAG = "OAuth";

    private OAuthUtils() {
    }

    /** Logs a signing step (base string, header) when debug logging is on for the "OAuth" tag. */
    public static void debug(String label, String value) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, label + ": " + value);
        }
    }

    /**
     * Percent-encodes UTF-8 text as RFC 3986 says for OAuth: letters, digits and "-._~" stay, every
     * other byte becomes %XX. Null gives "".
     */
    public static String percentEncode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /** Adds an encoded query pair to a URL, after '?' or, if the URL has a query, after '&'. */
    public static String appendQueryParameter(String url, String pair) {
        return url + (url.indexOf('?') >= 0 ? '&' : '?') + pair;
    }
}
