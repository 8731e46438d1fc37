// Stands in for React Native's bridge: an array that native code hands to JavaScript; its text is
// the array as JSON.
package com.facebook.react.bridge;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class WritableArray {

    private final List<WritableMap> maps = new ArrayList<>();

    public void pushMap(WritableMap map) {
        maps.add(map);
    }

    JSONArray toJson() {
        JSONArray json = new JSONArray();
        for (WritableMap map : maps) {
            json.put(map.toJson());
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
