package util;

import android.util.Log;

import com.soldebex.demo.utils.i_2;

/**
 * Records the app's detailed events (to the log) and writes out exception details.
 */
public class AnalyticsManager {

    private static final String TAG = "AnalyticsManager";

    private static final AnalyticsManager INSTANCE = new AnalyticsManager();

    public static AnalyticsManager getInstance() {
        return INSTANCE;
    }

    /**
     * The exception's stack trace as text.
     */
    public static String getExceptionDetails(Exception e) {
        return Log.getStackTraceString(e);
    }

    public void recordDetailedEvent(int event, String status, String destination) {
        i_2.INSTANCE.b(TAG, "event " + event + ": " + status + " -> " + destination);
    }

    public void recordEvent(int event, int value, String destination) {
        i_2.INSTANCE.b(TAG, "event " + event + " = " + value + " -> " + destination);
    }
}
