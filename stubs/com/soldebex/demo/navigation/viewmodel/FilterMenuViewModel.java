// Stands in for the maker's demo library: the state of a list's file-type filter menu (all types, or
// some of PDF, office documents and images), kept in the settings under the list's key.
package com.soldebex.demo.navigation.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FilterMenuViewModel extends AndroidViewModel {

    /**
     * What the menu's screen hears when the choice changes.
     */
    public interface a_2 {
        /**
         * The type's menu item is checked or not.
         */
        void a(int type, boolean checked);

        /**
         * The "all" menu item is checked or not.
         */
        void a(boolean checked);

        /**
         * The list shows the type or not.
         */
        void b(int type, boolean shown);
    }

    private static final List<List<String>> TYPES = Arrays.asList(
            Arrays.asList("pdf"),
            Arrays.asList("doc", "docx", "ppt", "pptx", "xls", "xlsx"),
            Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "tif", "tiff"));

    private String mKey;
    private a_2 mCallback;
    private final boolean[] mChecked = new boolean[TYPES.size()];

    public FilterMenuViewModel(Application application) {
        super(application);
    }

    /**
     * The type (0 PDF, 1 office document, 2 image) of a file name, -1 for another.
     */
    public static int getFileType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (int type = 0; type < TYPES.size(); type++) {
            if (TYPES.get(type).contains(extension)) {
                return type;
            }
        }
        return -1;
    }

    /**
     * The types the list under the key shows.
     */
    public static boolean[] getShownTypes(Context context, String key) {
        String checked = PreferenceManager.getDefaultSharedPreferences(context).getString("file_type_filter_" + key, "");
        boolean[] shown = new boolean[TYPES.size()];
        for (int type = 0; type < shown.length; type++) {
            shown[type] = checked.isEmpty() || checked.indexOf('0' + type) >= 0;
        }
        return shown;
    }

    /**
     * Takes the choice saved under the key and tells it to the callback.
     */
    public void a(String key, a_2 callback) {
        mKey = key;
        mCallback = callback;
        String checked = PreferenceManager.getDefaultSharedPreferences(getApplication()).getString("file_type_filter_" + key, "");
        for (int type = 0; type < mChecked.length; type++) {
            mChecked[type] = checked.indexOf('0' + type) >= 0;
        }
        update();
    }

    /**
     * Checks or unchecks the type; from "all", the type alone is chosen.
     */
    public void a(int type) {
        mChecked[type] = !mChecked[type];
        update();
    }

    /**
     * Chooses all types.
     */
    public void b() {
        Arrays.fill(mChecked, false);
        update();
    }

    private void update() {
        StringBuilder checked = new StringBuilder();
        for (int type = 0; type < mChecked.length; type++) {
            if (mChecked[type]) {
                checked.append(type);
            }
        }
        // none or every type checked is "all"
        boolean all = checked.length() == 0 || checked.length() == mChecked.length;
        if (all) {
            Arrays.fill(mChecked, false);
            checked.setLength(0);
        }
        PreferenceManager.getDefaultSharedPreferences(getApplication()).edit()
                .putString("file_type_filter_" + mKey, checked.toString()).apply();
        if (mCallback == null) {
            return;
        }
        for (int type = 0; type < mChecked.length; type++) {
            mCallback.a(type, mChecked[type]);
        }
        mCallback.a(all);
        for (int type = 0; type < mChecked.length; type++) {
            mCallback.b(type, all || mChecked[type]);
        }
    }
}
