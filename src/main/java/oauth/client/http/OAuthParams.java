package oauth.client.http;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import oauth.client.OAuthUtils;

/**
 * The parameters of a request (query, form body and OAuth protocol parameters). Names and values are
 * kept percent-encoded, names in ascending byte order and each name's values likewise, which is the
 * order the signature base string wants.
 */
public class OAuthParams {

    private final TreeMap<String, SortedSet<String>> params = new TreeMap<String, SortedSet<String>>();

    /**
     * Adds a value under a name; a name may hold several values.
     * @param percentEncode true when the name and value are given plain and must be encoded here
     */
    public void putParameter(String key, String value, boolean percentEncode) {
        if (percentEncode) {
            key = OAuthUtils.percentEncode(key);
            value = OAuthUtils.percentEncode(value);
        }
        SortedSet<String> values = params.get(key);
        if (values == null) {
            values = new TreeSet<String>();
            params.put(key, values);
        }
        values.add(value);
    }

    public boolean containsKey(String key) {
        return params.containsKey(key);
    }

    /** The encoded names, sorted. */
    public Set<String> keySet() {
        return params.keySet();
    }

    /**
     * A copy holding only the OAuth protocol parameters (names starting with "oauth_"): what goes
     * into the Authorization header or is added to the request URL.
     */
    public OAuthParams copy() {
        OAuthParams copy = new OAuthParams();
        for (Map.Entry<String, SortedSet<String>> entry : params.entrySet()) {
            if (entry.getKey().startsWith("oauth_")) {
                copy.params.put(entry.getKey(), new TreeSet<String>(entry.getValue()));
            }
        }
        return copy;
    }

    /** The parameter as an Authorization header element: name="value". */
    public String getHeaderElement(String key) {
        SortedSet<String> values = params.get(key);
        return key + "=\"" + (values == null ? "" : values.first()) + "\"";
    }

    /**
     * The parameter as query pairs, name=value, one per value joined with '&'.
     * @param percentEncode true when the name is given plain and must be encoded to be found
     */
    public String toQueryPair(String key, boolean percentEncode) {
        if (percentEncode) {
            key = OAuthUtils.percentEncode(key);
        }
        SortedSet<String> values = params.get(key);
        if (values == null) {
            return key + "=";
        }
        StringBuilder builder = new StringBuilder();
        for (Iterator<String> iter = values.iterator(); iter.hasNext(); ) {
            builder.append(key).append('=').append(iter.next());
            if (iter.hasNext()) {
                builder.append('&');
            }
        }
        return builder.toString();
    }

    /** The query pairs of a name taken from {@link #keySet()}. */
    public String toQueryString(String key) {
        return toQueryPair(key, false);
    }
}
