package viewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.gson.JsonArray;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import app.share.XwsTestAccess;
import servers.CollabServer;
import util.AppPrefs;
import util.SyncSettings;

/**
 * Starts the collaboration server, points the app's setting at it and runs the app from its start.
 */
public class CollabTestSupport {

    public static CollabServer startServer() throws Exception {
        CollabServer server = CollabServer.start();
        Context context = RuntimeEnvironment.getApplication();
        AppPrefs.setCollaborationUrl(context, server.url);
        AppPrefs.setOnboardingShown(context, true);
        XwsTestAccess.reset();
        SyncSettings.getInstance().clearAll();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.GET_ACCOUNTS);
        return server;
    }

    public static CompleteReaderMainActivity startApp() {
        Context context = RuntimeEnvironment.getApplication();
        // the system's connectivity state, which the online screens wait for
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(CompleteReaderMainActivity.class, launch).setup().get();
    }

    /**
     * The e-mail addresses of the server's collaborators, or of an e-mail's recipients, sorted.
     */
    public static List<String> emails(JsonArray items) {
        return items.asList().stream().map(item -> item.isJsonObject()
                ? item.getAsJsonObject().get("email").getAsString() : item.getAsString()).sorted().collect(Collectors.toList());
    }
}
