package oauth.client.http;

/**
 * The request an OAuth signer reads and writes: the app's HTTP request type implements it.
 */
public interface OAuthRequest {

    /** The HTTP method, for example "GET". */
    String getMethod();

    /** The full request URL, query included. */
    String getRequestUrl();

    void setRequestUrl(String url);

    void setHeader(String name, String value);
}
