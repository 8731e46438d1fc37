package viewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The main activity, recording the files it opens (cloud files too, once downloaded), and the helpers
 * the cloud tests drive it with.
 */
public class OpeningMainActivity extends CompleteReaderMainActivity {

    public final List<File> opened = new ArrayList<>();

    @Override
    public void a(File file, String password) {
        super.a(file, password);
        opened.add(file);
    }

    /**
     * Picks the item of the options menu (the screen's items are in it too).
     */
    public void chooseMenu(int itemId) {
        idle();
        Toolbar bar = findViewById(android.support.v7.appcompat.R.id.action_bar);
        bar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper run (the servers answer on other threads) until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
