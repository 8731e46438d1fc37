package util;

import android.content.Context;
import android.os.SystemClock;

import com.soldebex.demo.utils.i_2;
import com.soldebex.pdf.utils.c_2;

import java.util.HashMap;

/**
 * The app's analytics handler, registered by AppHelper.init. Events and exceptions go to the log.
 */
public class AppAnalytics extends c_2 {

    private static final String TAG = "AppAnalytics";

    private static AppAnalytics sInstance;

    private final HashMap<Integer, Long> timers = new HashMap<>();

    public static void setInstance(AppAnalytics analytics) {
        sInstance = analytics;
    }

    public static AppAnalytics getInstance() {
        return sInstance;
    }

    public void initAnalytics(Context context) {
        i_2.INSTANCE.c(TAG, "analytics started for " + context.getPackageName());
    }

    public void logException(Exception e) {
        a(e);
    }

    public void logException(Exception e, String details) {
        a(e, details);
    }

    public void logCategorizedEvent(int category, String action, int label) {
        i_2.INSTANCE.b(TAG, "event " + category + " " + action + " (" + label + ")");
    }

    public void logEvent(int category, String action) {
        i_2.INSTANCE.b(TAG, "event " + category + " " + action);
    }

    public void logValuedEvent(int category, String action, int label, Long value) {
        i_2.INSTANCE.b(TAG, "event " + category + " " + action + " (" + label + ") = " + value);
    }

    public void sendEvent(int eventId) {
        i_2.INSTANCE.b(TAG, "event " + eventId);
    }

    public void logEvent(int eventId, HashMap<String, String> params) {
        a(eventId, params);
    }

    /**
     * Starts timing a screen; stopTimer logs how long it showed.
     */
    public void startTimer(int screenEventId) {
        timers.put(screenEventId, SystemClock.elapsedRealtime());
    }

    public void stopTimer(int screenEventId) {
        Long start = timers.remove(screenEventId);
        if (start != null) {
            i_2.INSTANCE.b(TAG, "screen " + screenEventId + " shown " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    /**
     * The event id of the onboarding page (111 is the first page's).
     */
    public int getScreenEventId(int page) {
        return 111 + page;
    }

    public void recordException(Exception e) {
        a(e);
    }

    public void sendException(Exception e) {
        a(e);
    }
}
