/*
 * Builds the string-to-string parameter maps sent with analytics events. Each call returns a fresh
 * HashMap, so a caller may add entries without affecting other events. levelEventParams also adds
 * a device entry from ao.k(). linkEventParams puts "not_known" in place of the link when
 * ao.e(link) holds.
 */
package util;

import android.support.annotation.IntRange;

import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.d_2;

import java.util.HashMap;

public class AnalyticsParams extends d_2 {

    public static HashMap<String, String> levelEventParams(int level) {
        HashMap<String, String> params = new HashMap<>();
        params.put("level", String.valueOf(level));
        params.put("device", ao.k());
        return params;
    }

    public static HashMap<String, String> linkEventParams(boolean success, String link) {
        HashMap<String, String> params = new HashMap<>();
        if (ao.e(link)) {
            link = "not_known";
        }
        // The status text depends only on success: true gives "succeed" and false gives "failed",
        // whatever the link is.
        params.put("status", success ? "succeed" : "failed");
        params.put("link", link);
        return params;
    }

    public static HashMap<String, String> settingEventParams(String setting) {
        HashMap<String, String> params = new HashMap<>();
        params.put("setting", setting);
        return params;
    }

    /**
     * IntRange is checked by lint, not at run time. The stored value is screen plus one, so 0 is
     * sent as "1" and 5 as "6".
     */
    public static HashMap<String, String> screenEventParams(@IntRange(from = 0, to = 5) int screen) {
        HashMap<String, String> params = new HashMap<>();
        params.put("screen", String.valueOf(screen + 1));
        return params;
    }
}
