// Stands in for React Native's context: JavaScript can't run here, so the JavaScript modules it
// hands out are the ones that the host, playing the JavaScript side, registered.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {

    private static final Map<Class<?>, Object> JS_MODULES = new HashMap<>();

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * The host's implementation of a JavaScript module; null takes it away.
     */
    public static <T> void registerJSModule(Class<T> type, T module) {
        JS_MODULES.put(type, module);
    }

    /**
     * The JavaScript module of the type, or null when the host has none.
     */
    public <T> T getJSModule(Class<T> type) {
        return type.cast(JS_MODULES.get(type));
    }
}
