package viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelvivik.pdfconverter.pdf.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompleteReaderMainActivityTest {

    @Test
    public void launcherIntentStartsTheMainActivityWithItsLayout() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        assertEquals(CompleteReaderMainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(CompleteReaderMainActivity.class, launch).setup().get();
        View container = activity.findViewById(R.id.fragment_container);
        assertNotNull(container);
        assertEquals(View.VISIBLE, container.getVisibility());
    }
}
