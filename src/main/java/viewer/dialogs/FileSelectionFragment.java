/*
 * Keeps a list of files and adds to it from a picker. newInstance flattens the given entries into
 * three parallel argument lists, and the a(ArrayList...) override rebuilds cloud entries from
 * those lists. a() opens FilePickerDialog with this fragment as listener, so onFileSelected can
 * append each pick. The a(e_2, boolean) override lets types 10, 13, 15, 3 and 4 skip the
 * superclass check.
 */
package viewer.dialogs;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.soldebex.demo.b.c_2;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.ao;
import com.pelvivik.pdfconverter.pdf.editor.R;

import file.info.CloudFileInfo;

import java.util.ArrayList;

public class FileSelectionFragment extends c_2 implements FilePickerDialog.FileSelectedListener {
    public static FileSelectionFragment newInstance(ArrayList<e_2> list, int screenId) {
        FileSelectionFragment fragment = new FileSelectionFragment();

        Bundle args = new Bundle();

        // A null or empty list leaves the bundle empty, without even screen_id.
        if (list != null && !list.isEmpty()) {
            ArrayList<Integer> fileTypes = new ArrayList<>();
            ArrayList<String> filePaths = new ArrayList<>();
            ArrayList<String> fileNames = new ArrayList<>();
            for (e_2 fileInfo : list) {
                // Only these seven types are kept. The three lists grow together, so the same
                // index in each describes one entry; e.g. entries of types 2, 7 and 4 give
                // file_types [2, 4].
                if (fileInfo.getType() == 2
                        || fileInfo.getType() == 6
                        || fileInfo.getType() == 13
                        || fileInfo.getType() == 15
                        || fileInfo.getType() == 10
                        || fileInfo.getType() == 4
                        || fileInfo.getType() == 3) {

                    fileTypes.add(fileInfo.getType());
                    filePaths.add(fileInfo.getAbsolutePath());
                    fileNames.add(fileInfo.getName());
                }
            }
            args.putIntegerArrayList("file_types", fileTypes);
            args.putStringArrayList("file_paths", filePaths);
            args.putStringArrayList("file_names", fileNames);
            args.putInt("screen_id", screenId);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void a(ArrayList<Integer> fileTypes, ArrayList<String> filePaths, ArrayList<String> fileNames) {
        super.a(fileTypes, filePaths, fileNames);

        // Relies on the three lists being the same length, as newInstance builds them.
        for (int i = 0; i < fileTypes.size(); ++i) {
            CloudFileInfo info = null;
            int type = fileTypes.get(i);
            String path = filePaths.get(i);
            String name = fileNames.get(i);

            // Only types 10, 4 and 3 are rebuilt here as CloudFileInfo; other types are left to
            // the superclass call above.
            if (type == 10 ||
                    type == 4 ||
                    type == 3) {

                info = new CloudFileInfo(type, path, name, false, 1);
            }

            if (info != null) {
                if (a(info, false)) {
                    a.add(info);
                } else {
                    // h is incremented for each rebuilt entry that the check rejects.
                    h++;
                }
            }
        }
    }

    @Override
    protected boolean a(e_2 file, boolean checkExistence) {
        int type = file.getType();
        // For these types checkExistence is ignored and the entry is always accepted.
        if (type == 10
        || type == 13
        || type == 15
        || type == 3
        || type == 4) {

            return true;
        }
        return super.a(file, checkExistence);
    }

    @Override
    public void onFileSelected(int screenId, String path, String name, int type) {
        // A null path is ignored. A pick already in a is not added again, and nothing is added
        // unless a(info) accepts it.
        if (path != null) {
            CloudFileInfo info = new CloudFileInfo(type, path, name, false, 1);
            if (!a.contains(info)) {
                if (a(info)) {
                    a.add(info);
                    ao.a(g);
                }
            }
        }
    }

    @Override
    protected void a() {
        // startupFromCloud is true, so the picker lists types 2, 4 and 10; screenId and pickMode
        // are both 0.
        FilePickerDialog dialog = FilePickerDialog.newInstance(0, Environment.getExternalStorageDirectory(), true, true);
        dialog.a(this);
        dialog.setSelectionListener(this);
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomAppTheme);
        FragmentManager fm = getFragmentManager();
        // Without a fragment manager the picker is built but never shown.
        if (fm != null) {
            dialog.show(fm, "file_picker_dialog");
        }
    }
}
