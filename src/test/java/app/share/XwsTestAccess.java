package app.share;

/**
 * Lets a test start the sharing client anew, as a new run of the app does.
 */
public class XwsTestAccess {

    public static void reset() {
        XwsClient.instance = null;
    }
}
