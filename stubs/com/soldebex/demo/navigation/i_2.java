// Stands in for the maker's demo library: its folder browser, the local storage's folders and
// documents, from the external storage directory down.
package com.soldebex.demo.navigation;

import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.View;

import com.soldebex.demo.R;
import com.soldebex.demo.navigation.adapters.FileAdapter;
import com.soldebex.demo.navigation.adapters.BaseFileAdapter;
import com.soldebex.demo.widget.FloatingMenu;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.s;
import com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class i_2 extends FileListFragment<e_2> implements com.soldebex.demo.navigation.b.d_2 {

    private static final String KEY_FOLDER = "folder";

    /**
     * The "add" menu, with the webpage-to-PDF item.
     */
    protected FloatingMenu f;
    protected ArrayList<e_2> k_3 = items();
    protected Object w = lock();
    protected int q_2 = 0;
    protected ItemSelectionHelper p = selectionHelper();

    private File mRoot;
    private File mFolder;

    /**
     * The list's adapter.
     */
    protected abstract FileAdapter c();

    @Override
    protected abstract com.soldebex.demo.navigation.c.a.b_2 a(View view);

    /**
     * Shares the chosen files and folders of the folder shown.
     */
    protected abstract void a(ArrayList<e_2> files, ArrayList<e_2> folders, File folder);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRoot = Environment.getExternalStorageDirectory();
        String folder = savedInstanceState != null ? savedInstanceState.getString(KEY_FOLDER)
                : getArguments() != null ? getArguments().getString(KEY_FOLDER) : null;
        mFolder = folder != null ? new File(folder) : mRoot;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_FOLDER, mFolder.getAbsolutePath());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        f = view.findViewById(R.id.fab_menu);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected BaseFileAdapter<e_2> createAdapter() {
        return c();
    }

    /**
     * The folder's subfolders, then its documents, each by name.
     */
    @Override
    protected List<e_2> loadItems() {
        ArrayList<e_2> entries = new ArrayList<>();
        File[] children = mFolder.listFiles();
        if (children != null) {
            ArrayList<File> files = new ArrayList<>();
            for (File child : children) {
                if (child.isDirectory() ? !child.getName().startsWith(".") : isDocument(child)) {
                    files.add(child);
                }
            }
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                entries.add(new e_2(file.isDirectory() ? 1 : 2, file));
            }
        }
        return entries;
    }

    @Override
    protected CharSequence headerText() {
        return mFolder.getAbsolutePath();
    }

    @Override
    protected int emptyText() {
        return R.string.folder_empty;
    }

    @Override
    protected int screenId() {
        return 1;
    }

    @Override
    protected boolean openFolder(e_2 folder) {
        mFolder = new File(folder.getAbsolutePath());
        reload();
        return true;
    }

    @Override
    protected boolean goUp() {
        File parent = mFolder.getParentFile();
        if (mFolder.equals(mRoot) || parent == null) {
            return false;
        }
        mFolder = parent;
        reload();
        return true;
    }

    @Override
    protected void share(ArrayList<e_2> files, ArrayList<e_2> folders, e_2 item) {
        a(files, folders, mFolder);
    }

    @Override
    public void a(boolean shared) {
        finishSelection();
    }

    /**
     * Starts the webpage-to-PDF import.
     */
    protected void m() {
        startWebpageImport();
    }
}
