package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pelvivik.pdfconverter.pdf.editor.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.share.ShareError;
import app.share.ShareRequest;
import app.share.SharedUser;
import app.share.XwsClient;

/**
 * The share notifications and the error dialogs of the collaboration screens. Stages: 0 queued,
 * 1 started, 2 completed, 3 failed.
 */
public class ShareUtils {

    private static final String CHANNEL = "share";

    /**
     * The users' e-mail addresses, in list order.
     */
    public static Collection<String> extractValues(List<SharedUser> users) {
        List<String> emails = new ArrayList<>();
        for (SharedUser user : users) {
            emails.add(user.getEmail());
        }
        return emails;
    }

    public static String getNotificationMessage(Context context, String filename, int stage) {
        switch (stage) {
            case 0:
                return context.getString(R.string.share_notification_queued, filename);
            case 1:
                return context.getString(R.string.share_notification_started, filename);
            case 2:
                return context.getString(R.string.share_notification_completed, filename);
            default:
                return context.getString(R.string.share_notification_failed, filename);
        }
    }

    /**
     * One notification per document, replaced at each stage of its share.
     */
    public static void showShareNotification(Activity activity, ShareRequest request, int stage) {
        String filename = request.getDocument().getFilename();
        notify(activity, "share", request.getDocument().getSourceFingerprint(),
                getNotificationMessage(activity, filename, stage), stage == 1);
    }

    /**
     * A notification about the document on the server (by its id, or its name before it has one).
     */
    public static void showDocumentNotification(Activity activity, String docId, String fileName, int stage) {
        notify(activity, "document", docId != null ? docId : fileName,
                getNotificationMessage(activity, fileName, stage), false);
    }

    public static void showErrorDialog(Context context, String title, ShareError error, int kind) {
        if (title == null || title.isEmpty()) {
            title = context.getString(kind == 5 ? R.string.share_error_collaborators_title
                    : R.string.share_error_documents_title);
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(getErrorMessage(context, error))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Tells what failed in an operation; when the server reports a newer version, it says so.
     */
    public static void showUpdateErrorDialog(Activity activity, XwsClient.XwsListener.Operation operation, ShareError error) {
        String message = getErrorMessage(activity, error);
        if (error.canRetry()) {
            message += "\n\n" + activity.getString(R.string.share_error_update_available);
        }
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.share_error_operation_title, operation.toString()))
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private static String getErrorMessage(Context context, ShareError error) {
        switch (error.type) {
            case Network:
                return context.getString(R.string.textview_empty_shared_list_no_internet);
            case FileNotFound:
                return context.getString(R.string.share_error_file_not_found);
            case Conversion:
                return context.getString(R.string.share_error_conversion);
            case Storage:
                return context.getString(R.string.share_error_storage);
            default:
                return context.getString(R.string.shared_document_error_msg_server_error);
        }
    }

    private static void notify(Context context, String tag, String key, String text, boolean ongoing) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.share_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(context.getString(R.string.share_notification_title))
                .setContentText(text)
                .setOngoing(ongoing)
                .setProgress(0, 0, ongoing);
        manager.notify(tag, key.hashCode(), builder.build());
    }
}
