// Stands in for the maker's demo library: what its file-list screens have in common (i_2 folders,
// b_2 external storage, h_2 all documents, j_2 recent, c_2 favourites): the list, opening a file
// through the hosting activity, the multi-select action mode, the file-info drawer, the empty
// text and the storage permission.
package com.soldebex.demo.navigation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.soldebex.demo.R;
import com.soldebex.demo.navigation.adapters.BaseFileAdapter;
import com.soldebex.demo.widget.ImageViewTopCrop;
import com.soldebex.pdf.model.BaseFileInfo;
import com.soldebex.pdf.model.d_2;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.k;
import com.soldebex.pdf.utils.s;
import com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper;
import com.soldebex.pdf.widget.recyclerview.SimpleRecyclerView;
import com.soldebex.pdf.widget.recyclerview.a_2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class FileListFragment<T extends BaseFileInfo> extends Fragment implements
        BaseFileAdapter.AdapterListener, ActionMode.Callback,
        com.soldebex.demo.navigation.e_2.a_2, com.soldebex.demo.navigation.b.e_2,
        com.soldebex.demo.navigation.c.a.b_2.a_2 {

    public static final int REQUEST_STORAGE_PERMISSION = 20005;

    private final ArrayList<T> mItems = new ArrayList<>();
    private final Object mLock = new Object();
    private final ItemSelectionHelper mSelectionHelper = new ItemSelectionHelper();
    private final ArrayList<T> mSelected = new ArrayList<>();
    private BaseFileAdapter<T> mAdapter;
    private TextView mEmptyView;
    private TextView mHeaderView;
    private ActionMode mActionMode;
    private com.soldebex.demo.navigation.b.b_2 mHost;
    private T mInfoItem;
    private boolean mPermissionAsked;
    private com.soldebex.demo.navigation.c.a.b_2 mConverter;

    /**
     * The list's adapter, over items() with lock() and selectionHelper().
     */
    protected abstract BaseFileAdapter<T> createAdapter();

    /**
     * The entries to show now.
     */
    protected abstract List<T> loadItems();

    /**
     * The text shown when there is none.
     */
    protected abstract int emptyText();

    /**
     * The id this screen is known by in analytics and the file selection.
     */
    protected abstract int screenId();

    /**
     * Hands the chosen files and folders (item: the one of the drawer, or the first chosen) to the
     * screen's share dialog.
     */
    protected abstract void share(ArrayList<T> files, ArrayList<T> folders, T item);

    /**
     * The recent files.
     */
    protected abstract s n();

    /**
     * The favourites.
     */
    protected abstract s o();

    /**
     * The file-selection screen over the files.
     */
    protected abstract com.soldebex.demo.b.c_2 b(ArrayList<e_2> files, int screenId);

    /**
     * The webpage-to-PDF converter of the screen; null where it has none.
     */
    protected com.soldebex.demo.navigation.c.a.b_2 a(View view) {
        return null;
    }

    /**
     * The list a "remove" takes entries from; null where entries can't be removed.
     */
    protected s removeStore() {
        return null;
    }

    /**
     * Whether the list reads the storage (and so needs its permission).
     */
    protected boolean needsStoragePermission() {
        return true;
    }

    /**
     * Whether the screen has a share dialog.
     */
    protected boolean canShare() {
        return true;
    }

    /**
     * Shows the folder's entries; false where the list has no folders to go into.
     */
    protected boolean openFolder(T folder) {
        return false;
    }

    /**
     * Goes to the parent folder; false at the top.
     */
    protected boolean goUp() {
        return false;
    }

    /**
     * The line above the list (the folder shown); null for none.
     */
    protected CharSequence headerText() {
        return null;
    }

    protected final ArrayList<T> items() {
        return mItems;
    }

    protected final Object lock() {
        return mLock;
    }

    protected final ItemSelectionHelper selectionHelper() {
        return mSelectionHelper;
    }

    protected final ArrayList<T> selected() {
        return mSelected;
    }

    protected final BaseFileAdapter<T> adapter() {
        return mAdapter;
    }

    protected final void setHost(com.soldebex.demo.navigation.b.b_2 host) {
        mHost = host;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof com.soldebex.demo.navigation.b.b_2) {
            mHost = (com.soldebex.demo.navigation.b.b_2) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mHost = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmptyView = view.findViewById(android.R.id.empty);
        mHeaderView = view.findViewById(R.id.list_header);
        SimpleRecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        mAdapter = createAdapter();
        recyclerView.a(mAdapter.getSpanCount());
        recyclerView.setAdapter(mAdapter);
        mSelectionHelper.a(recyclerView);

        a_2 clicks = new a_2();
        clicks.a(recyclerView);
        clicks.a(new a_2.a_3() {
            @Override
            public void a(RecyclerView parent, View v, int position, long id) {
                onItemClick(position);
            }
        });
        clicks.a(new a_2.b_2() {
            @Override
            public boolean a(RecyclerView parent, View v, int position, long id) {
                return onItemLongClick(position);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    /**
     * Shown again (back from the viewer, which hides it without pausing it), it lists again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            reload();
        }
    }

    @Override
    public void onDestroyView() {
        finishSelection();
        super.onDestroyView();
    }

    /**
     * Lists the entries again.
     */
    protected void reload() {
        if (mAdapter == null || getActivity() == null) {
            return;
        }
        boolean permitted = !needsStoragePermission() || ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        List<T> loaded = permitted ? loadItems() : new ArrayList<T>();
        synchronized (mAdapter.getLock()) {
            mAdapter.getItems().clear();
            mAdapter.getItems().addAll(loaded);
        }
        mAdapter.notifyDataSetChanged();
        CharSequence header = headerText();
        mHeaderView.setText(header);
        mHeaderView.setVisibility(header == null ? View.GONE : View.VISIBLE);
        mEmptyView.setText(permitted ? emptyText() : R.string.storage_permission_needed);
        mEmptyView.setVisibility(loaded.isEmpty() ? View.VISIBLE : View.GONE);
        if (!permitted && !mPermissionAsked) {
            mPermissionAsked = true;
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            reload();
        }
    }

    private void onItemClick(int position) {
        T item = mAdapter.getItem(position);
        if (item == null || mAdapter.isHeaderPosition(position)) {
            return;
        }
        if (mActionMode != null) {
            toggle(position, item);
        } else if (!(item.isDirectory() && openFolder(item))) {
            openItem(item);
        }
    }

    private boolean onItemLongClick(int position) {
        T item = mAdapter.getItem(position);
        if (item == null || mAdapter.isHeaderPosition(position) || !(getActivity() instanceof AppCompatActivity)) {
            return false;
        }
        if (mActionMode == null) {
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
        }
        toggle(position, item);
        return true;
    }

    private void toggle(int position, T item) {
        boolean chosen = !mSelected.contains(item);
        if (chosen) {
            mSelected.add(item);
        } else {
            mSelected.remove(item);
        }
        mSelectionHelper.a(position, chosen);
        if (mSelected.isEmpty()) {
            finishSelection();
        } else if (mActionMode != null) {
            mActionMode.setTitle(getString(R.string.selected_count, mSelected.size()));
            mActionMode.invalidate();
        }
    }

    /**
     * Ends the multi-select action mode.
     */
    protected void finishSelection() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Hands a local file or folder to the hosting activity to open; other entries are the screen's.
     */
    protected void openItem(T item) {
        File file = localFile(item);
        if (file == null || mHost == null) {
            return;
        }
        if (file.exists()) {
            mHost.a(file, "");
        } else {
            k.a(getActivity(), getString(R.string.file_does_not_exist), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Starts making a PDF of a webpage, with the screen's converter: asks for the page's address
     * and converts it into Downloads/<app name>/Webpages.
     */
    protected void startWebpageImport() {
        if (getView() == null || (mConverter = a(getView())) == null) {
            return;
        }
        final EditText address = new EditText(getActivity());
        address.setHint(R.string.webpage_url_hint);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.webpage_to_pdf)
                .setView(address)
                .setPositiveButton(R.string.ok, (dialog, which) -> mConverter.a(getActivity(), address.getText().toString().trim(),
                        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                getString(R.string.app_name) + File.separator + "Webpages")))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // the action mode

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.file_list_actions, menu);
        menu.findItem(R.id.action_open).setVisible(false);
        menu.findItem(R.id.action_remove_from_favorites).setVisible(false);
        mSelectionHelper.b(ItemSelectionHelper.CHOICE_MODE_MULTIPLE);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        menu.findItem(R.id.action_share).setVisible(canShare());
        menu.findItem(R.id.action_add_to_favorites).setVisible(removeStore() != o());
        menu.findItem(R.id.action_remove).setVisible(removeStore() != null);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (mSelected.isEmpty()) {
            return false;
        }
        ArrayList<T> chosen = new ArrayList<>(mSelected);
        if (act(item.getItemId(), chosen)) {
            if (item.getItemId() != R.id.action_share) {
                finishSelection();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
        mSelected.clear();
        mSelectionHelper.b(ItemSelectionHelper.CHOICE_MODE_NONE);
    }

    /**
     * Runs a list action on the entries; false for an action that is not the list's.
     */
    private boolean act(int action, ArrayList<T> entries) {
        Context context = getActivity();
        if (context == null) {
            return false;
        }
        if (action == R.id.action_open) {
            T entry = entries.get(0);
            if (!(entry.isDirectory() && openFolder(entry))) {
                openItem(entry);
            }
        } else if (action == R.id.action_share) {
            ArrayList<T> files = new ArrayList<>();
            ArrayList<T> folders = new ArrayList<>();
            for (T entry : entries) {
                (entry.isDirectory() ? folders : files).add(entry);
            }
            share(files, folders, entries.get(0));
        } else if (action == R.id.action_add_to_favorites) {
            for (T entry : entries) {
                o().d(context, toFileInfo(entry));
            }
            reload();
        } else if (action == R.id.action_remove_from_favorites) {
            for (T entry : entries) {
                o().c(context, toFileInfo(entry));
            }
            reload();
        } else if (action == R.id.action_remove) {
            for (T entry : entries) {
                removeStore().c(context, toFileInfo(entry));
            }
            reload();
        } else if (action == R.id.action_file_selection) {
            ArrayList<e_2> files = new ArrayList<>();
            for (T entry : entries) {
                files.add(toFileInfo(entry));
            }
            b(files, screenId()).show(getFragmentManager(), "file_selection");
        } else {
            return false;
        }
        return true;
    }

    // the file-info drawer

    @Override
    public void c(int position) {
        mInfoItem = mAdapter.getItem(position);
        if (mInfoItem != null && getActivity() != null) {
            new com.soldebex.demo.navigation.e_2(getActivity(), this).b();
        }
    }

    @Override
    public CharSequence a(com.soldebex.demo.navigation.e_2 drawer) {
        return mInfoItem.getFileName();
    }

    @Override
    public void a(com.soldebex.demo.navigation.e_2 drawer, ImageViewTopCrop thumbnail) {
        thumbnail.setImageResource(mInfoItem.isDirectory() ? R.drawable.ic_folder_black_24dp : R.drawable.ic_document);
    }

    @Override
    public CharSequence c(com.soldebex.demo.navigation.e_2 drawer) {
        return mInfoItem.getAbsolutePath() + "\n" + mInfoItem.getModifiedDate();
    }

    @Override
    public boolean a(com.soldebex.demo.navigation.e_2 drawer, Menu menu) {
        Context context = getActivity();
        if (context == null) {
            return false;
        }
        new android.view.MenuInflater(context).inflate(R.menu.file_list_actions, menu);
        boolean favorite = o().a(context, toFileInfo(mInfoItem));
        menu.findItem(R.id.action_share).setVisible(canShare());
        menu.findItem(R.id.action_add_to_favorites).setVisible(!favorite);
        menu.findItem(R.id.action_remove_from_favorites).setVisible(favorite && removeStore() != o());
        menu.findItem(R.id.action_remove).setVisible(removeStore() != null);
        menu.findItem(R.id.action_file_selection).setVisible(false);
        return true;
    }

    @Override
    public boolean a(com.soldebex.demo.navigation.e_2 drawer, MenuItem item) {
        ArrayList<T> entries = new ArrayList<>();
        entries.add(mInfoItem);
        return act(item.getItemId(), entries);
    }

    // a webpage made into a PDF

    @Override
    public void a(String filePath, boolean isLocalFile) {
        if (isLocalFile && mHost != null) {
            mHost.a(new File(filePath), "");
        }
        reload();
    }

    @Override
    public void a(String error) {
        k.a(getActivity(), error, Toast.LENGTH_LONG);
    }

    // back

    @Override
    public boolean l() {
        if (mActionMode != null) {
            finishSelection();
            return true;
        }
        return goUp();
    }

    /**
     * Whether a file is one the lists show: a PDF, or a document the viewer converts. Hidden files
     * are left out.
     */
    protected static boolean isDocument(File file) {
        String name = file.getName();
        return !name.startsWith(".") && file.isFile()
                && ("pdf".equalsIgnoreCase(ao.m(name)) || ao.i(name));
    }

    /**
     * The entry as the stored lists keep it.
     */
    protected static e_2 toFileInfo(BaseFileInfo entry) {
        if (entry instanceof e_2) {
            return (e_2) entry;
        }
        d_2 external = (d_2) entry;
        File file = external.getFile();
        if (file != null) {
            return new e_2(file.isDirectory() ? 1 : 2, file);
        }
        return new e_2(6, external.getAbsolutePath(), external.getFileName(), false, 0);
    }

    /**
     * The local file of an entry; null for a cloud entry or a content Uri.
     */
    private static File localFile(BaseFileInfo entry) {
        if (entry instanceof d_2) {
            return ((d_2) entry).getFile();
        }
        int type = entry.getFileType();
        if (type == 3 || type == 4 || type == 10 || type == 11 || entry.getAbsolutePath().contains("://")) {
            return null;
        }
        return new File(entry.getAbsolutePath());
    }
}
