/*
 * Lets the user pick one file from a listing and reports it to a listener. The newInstance
 * overloads pack the arguments, and onCreate reads the cloud-start flag back from them. The a(e_2)
 * filter uses that flag to decide which entries are listed, and the row-click handler reports an
 * accepted entry and closes the dialog. Arguments must come from one of the factories, since
 * onCreate reads getArguments without a null check.
 */
package viewer.dialogs;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.soldebex.demo.b.a_2;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.s;

import java.io.File;

import util.FavoriteFilesPrefs;
import util.PrefsRecentFiles;

public class FilePickerDialog extends a_2 {
    /**
     * Optional; every use is null-checked, so a picker without a listener still closes on
     * selection but reports nothing.
     */
    private FileSelectedListener selectionListener;

    /**
     * Stays false unless the arguments carry startup_file_cloud; the other two factories reach the
     * widest one, which always writes it.
     */
    private boolean startupFromCloud = false;

    public void setSelectionListener(FileSelectedListener listener) {
        this.selectionListener = listener;
    }

    public interface FileSelectedListener {
        void onFileSelected(int screenId, String path,String name, int type);
    }

    public static FilePickerDialog newInstance(
            int screenId,
            int pickMode,
            File rootDirectory,
            Uri startupFile,
            Object cloudAccount,
            boolean buttonActionSingle,
            boolean startupFromCloud) {

        FilePickerDialog fragment = null;
        fragment = new FilePickerDialog();
        Bundle args = a(screenId, pickMode, rootDirectory, startupFile, cloudAccount, buttonActionSingle);
        args.putBoolean("startup_file_cloud", startupFromCloud);
        fragment.setArguments(args);
        return fragment;
    }

    public static FilePickerDialog newInstance(
            int screenId,
            int pickMode,
            File rootDirectory,
            boolean startupFromCloud,
            boolean buttonActionSingle) {

        FilePickerDialog fragment;
        // This overload takes startupFromCloud before buttonActionSingle but passes them in the
        // other order, with no startup file and no cloud account.
        fragment = FilePickerDialog.newInstance(screenId, pickMode, rootDirectory, null, null, buttonActionSingle, startupFromCloud);
        return fragment;
    }

    public static FilePickerDialog newInstance(
            int screenId,
            File rootDirectory,
            boolean startupFromCloud,
            boolean buttonActionSingle) {
        // pickMode is fixed at 0; e.g. newInstance(0, dir, true, true) becomes newInstance(0, 0,
        // dir, null, null, true, true).
        return FilePickerDialog.newInstance(screenId,
                0,
                rootDirectory,
                startupFromCloud,
                buttonActionSingle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args.containsKey("startup_file_cloud")) {
            startupFromCloud = args.getBoolean("startup_file_cloud");
        }
    }

    @Override
    protected void a(RecyclerView l, View v, int position, long id) {
        super.a(l, v, position, id);
        // Positions outside i are dropped before get, which would otherwise throw.
        if (position < 0 || position >= i.size()) {
            return;
        }
        e_2 item = i.get(position);

        // Both branches do the same work: only entries of type 10 or 4 are reported, and only
        // while d is 0. Other types and other values of e leave the dialog open. h() runs first,
        // then the listener, then dismiss.
        if (e == 0 || e == 1) {

            if (item.getType() == 10 ||
                    item.getType() == 4 ) {

                if (d != 0) {
                    return;
                }

                h();

                if (selectionListener != null) {
                    selectionListener.onFileSelected(a, item.getAbsolutePath(), item.getName(), item.getType());
                }

                dismiss();
            }
        } else if (e == 2) {
            if (item.getType() == 10 ||
                    item.getType() == 4 ) {

                if (d != 0) {
                    return;
                }
                h();

                if (selectionListener != null) {
                    selectionListener.onFileSelected(a, item.getAbsolutePath(), item.getName(), item.getType());
                }

                dismiss();
            }
        }
    }

    @Override
    protected s f() {
        return PrefsRecentFiles.getInstance();
    }

    @Override
    protected s g() {
        return FavoriteFilesPrefs.getInstance();
    }

    @Override
    protected boolean a(e_2 file) {
        // The superclass can veto an entry first; this override only narrows what it accepts.
        boolean shouldAdd = super.a(file);
        if (!shouldAdd) {
            return false;
        }

        int type = file.getType();

        // type 2 always passes; types 4 and 10 only when started from the cloud
        if (type == 2 ||
                startupFromCloud) {

            // Trace: type 2 without the flag returns true here; type 4 without the flag fails the
            // outer test and returns false; type 10 with the flag passes the inner test; type 7
            // with the flag falls through to false.
            if (!startupFromCloud) {
                return true;
            }
            else {
                if (type == 2 ||
                        type == 4 ||
                        type == 10) {
                    return true;
                }
            }
        }

        return false;
    }
}
