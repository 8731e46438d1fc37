package viewer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static viewer.RecordingMainActivity.idle;
import static viewer.RecordingMainActivity.waitFor;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelvivik.pdfconverter.pdf.editor.R;
import com.soldebex.pdf.tools.s;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import servers.DictionaryServer;
import util.AppPrefs;
import viewer.DocumentTabFragment;
import viewer.RecordingMainActivity;
import viewer.TabbedHostFragment;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTranslatorDialogTest {

    private DictionaryServer server;

    @Before
    public void setUp() throws Exception {
        server = DictionaryServer.start();
        Context context = RuntimeEnvironment.getApplication();
        AppPrefs.setDictionaryUrl(context, server.getUrl());
        AppPrefs.setOnboardingShown(context, true);
        // the languages the user chose before
        s.getToolPreferences(context).edit().putString("translation_target_language_code", "es").apply();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A document open in the viewer, and the text chosen from its selection's quick menu (Define
     * or Translate); the dialog that follows.
     */
    private static Dialog choose(String text, boolean define) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "text.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(file);
        }
        RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        activity.a(file, "");
        idle();
        TabbedHostFragment viewer = (TabbedHostFragment) activity.getSupportFragmentManager().findFragmentByTag("viewer");
        ((DocumentTabFragment) viewer.E()).a(text, null, define);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The dialog's body once it has loaded.
     */
    private static String body(Dialog dialog) throws InterruptedException {
        TextView body = dialog.findViewById(R.id.dialog_dictionary_translator_text_body);
        waitFor(() -> body.getVisibility() == View.VISIBLE && body.getText().length() > 0);
        return body.getText().toString();
    }

    @Test
    public void aWordIsDefinedWithItsNumberedWordNetSenses() throws Exception {
        String body = body(choose("dogs", true));

        assertTrue(body, body.startsWith("noun\n\n1:  a member of the genus Canis"));
        assertTrue(body, body.contains("\n\n2:  ") && body.contains("verb\n\n1:  go after with the intent to catch"));
    }

    @Test
    public void anEnglishPhraseIsTranslatedIntoSpanish() throws Exception {
        assertEquals("hola Mundo", body(choose("hello world", false)));
    }

    @Test
    public void moreWordsThanTheLimitGiveTheLimitMessage() throws Exception {
        Dialog dialog = choose("one two three", false);

        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Select at most two words and 75 characters to translate."));
    }
}
