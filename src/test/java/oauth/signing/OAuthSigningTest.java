/*
 * Checks the OAuth 1.0 signing pieces against published example values. The pieces are the
 * signature base string builder, the HMAC-SHA1 signer, and the header and URL signers that put a
 * finished signature on a request. Request is a minimal in-memory request that keeps the method, a
 * rewritable URL and a header map, so tests can read back what the signers wrote. The tests also
 * pin parameter encoding and sort order, URL normalization, and the failure on a relative URL.
 */
package oauth.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import oauth.client.exception.OAuthSigningException;
import oauth.client.http.OAuthParams;
import oauth.client.http.OAuthRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Expected values are the published ones: the photos.example.net request of OAuth Core 1.0
 * (Appendix A.5) and the examples of RFC 5849 §3.4.1.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthSigningTest {

    /**
     * url is not final because the URL signer rewrites it through setRequestUrl, and setHeader
     * stores into a map that the test reads afterwards.
     */
    static class Request implements OAuthRequest {
        final String method;
        String url;
        final Map<String, String> headers = new HashMap<String, String>();

        Request(String method, String url) {
            this.method = method;
            this.url = url;
        }

        @Override public String getMethod() { return method; }
        @Override public String getRequestUrl() { return url; }
        @Override public void setRequestUrl(String url) { this.url = url; }
        @Override public void setHeader(String name, String value) { headers.put(name, value); }
    }

    /**
     * Takes alternating names and values, so it needs an even number of arguments. Repeated names
     * become separate entries, as the two a3 values in the second test show.
     */
    private static OAuthParams params(String... pairs) {
        OAuthParams params = new OAuthParams();
        for (int i = 0; i < pairs.length; i += 2) {
            params.putParameter(pairs[i], pairs[i + 1], true);
        }
        return params;
    }

    @Test
    public void hmacSha1SignatureGoesIntoTheHeaderAndTheUrl() throws Exception {
        String url = "http://photos.example.net/photos?file=vacation.jpg&size=original";
        OAuthParams params = params("file", "vacation.jpg", "size", "original",
                "oauth_consumer_key", "dpx95u4j0o4d8s18", "oauth_token", "nnpp935s01sl7vtp",
                "oauth_signature_method", "HMAC-SHA1", "oauth_timestamp", "1191242096",
                "oauth_nonce", "kllo9940pd9333jh", "oauth_version", "1.0");
        params.putParameter("realm", "http://photos.example.net/", false);
        Request request = new Request("GET", url);

        // The base string is the method, the normalized URL and the sorted parameters, each
        // percent-encoded and joined with &. The query's file and size pairs appear once, sorted
        // among the oauth_ ones, and realm is left out.
        assertEquals("GET&http%3A%2F%2Fphotos.example.net%2Fphotos&file%3Dvacation.jpg%26oauth_consumer_key%3Ddpx95u4j0o4d8s18"
                        + "%26oauth_nonce%3Dkllo9940pd9333jh%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D1191242096"
                        + "%26oauth_token%3Dnnpp935s01sl7vtp%26oauth_version%3D1.0%26size%3Doriginal",
                new SignatureBaseBuilder(request, params).buildBaseString());

        // The HMAC key is enc(first field)&enc(second field): the spec's consumer secret and token secret.
        HmacSha1Signer signer = new HmacSha1Signer();
        signer.setConsumerKey("kd94hf93k423kf44");
        signer.setConsumerSecret("pfsferu6ol9j7j98");
        // sign builds the base string itself from the request and params and returns the encoded
        // digest.
        String signature = signer.sign(request, params);
        assertEquals("tR3+Ty81lMeYAr/Fid0kMTYa/WM=", signature);

        // realm comes first, then the oauth_ parameters in name order with the signature among
        // them, each value percent-encoded inside quotes. The query's file and size pairs are not
        // included.
        String header = "OAuth realm=\"http://photos.example.net/\", oauth_consumer_key=\"dpx95u4j0o4d8s18\", "
                + "oauth_nonce=\"kllo9940pd9333jh\", oauth_signature=\"tR3%2BTy81lMeYAr%2FFid0kMTYa%2FWM%3D\", "
                + "oauth_signature_method=\"HMAC-SHA1\", oauth_timestamp=\"1191242096\", "
                + "oauth_token=\"nnpp935s01sl7vtp\", oauth_version=\"1.0\"";
        assertEquals(header, new HeaderSigner().sign(signature, request, params));
        // Besides returning the header value, HeaderSigner sets it as Authorization on the
        // request.
        assertEquals(header, request.headers.get("Authorization"));

        // The oauth_ parameters and the signature are appended to the existing query with &, and
        // realm and the query's own pairs are not added again.
        String signedUrl = url + "&oauth_consumer_key=dpx95u4j0o4d8s18&oauth_nonce=kllo9940pd9333jh"
                + "&oauth_signature=tR3%2BTy81lMeYAr%2FFid0kMTYa%2FWM%3D&oauth_signature_method=HMAC-SHA1"
                + "&oauth_timestamp=1191242096&oauth_token=nnpp935s01sl7vtp&oauth_version=1.0";
        assertEquals(signedUrl, new UrlSigner().sign(signature, request, params));
        assertEquals(signedUrl, request.getRequestUrl());
        // The signature is written only into the output, never into params.
        assertFalse(params.containsKey("oauth_signature"));

        // With no query in the URL, the signer starts one with ?. With empty params it appends
        // only the encoded signature.
        Request bare = new Request("GET", "http://photos.example.net/photos");
        assertEquals("http://photos.example.net/photos?oauth_signature=s%3D",
                new UrlSigner().sign("s=", bare, new OAuthParams()));
    }

    @Test
    public void parametersAreEncodedAndSortedByNameThenValue() throws Exception {
        // RFC 5849 §3.4.1.1; realm and oauth_signature stay out of the base string.
        OAuthParams params = params("b5", "=%3D", "a3", "a", "c@", "", "a2", "r b",
                "oauth_consumer_key", "9dagj38o78pch4q4", "oauth_token", "kkg2d1bg8f75shh5",
                "oauth_signature_method", "HMAC-SHA1", "oauth_timestamp", "137131201",
                "oauth_nonce", "7d8f3e4a", "c2", "", "a3", "2 q",
                "realm", "Example", "oauth_signature", "bYT5CMsGcbgUdFHObYMEfcx6bsw=");
        Request request = new Request("POST", "http://example.com/request?b5=%3D%253D&a3=a&c%40=&a2=r%20b");
        // Shows encoding applied twice: the value =%3D becomes %3D%253D in the parameter list and
        // %253D%25253D in the base string. Pairs sort by encoded name and then by value, so
        // a3=2%20q comes before a3=a. Only the params are used, not the URL's query, which is why
        // a3 appears twice rather than three times.
        assertEquals("POST&http%3A%2F%2Fexample.com%2Frequest&a2%3Dr%2520b%26a3%3D2%2520q%26a3%3Da%26b5%3D%253D%25253D"
                        + "%26c%2540%3D%26c2%3D%26oauth_consumer_key%3D9dagj38o78pch4q4%26oauth_nonce%3D7d8f3e4a"
                        + "%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D137131201%26oauth_token%3Dkkg2d1bg8f75shh5",
                new SignatureBaseBuilder(request, params).buildBaseString());

        // a skipped name sorted first leaves no separator in front of the next pair
        assertEquals("size=original", new SignatureBaseBuilder(request, params("realm", "Example", "size", "original")).normalizeParams());

        // Only letters, digits and "-._~" stay; '*', '+', space and UTF-8 bytes are escaped.
        assertEquals("q=a%2Ab~c%2Bd%20e-%C3%A9._",
                new SignatureBaseBuilder(request, params("q", "a*b~c+d e-\u00e9._")).normalizeParams());
    }

    @Test
    public void urlIsNormalizedAndARelativeUrlFails() throws Exception {
        // RFC 5849 §3.4.1.2: scheme and host lower-cased, default port, query and fragment dropped.
        assertEquals("http://example.com/r%20v/X",
                new SignatureBaseBuilder(new Request("GET", "HTTP://EXAMPLE.COM:80/r%20v/X?id=123"), null).normalizeUrl());
        // http on port 80 loses the port while the path keeps its escapes and case, and a
        // non-default port such as 8080 is kept along with the path's slash.
        assertEquals("https://www.example.net:8080/",
                new SignatureBaseBuilder(new Request("GET", "https://www.example.net:8080/?q=1"), null).normalizeUrl());
        // The default https port and the fragment are dropped, and the empty path becomes /.
        assertEquals("https://example.com/",
                new SignatureBaseBuilder(new Request("GET", "https://example.com:443#top"), null).normalizeUrl());

        HmacSha1Signer signer = new HmacSha1Signer();
        signer.setConsumerKey("cs");
        // An empty secret is accepted here, so the expected failure can only come from the URL.
        signer.setConsumerSecret("");
        try {
            signer.sign(new Request("GET", "/photos?size=original"), new OAuthParams());
            fail("a relative URL has no scheme or host to sign");
        } catch (OAuthSigningException expected) {
        }
    }
}
