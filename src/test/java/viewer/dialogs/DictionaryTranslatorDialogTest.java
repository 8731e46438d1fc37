package viewer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static viewer.RecordingMainActivity.waitFor;

import android.view.View;
import android.widget.TextView;

import com.pelvivik.pdfconverter.pdf.editor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.DictionaryServer;
import util.AppPrefs;
import viewer.RecordingMainActivity;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTranslatorDialogTest {

    private DictionaryServer server;

    @Before
    public void setUp() throws Exception {
        server = DictionaryServer.start();
        AppPrefs.setDictionaryUrl(RuntimeEnvironment.getApplication(), server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The dialog's body once it has loaded.
     */
    private static TextView show(String text, boolean define) throws InterruptedException {
        RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        DictionaryTranslatorDialog dialog = new DictionaryTranslatorDialog(activity, activity, text, define, null, "en", "es");
        dialog.show();
        TextView body = dialog.findViewById(R.id.dialog_dictionary_translator_text_body);
        waitFor(() -> body.getVisibility() == View.VISIBLE && body.getText().length() > 0);
        return body;
    }

    @Test
    public void aWordIsDefinedWithItsNumberedWordNetSenses() throws Exception {
        String body = show("dogs", true).getText().toString();

        assertTrue(body, body.startsWith("noun\n\n1:  a member of the genus Canis"));
        assertTrue(body, body.contains("\n\n2:  ") && body.contains("verb\n\n1:  go after with the intent to catch"));
    }

    @Test
    public void anEnglishPhraseIsTranslatedIntoSpanish() throws Exception {
        assertEquals("hola Mundo", show("hello world", false).getText().toString());
    }

    @Test
    public void moreWordsThanTheLimitGiveTheLimitMessage() throws Exception {
        String body = show("one two three", false).getText().toString();

        assertTrue(body, body.startsWith("Select at most two words and 75 characters."));
    }
}
