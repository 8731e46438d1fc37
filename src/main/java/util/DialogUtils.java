package util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.pelvivik.pdfconverter.pdf.editor.R;
import com.soldebex.pdf.utils.ao;

/**
 * Dialogs of the cloud screens.
 */
public class DialogUtils {

    /**
     * Told when the user agrees to a download.
     */
    public interface DialogCallback {
        void startDownload();
    }

    /**
     * Before a file of the size is downloaded over mobile data, asks whether to go on (while the data
     * warning setting is on); agreeing turns the warning off and tells the callback. Off mobile data,
     * or with the warning off, it shows and tells nothing.
     */
    public static void showDialog(final Activity activity, long size, final DialogCallback callback) {
        if (!AppHelper.isMobileNetwork(activity) || !AppPrefs.getShowDataWarning(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.drive_data_warning_title)
                .setMessage(activity.getString(R.string.drive_data_warning_message, ao.a(size, false)))
                .setPositiveButton(R.string.drive_data_warning_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPrefs.setShowDataWarning(activity, false);
                        callback.startDownload();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
