/*
 * A singleton that forwards event names, with their optional parameter maps, to i_2.INSTANCE.b
 * under one fixed tag; init and logError do nothing.
 */
package util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldebex.demo.utils.i_2;

import java.util.Map;

public class DebugLogger {

    private static final String TAG = "util.l";

    // Singleton thread-safe version
    private static class InstanceHolder {
        /**
         * Created when InstanceHolder is first used, on the first getInstance call, with class
         * initialisation making that happen once.
         */
        private static final DebugLogger INSTANCE = new DebugLogger();
    }

    public static DebugLogger getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void init(@NonNull Context context) {
        // Do nothings
    }

    public void setVersionName(String versionName) {
        i_2.INSTANCE.b(TAG, "setVersionName: " + versionName);
    }

    public void logError(Exception e, String errorMsg) {
        // Do nothings
    }

    /**
     * A null map logs the event name alone; otherwise the map's string form follows on a new line.
     * isVerboseEnabled is not read.
     */
    public void logWithParams(@NonNull String event, @Nullable Map<String, String> parameters, boolean isVerboseEnabled) {
        if (parameters == null) {
            i_2.INSTANCE.b(TAG, event);
        } else {
            i_2.INSTANCE.b(TAG, event + "\n" + parameters);
        }
    }

    /**
     * Same format as logWithParams, with "end " before the event name.
     */
    public void logEnd(@NonNull String event, @Nullable Map<String, String> parameters) {
        if (parameters == null) {
            i_2.INSTANCE.b(TAG, "end " + event);
        } else {
            i_2.INSTANCE.b(TAG, "end " + event + "\n" + parameters);
        }
    }
}
