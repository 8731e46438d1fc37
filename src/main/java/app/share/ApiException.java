package app.share;

/**
 * A failed call to the sharing server or a failed share step. The error is never null and keeps
 * the cause as its exception.
 */
public class ApiException extends Exception {

    public ShareError error;

    public ApiException(ShareError.ErrorType type, Exception cause) {
        super(cause);
        error = new ShareError(type);
        error.exception = cause;
    }
}
