package lifecycle;

/**
 * Knows whether the app's screens are in the foreground.
 */
public class ForegroundMonitor {

    private static final ForegroundMonitor INSTANCE = new ForegroundMonitor();

    private volatile boolean mInForeground;

    public static ForegroundMonitor getInstance() {
        return INSTANCE;
    }

    public void setInForeground(boolean inForeground) {
        mInForeground = inForeground;
    }
}
