/*
 * Checks the recent files list through the shared PrefsRecentFiles instance. Fifty-one files are
 * stored, one of them is stored again, and then one is removed. The order and size of the list are
 * checked after each step.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.soldebex.pdf.model.e_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import file.info.CloudFileInfo;

@RunWith(RobolectricTestRunner.class)
public class PrefsRecentFilesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static CloudFileInfo file(int n) {
        // Entry n stands for /sdcard/Docs/n.pdf, so calls with the same n give equal paths for
        // later lookups.
        return new CloudFileInfo(2, new File("/sdcard/Docs/" + n + ".pdf"), false, 1);
    }

    @Test
    public void recentFilesAreNewestFirstCappedAndRemoved() {
        PrefsRecentFiles recent = PrefsRecentFiles.getInstance();
        for (int i = 1; i <= 51; i++) {
            recent.d(context, file(i));
        }
        ArrayList<e_2> list = recent.a(context);
        // With 51 files stored and a cap of 50, the oldest, 1.pdf, is dropped: index 0 holds
        // 51.pdf and index 49 holds 2.pdf.
        assertEquals(50, list.size());
        assertEquals("/sdcard/Docs/51.pdf", list.get(0).getAbsolutePath());
        assertEquals("/sdcard/Docs/2.pdf", list.get(49).getAbsolutePath());
        assertNull(recent.b(context, file(1)));

        // Opening a file again moves it to the top without a second entry.
        recent.d(context, file(10));
        list = recent.a(context);
        assertEquals(50, list.size());
        assertEquals("/sdcard/Docs/10.pdf", list.get(0).getAbsolutePath());
        // 10.pdf moves from its old place to the top, so 51.pdf is second and the count stays at
        // 50.
        assertEquals("/sdcard/Docs/51.pdf", list.get(1).getAbsolutePath());

        recent.c(context, file(10));
        assertFalse(recent.a(context, file(10)));
        // With 10.pdf removed, 51.pdf is back at index 0.
        assertEquals("/sdcard/Docs/51.pdf", recent.a(context).get(0).getAbsolutePath());
    }
}
