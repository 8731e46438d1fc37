/*
 * Checks the define and translate dialogs reached from a text selection in the viewer. Each test
 * runs against a local DictionaryServer that it starts and stops, and whose URL is stored in
 * AppPrefs before the activity is built. choose() writes a one-line PDF, opens it through a VIEW
 * intent, turns word positions into screen points with at(), simulates a long press and drag, and
 * picks a quick-menu item. body() and waitFor then block until the dialog's asynchronous content
 * has arrived.
 */
package viewer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static viewer.RecordingMainActivity.idle;
import static viewer.RecordingMainActivity.waitFor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelvivik.pdfconverter.pdf.editor.R;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.tools.s;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;

import servers.DictionaryServer;
import util.AppPrefs;
import viewer.RecordingMainActivity;
import viewer.TabbedHostFragment;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTranslatorDialogTest {

    /**
     * Started fresh for each test. The error test also sets its holdLanguages and calls
     * releaseLanguages.
     */
    private DictionaryServer server;

    @Before
    public void setUp() throws Exception {
        server = DictionaryServer.start();
        Context context = RuntimeEnvironment.getApplication();
        AppPrefs.setDictionaryUrl(context, server.getUrl());
        AppPrefs.setOnboardingShown(context, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The text drawn into the PDF. at() measures word offsets on this same string, so the two must
     * match.
     */
    private static final String LINE = "My dogs say hello world one two three";
    /**
     * Helvetica is one of the standard 14 fonts, so the same metrics that place the text can find
     * the words again.
     */
    private static final PDType1Font FONT = new PDType1Font(Standard14Fonts.FontName.HELVETICA);

    /**
     * Where the word of the line is on the screen (the middle of its letters).
     */
    private static float[] at(PDFViewCtrl view, String word) throws Exception {
        // Widths come in thousandths of the font size. For "dogs", the prefix "My " is 833 + 500 +
        // 278 = 1611 units, which is 19.332 points at size 12.
        float before = FONT.getStringWidth(LINE.substring(0, LINE.indexOf(word))) / 1000 * 12;
        // x is the line start 72, plus that offset, plus half the word's width at size 12 (hence
        // 6), which lands on the middle of the word. y 704 lies 4 points above the baseline at
        // 700, inside the letters.
        double[] point = view.convPagePtToScreenPt(72 + before + FONT.getStringWidth(word) / 1000 * 6, 704, 1);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new float[]{(float) point[0] + location[0], (float) point[1] + location[1]};
    }

    /**
     * A PDF of the line, opened in the viewer from the app's start: a long press on the first word,
     * a drag on to the last, and the quick menu's item chosen; the dialog that follows.
     */
    private static Dialog choose(String first, String last, int quickMenuItem) throws Exception {
        // The file goes in the cache directory and is opened straight from a file Uri rather than
        // through Folders.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "text.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(FONT, 12);
                // The text starts at 72, 700 in PDF points, the same origin at() measures from.
                content.newLineAtOffset(72, 700);
                content.showText(LINE);
                content.endText();
            }
            document.save(file);
        }
        RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        idle();
        PDFViewCtrl view = ((TabbedHostFragment) activity.getSupportFragmentManager().findFragmentByTag("viewer")).E().A();
        float[] from = at(view, first), to = at(view, last);
        long down = SystemClock.uptimeMillis();
        // All three events share the same down time, so they form one gesture. The move and the up
        // carry the last word's point to stretch the selection.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        // One second of main-looper time passes without movement, so the press counts as a long
        // press on the first word before the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to[0], to[1], 0));
        // The selection's quick menu is the latest popup menu. Its item is run by id with no
        // flags, and the dialog this opens is what choose() returns.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(quickMenuItem, 0);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The dialog's body once it has loaded.
     */
    private static String body(Dialog dialog) throws InterruptedException {
        TextView body = dialog.findViewById(R.id.dialog_dictionary_translator_text_body);
        // The body is filled once the server answers, so the test waits until it is visible and
        // non-empty before reading it.
        waitFor(() -> body.getVisibility() == View.VISIBLE && body.getText().length() > 0);
        return body.getText().toString();
    }

    @Test
    public void aWordIsDefinedWithItsNumberedWordNetSenses() throws Exception {
        String body = body(choose("dogs", "dogs", R.id.qm_define));

        // Senses are grouped by part of speech and numbered from 1, with two spaces after the
        // colon. Sense 2 and the verb group must follow.
        assertTrue(body, body.startsWith("noun\n\n1:  a member of the genus Canis"));
        assertTrue(body, body.contains("\n\n2:  ") && body.contains("verb\n\n1:  go after with the intent to catch"));
    }

    @Test
    public void anEnglishPhraseIsTranslatedIntoTheDefaultFrenchThenIntoSpanish() throws Exception {
        Dialog dialog = choose("hello", "world", R.id.qm_translate);
        TextView heading = dialog.findViewById(R.id.dialog_dictionary_translator_word);
        android.widget.Spinner target = dialog.findViewById(R.id.dialog_dictionary_translator_target_lang_spinner);
        // English to French by way of Spanish, with the language pickers
        assertEquals("salut Monde", body(dialog));
        // The target spinner must show three languages, and the word heading must be hidden after
        // a successful translation.
        waitFor(() -> target.isShown() && target.getCount() == 3);
        assertEquals(View.GONE, heading.getVisibility());

        // Choosing position 1 translates the phrase again, and the check waits for the body to
        // read the Spanish result.
        target.setSelection(1);
        TextView body = dialog.findViewById(R.id.dialog_dictionary_translator_text_body);
        waitFor(() -> body.isShown() && body.getText().toString().equals("hola Mundo"));
    }

    @Test
    public void aTranslationAfterAnErrorHidesTheErrorHeading() throws Exception {
        // German, chosen before, which no installed pair reaches: the error; then Spanish, picked in the spinner
        s.getToolPreferences(RuntimeEnvironment.getApplication()).edit().putString("translation_target_language_code", "de").apply();
        // The server's language list is held until the error heading has been seen. Releasing it
        // then lets the spinner fill with three entries.
        server.holdLanguages = true;
        Dialog dialog = choose("hello", "world", R.id.qm_translate);
        TextView heading = dialog.findViewById(R.id.dialog_dictionary_translator_word);
        waitFor(() -> heading.getVisibility() == View.VISIBLE);
        server.releaseLanguages();
        android.widget.Spinner target = dialog.findViewById(R.id.dialog_dictionary_translator_target_lang_spinner);
        waitFor(() -> target.isShown() && target.getCount() == 3);
        target.setSelection(1);
        TextView body = dialog.findViewById(R.id.dialog_dictionary_translator_text_body);
        waitFor(() -> body.isShown() && body.getText().toString().equals("hola Mundo"));
        // The heading shown for the German error must be hidden again once the Spanish translation
        // arrives.
        assertEquals(View.GONE, heading.getVisibility());
    }

    @Test
    public void moreWordsThanTheLimitGiveTheLimitMessage() throws Exception {
        // "one two three" is three words, past the two-word limit, so an alert with the limit text
        // comes up instead of the translator. startsWith allows more text after the sentence.
        Dialog dialog = choose("one", "three", R.id.qm_translate);

        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Select at most two words and 75 characters to translate."));
    }
}
