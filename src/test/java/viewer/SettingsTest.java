/*
 * Drives Settings end to end under Robolectric. A click on the home activity's settings menu item
 * must start SettingsActivity, and that same intent is then used to build it. Its first list row
 * opens the About dialog, whose text is checked, and the dialog's negative button is expected to
 * put device details on the clipboard.
 */
package viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.widget.TextView;

import com.pelvivik.pdfconverter.pdf.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings, opened from the home screens' options menu, and its About entry.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void aboutShowsNameVersionAndBuildAndCopiesTheDeviceInfo() {
        CompleteReaderMainActivity home = Robolectric.buildActivity(CompleteReaderMainActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Row 0 must be the About entry. The dialog is then read back from the pref_about
        // preference itself, not from the latest shown dialog.
        shadowOf(settings.getListView()).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ((DialogPreference) settings.findPreference("pref_about")).getDialog();
        String about = ((TextView) dialog.findViewById(R.id.dialog_about_textview)).getText().toString();
        assertTrue(about, about.startsWith("PDF Editor®\nVersion 1.0\nBuild 1"));

        // The negative button is the copy action here. idle() lets the copy finish before the
        // clipboard is read, and the clip's first item must start with the year-class line and
        // hold a device line.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        RecordingMainActivity.idle();
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("YearClass: ") && copied.contains("\nDevice: "));
    }
}
