/*
 * Describes a failure in the share process: a broad error type, an optional server error code, the
 * causing exception and the affected document.
 */
package app.share;

/**
 * Information about problems in the share process
 */
public class ShareError {
    /**
     * List of exception types
     */
    public enum ErrorType {
        Network,
        Server,
        Conversion,
        FileNotFound,
        Storage,
        BadRequest,
        NotFound,
        Internal
    }

    /**
     * Each constant carries its numeric server code in the private code field.
     */
    public enum ServerErrorCode {
        AccountNotFound(1101),
        InvalidPassword(1102),
        GoogleProfileError(1110),
        InvalidParameters(1111),
        AccountAlreadyExists(1201);

        private int code;

        ServerErrorCode(int code) {
            this.code = code;
        }
    }

    public ErrorType type;

    public ServerErrorCode subtype;

    public Exception exception;

    public SharedDocument document;

    /**
     * Both checks delegate to the client's update status rather than to the error's own type.
     */
    public boolean canRetry() {
        return XwsClient.instance.isUpdateAvailable();
    }

    public boolean canDismiss() {
        return XwsClient.instance.isUpdateRequired();
    }

    ShareError(ErrorType type) {
        this.type = type;
    }

    ShareError(ErrorType type, ServerErrorCode subtype) {
        this.type = type;
        this.subtype = subtype;
    }
}
