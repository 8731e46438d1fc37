/*
 * Opens the invite sheet from the home activity's options menu and clicks two of its rows by
 * label, checking the intent each one starts. The e-mail row must start an HTML e-mail for a
 * result, and the other-apps row a plain-text chooser.
 */
package viewer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelvivik.pdfconverter.pdf.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import viewer.CompleteReaderMainActivity;
import viewer.RecordingMainActivity;

/**
 * The invite sheet of the home screens' options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareSheetTest {

    @Test
    public void emailRowSendsHtmlAndOtherAppRowAChooser() {
        CompleteReaderMainActivity home = Robolectric.buildActivity(CompleteReaderMainActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_invite);
        // The sheet is a dialog, so it is the latest shown dialog. shareList is its RecyclerView
        // of rows.
        ShareSheet sheet = (ShareSheet) ShadowDialog.getLatestDialog();

        row(sheet.shareList, "E-mail").performClick();
        // The e-mail row starts its activity for a result, so getNextStartedActivityForResult is
        // the one to read. The body must be an HTML document holding the e-mail-tagged anchor.
        Intent email = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("text/html", email.getType());
        String html = email.getStringExtra(Intent.EXTRA_HTML_TEXT);
        assertTrue(html, html.startsWith("<html><body>") && html.contains("<a href=\"https://example.com/pdf-editor?src=email\">"));

        row(sheet.shareList, "Other apps").performClick();
        // The other-apps row starts a chooser around a text/plain SEND, whose text must end with
        // the share link after a space.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" https://example.com/pdf-editor?src=share"));
    }

    private static View row(RecyclerView list, String label) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Only laid-out children are scanned, so the rows must fit within the 2000-pixel height.
        // contentEquals compares the label with the TextView's CharSequence without converting it
        // first.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.textView);
            if (text != null && label.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        // A missing label fails the test with the label's name instead of returning a null row.
        throw new AssertionError("no row " + label);
    }
}
