package viewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import servers.CollabServer;
import servers.ConversionServer;
import servers.DictionaryServer;
import servers.GoogleDriveServer;
import servers.OneDriveServer;
import util.AppPrefs;

/**
 * The program's start under Robolectric, its host here: starts the local servers of stubs/servers
 * (cloud conversion, dictionary and translation, collaboration; OneDrive's and Google Drive's storage, serving
 * -Donedrive.folder and -Dgdrive.folder, by default target/onedrive and target/gdrive) with the app's settings pointed at them, resolves
 * the launcher activity from the manifest, runs it to resumed, prints the texts on screen and writes the window to target/screen.png.
 * With -Dfile=<path> it sends the home-screen shortcut's intent for that file instead.
 * Run: mvn -q test -Dtest=RunApp [-Dfile=/path/to/file.pdf]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // OneDrive's and Google Drive's storage: local servers, each serving a folder
        File oneDriveFolder = new File(System.getProperty("onedrive.folder", "target/onedrive"));
        File googleDriveFolder = new File(System.getProperty("gdrive.folder", "target/gdrive"));
        oneDriveFolder.mkdirs();
        googleDriveFolder.mkdirs();
        AppPrefs.setOneDriveUrl(context, OneDriveServer.start(oneDriveFolder, 20).url);
        AppPrefs.setGoogleDriveUrl(context, GoogleDriveServer.start(googleDriveFolder, AppPrefs.getDeviceAccountEmail(context)).url);
        String conversion = ConversionServer.start().getUrl();
        AppPrefs.setCloudConversionUrl(context, conversion);
        AppPrefs.setCloudConversionUploadUrl(context, conversion);
        AppPrefs.setCloudConversionDownloadUrl(context, conversion);
        AppPrefs.setDictionaryUrl(context, DictionaryServer.start().getUrl());
        AppPrefs.setCollaborationUrl(context, CollabServer.start().url);
        // the system's connectivity state, which the online screens wait for
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        String path = System.getProperty("file");
        Intent intent;
        if (path != null && !path.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(path), "application/pdf");
            intent.setPackage(context.getPackageName());
            intent.setComponent(intent.resolveActivity(context.getPackageManager()));
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + activityClass.getName() + " with " + intent);
        System.out.println("Title: " + activity.getTitle());
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top (the onboarding pages on the first start):");
            printTexts(dialog.getWindow().getDecorView());
        }

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
