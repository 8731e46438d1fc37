package com.pelvivik.pdfconverter.pdf.editor.chipsinput.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * The sheet's helpers: its log, the contacts permission and the events it sends to JavaScript.
 */
public class AppLogger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static boolean hasContactPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Emits the event to JavaScript's listeners, through the activity's React context.
     */
    public static void sendEvent(Activity activity, String eventName, WritableMap params) {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = new ReactContext(activity)
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        if (emitter != null) {
            emitter.emit(eventName, params);
        } else {
            log("AppLogger", "no JavaScript listens to " + eventName);
        }
    }

    /**
     * The "share with people" title leads to the contacts, so it shows only while they may be read.
     */
    public static boolean shouldHideShareTitle(Context context) {
        return !hasContactPermission(context);
    }
}
