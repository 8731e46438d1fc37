package util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.soldebex.demo.navigation.b.d_2;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.ao;
import com.pelvivik.pdfconverter.pdf.editor.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The share dialog of the file lists: it names the files to share and hands them to another app.
 */
public class ShareDialogs {

    /**
     * Shows the dialog for the chosen files and the files directly inside the chosen folders; with
     * none chosen, for the file alone. The listener hears when the dialog closes.
     */
    public static void showDialog(final FragmentActivity activity, ArrayList<e_2> files,
            ArrayList<e_2> folders, e_2 file, final d_2 listener) {
        final ArrayList<File> shared = new ArrayList<>();
        if (files != null) {
            for (e_2 entry : files) {
                shared.add(new File(entry.getAbsolutePath()));
            }
        }
        if (folders != null) {
            for (e_2 folder : folders) {
                File[] children = new File(folder.getAbsolutePath()).listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (child.isFile() && !child.isHidden()) {
                            shared.add(child);
                        }
                    }
                }
            }
        }
        boolean noneChosen = (files == null || files.isEmpty()) && (folders == null || folders.isEmpty());
        if (noneChosen && file != null && !file.isDirectory()) {
            shared.add(new File(file.getAbsolutePath()));
        }

        ArrayList<String> names = new ArrayList<>();
        for (File entry : shared) {
            names.add(entry.getName());
        }
        final boolean[] sent = {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getQuantityString(R.plurals.share_files_title, shared.size(), shared.size()))
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) {
                            listener.a(sent[0]);
                        }
                    }
                });
        if (shared.isEmpty()) {
            builder.setMessage(R.string.share_nothing);
        } else {
            builder.setMessage(TextUtils.join("\n", names))
                    .setPositiveButton(R.string.file_list_share, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sent[0] = true;
                            activity.startActivity(Intent.createChooser(shareIntent(activity, shared), null));
                        }
                    });
        }
        builder.show();
    }

    private static Intent shareIntent(FragmentActivity activity, ArrayList<File> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            uris.add(ao.b((Context) activity, file));
        }
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        String type = files.size() == 1 && "pdf".equalsIgnoreCase(ao.m(files.get(0).getName()))
                ? "application/pdf" : "*/*";
        intent.setType(type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
