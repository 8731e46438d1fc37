// Stands in for the maker's tools library: the file list kept in shared preferences
// (favourites, recent files), newest first and capped at its maximum. util.JsonListPrefs extends it.
package com.soldebex.pdf.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.soldebex.pdf.model.e_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public abstract class s {

    private static final String KEY_FILES = "files";

    /**
     * The key under which an older version kept the whole list as one JSON array.
     */
    protected String a = "prefs_files";

    private final String mPrefsName;
    private final int mMax;

    public s(String prefsName, int max) {
        mPrefsName = prefsName;
        mMax = max;
    }

    /**
     * The entries, newest first.
     */
    public synchronized ArrayList<e_2> a(Context context) {
        SharedPreferences prefs = prefs(context);
        a(prefs);
        return read(prefs);
    }

    /**
     * Adds the entry first; an entry for the same file moves up, and the oldest past the maximum go.
     */
    public synchronized void d(Context context, e_2 fileInfo) {
        e_2 entry = a(fileInfo);
        if (entry == null) {
            return;
        }
        ArrayList<e_2> list = a(context);
        remove(list, entry);
        list.add(0, entry);
        write(prefs(context), list);
    }

    public synchronized void c(Context context, e_2 fileInfo) {
        ArrayList<e_2> list = a(context);
        if (remove(list, fileInfo) != null) {
            write(prefs(context), list);
        }
    }

    public synchronized boolean a(Context context, e_2 fileInfo) {
        return find(a(context), fileInfo) >= 0;
    }

    /**
     * The stored entry for the same file (with its last page, zoom...), or null.
     */
    public synchronized e_2 b(Context context, e_2 fileInfo) {
        ArrayList<e_2> list = a(context);
        int index = find(list, fileInfo);
        return index < 0 ? null : list.get(index);
    }

    /**
     * Runs before each read: the hook where a subclass moves a list of an older version into this
     * one, through {@link #a(SharedPreferences, String, int)}.
     */
    protected void a(SharedPreferences prefs) {
    }

    /**
     * Puts one entry, given as JSON, at the index.
     */
    protected e_2 a(SharedPreferences prefs, String json, int index) throws JSONException {
        e_2 entry = a(new JSONObject(json));
        ArrayList<e_2> list = read(prefs);
        remove(list, entry);
        list.add(Math.min(index, list.size()), entry);
        write(prefs, list);
        return entry;
    }

    /**
     * The entry as this list keeps it.
     */
    protected e_2 a(e_2 fileInfo) {
        return fileInfo;
    }

    /**
     * An entry read back from its JSON.
     */
    protected e_2 a(JSONObject json) {
        return new e_2(json);
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE);
    }

    private ArrayList<e_2> read(SharedPreferences prefs) {
        ArrayList<e_2> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_FILES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(a(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            c_2.a().a(e);
        }
        return list;
    }

    private void write(SharedPreferences prefs, ArrayList<e_2> list) {
        while (list.size() > mMax) {
            list.remove(list.size() - 1);
        }
        Gson gson = new Gson();
        JSONArray array = new JSONArray();
        try {
            for (e_2 entry : list) {
                array.put(new JSONObject(gson.toJson(entry)));
            }
        } catch (JSONException e) {
            c_2.a().a(e);
            return;
        }
        prefs.edit().putString(KEY_FILES, array.toString()).apply();
    }

    private static int find(ArrayList<e_2> list, e_2 fileInfo) {
        if (fileInfo == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            e_2 entry = list.get(i);
            if (entry.getType() == fileInfo.getType()
                    && entry.getAbsolutePath().equals(fileInfo.getAbsolutePath())) {
                return i;
            }
        }
        return -1;
    }

    private static e_2 remove(ArrayList<e_2> list, e_2 fileInfo) {
        int index = find(list, fileInfo);
        return index < 0 ? null : list.remove(index);
    }
}
