package oauth.client.exception;

/**
 * Thrown when a request's OAuth signature cannot be computed.
 */
public class OAuthSigningException extends Exception {

    public OAuthSigningException(Throwable cause) {
        super(cause);
    }
}
