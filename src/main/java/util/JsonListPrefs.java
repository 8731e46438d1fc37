/*
 * Extends s with a one-time move of an older list format and with element converters that produce
 * CloudFileInfo objects. The first call to a(prefs) reads a JSON array stored under the inherited
 * key a. It hands each element's JSON text and index to a(prefs, String, int), removes the old
 * key, and then lets the superclass continue. Both a(e_2) and a(JSONObject) wrap their input in a
 * CloudFileInfo.
 */
package util;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.c_2;
import com.soldebex.pdf.utils.s;

import file.info.CloudFileInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonListPrefs extends s {

    private boolean mMigrated;

    protected JsonListPrefs(String name, int max) {
        super(name, max);
    }

    @Override
    protected void a(@NonNull SharedPreferences prefs) {
        // mMigrated is set before any work and belongs to this instance, so this instance never
        // retries a failed parse. Removing the key afterwards also stops later instances from
        // finding the old list.
        if (!mMigrated) {
            // Migrate old list to new list
            mMigrated = true;
            String oldListString = prefs.getString(a, "");
            if (!ao.e(oldListString)) {
                try {
                    JSONArray jsonArray = new JSONArray(oldListString);
                    for (int i = 0, length = jsonArray.length(); i < length; ++i) {
                        // Each element has its own try, so a bad entry is passed to c_2.a().a(e)
                        // and skipped while the rest still move over.
                        try {
                            a(prefs, jsonArray.getJSONObject(i).toString(), i);
                        } catch (Exception e) {
                            c_2.a().a(e);
                        }
                    }
                } catch (Exception e) {
                    c_2.a().a(e);
                }
                // Runs whether parsing succeeded or failed, so a stored string that is not a JSON
                // array is dropped rather than kept.
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(a);
                editor.apply();
            }
        }
        // Runs on every call, whether or not a migration happened.
        super.a(prefs);
    }

    @Override
    @Nullable
    protected e_2 a(@Nullable e_2 fileInfo) {
        // A null input gives null rather than a CloudFileInfo.
        if (fileInfo == null) {
            return null;
        }
        return new CloudFileInfo(fileInfo);
    }

    @Override
    protected e_2 a(JSONObject jsonObj) {
        return new CloudFileInfo(jsonObj);
    }

}
