// Stands in for React Native's bridge: a map that native code hands to JavaScript; its text is the
// map as JSON.
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableMap {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Only strings, arrays and maps can be put in this stub; React Native's WritableMap also takes
     * booleans, numbers and null.
     */
    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putArray(String key, WritableArray value) {
        values.put(key, value);
    }

    public void putMap(String key, WritableMap value) {
        values.put(key, value);
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof WritableMap) {
                    value = ((WritableMap) value).toJson();
                } else if (value instanceof WritableArray) {
                    value = ((WritableArray) value).toJson();
                }
                json.put(entry.getKey(), value == null ? JSONObject.NULL : value);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
