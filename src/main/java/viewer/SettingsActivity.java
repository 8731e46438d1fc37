package viewer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.pelvivik.pdfconverter.pdf.editor.R;

/**
 * The settings screen, opened from the home screens' options menu: the About entry.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        addPreferencesFromResource(R.xml.settings);
    }
}
