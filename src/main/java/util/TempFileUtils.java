package util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class TempFileUtils {

    /**
     * Creates a new empty file with the suffix in the app's cache folder and returns its path.
     */
    public static String createTempFile(Context context, String suffix) throws IOException {
        return File.createTempFile("tmp", suffix, context.getCacheDir()).getAbsolutePath();
    }
}
