// Stands in for the maker's demo library: its file picker dialog. It starts with the recent and
// favourite files and the start folder's entries, goes into folders (back goes up), and reports
// the file picked to its listener.
package com.soldebex.demo.b;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldebex.demo.R;
import com.soldebex.demo.navigation.adapters.BaseFileAdapter;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.s;
import com.soldebex.pdf.widget.recyclerview.SimpleRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class a_2 extends DialogFragment {

    /**
     * What hears the file picked.
     */
    public interface f_2 {
        void a(int dialogId, e_2 file);
    }

    /**
     * What hears the folder chosen (a local folder).
     */
    public interface a_3 {
        void a(int requestCode, Object extras, File folder);
    }

    /**
     * What hears the folder chosen (a document tree's folder).
     */
    public interface b_2 {
        void a(int requestCode, Object extras, com.soldebex.pdf.model.d_2 folder);
    }

    private static final String ARG_SCREEN_ID = "screen_id";
    private static final String ARG_PICK_MODE = "pick_mode";
    private static final String ARG_ROOT = "root";
    private static final String ARG_STARTUP_FILE = "startup_file";
    private static final String ARG_SINGLE = "button_action_single";
    private static final String ARG_TITLE = "title";

    /**
     * The id the picked file is reported with.
     */
    protected int a;
    /**
     * How deep below the start list the folder shown is (0: the start list).
     */
    protected int d;
    /**
     * The pick mode.
     */
    protected int e;
    /**
     * The entries shown.
     */
    protected ArrayList<e_2> i = new ArrayList<>();

    private File mRoot;
    private File mFolder;
    private f_2 mListener;
    private a_3 mFolderListener;
    private b_2 mTreeListener;
    private Object mExtras;
    private BaseFileAdapter<e_2> mAdapter;
    private TextView mTitle;

    protected static Bundle a(int screenId, int pickMode, File root, Uri startupFile, Object cloudAccount,
            boolean buttonActionSingle) {
        Bundle args = new Bundle();
        args.putInt(ARG_SCREEN_ID, screenId);
        args.putInt(ARG_PICK_MODE, pickMode);
        args.putSerializable(ARG_ROOT, root);
        args.putParcelable(ARG_STARTUP_FILE, startupFile);
        args.putBoolean(ARG_SINGLE, buttonActionSingle);
        return args;
    }

    /**
     * A picker that starts in the folder (with a title, 0 for none); with a folder listener it
     * chooses a folder, handed back with the extras.
     */
    public static a_2 a(int requestCode, int titleRes, File folder, Uri documentFolder, Object extras) {
        a_2 picker = new a_2();
        Bundle args = a(requestCode, 0, folder, documentFolder, null, true);
        args.putInt(ARG_TITLE, titleRes);
        picker.setArguments(args);
        picker.mExtras = extras;
        return picker;
    }

    public static a_2 a(int requestCode, File folder) {
        return a(requestCode, 0, folder, null, null);
    }

    public static a_2 a(int requestCode, Uri documentFolder) {
        return a(requestCode, 0, null, documentFolder, null);
    }

    public static a_2 a(int requestCode, int titleRes, File folder) {
        return a(requestCode, titleRes, folder, null, null);
    }

    public static a_2 a(int requestCode, int titleRes, Uri documentFolder) {
        return a(requestCode, titleRes, null, documentFolder, null);
    }

    public void a(f_2 listener) {
        mListener = listener;
    }

    public void a(a_3 listener) {
        mFolderListener = listener;
    }

    public void a(b_2 listener) {
        mTreeListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        a = args.getInt(ARG_SCREEN_ID);
        e = args.getInt(ARG_PICK_MODE);
        mRoot = (File) args.getSerializable(ARG_ROOT);
        mFolder = mRoot;
        Uri startup = args.getParcelable(ARG_STARTUP_FILE);
        if (startup != null && "file".equals(startup.getScheme())) {
            File parent = new File(startup.getPath()).getParentFile();
            if (parent != null && parent.isDirectory() && !parent.equals(mRoot)) {
                mFolder = parent;
                d = 1;
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(android.content.DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP || d == 0) {
                    return false;
                }
                mFolder = mFolder.getParentFile();
                d--;
                load();
                return true;
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_file_picker, container, false);
        mTitle = view.findViewById(R.id.picker_title);
        if (getArguments().getInt(ARG_TITLE) != 0) {
            getDialog().setTitle(getArguments().getInt(ARG_TITLE));
        }
        View choose = view.findViewById(R.id.picker_choose_folder);
        choose.setVisibility(mFolderListener != null || mTreeListener != null ? View.VISIBLE : View.GONE);
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFolder();
            }
        });
        SimpleRecyclerView list = view.findViewById(R.id.picker_list);
        list.a(0);
        mAdapter = new BaseFileAdapter<>(getActivity(), i, new Object(), 0, null, null);
        mAdapter.setShowInfoButton(false);
        list.setAdapter(mAdapter);
        com.soldebex.pdf.widget.recyclerview.a_2 clicks = new com.soldebex.pdf.widget.recyclerview.a_2();
        clicks.a(list);
        clicks.a(new com.soldebex.pdf.widget.recyclerview.a_2.a_3() {
            @Override
            public void a(RecyclerView parent, View v, int position, long id) {
                a_2.this.a(parent, v, position, id);
            }
        });
        load();
        return view;
    }

    /**
     * An entry was clicked: a folder is gone into, a local file is reported and the dialog closes.
     */
    protected void a(RecyclerView list, View view, int position, long id) {
        if (position < 0 || position >= i.size()) {
            return;
        }
        e_2 item = i.get(position);
        if (item.isDirectory()) {
            mFolder = new File(item.getAbsolutePath());
            d++;
            load();
        } else if (item.getType() == 2) {
            h();
            if (mListener != null) {
                mListener.a(a, item);
            }
            dismiss();
        }
    }

    /**
     * Hands the folder shown (or the document tree's folder the picker started in) to the listener.
     */
    private void chooseFolder() {
        Uri tree = getArguments().getParcelable(ARG_STARTUP_FILE);
        if (mFolder == null && tree != null && mTreeListener != null) {
            mTreeListener.a(a, mExtras, new com.soldebex.pdf.model.d_2(getActivity(), null, tree));
        } else if (mFolder != null && mFolderListener != null) {
            mFolderListener.a(a, mExtras, mFolder);
        }
        dismiss();
    }

    /**
     * Goes back to the start list.
     */
    protected void h() {
        d = 0;
        mFolder = mRoot;
    }

    /**
     * The recent files shown in the start list; null for none.
     */
    protected s f() {
        return null;
    }

    /**
     * The favourites shown in the start list; null for none.
     */
    protected s g() {
        return null;
    }

    /**
     * Whether a file may be picked (and so is shown): a local document that is there, or another
     * entry.
     */
    protected boolean a(e_2 file) {
        int type = file.getType();
        if (type == 2 || type == 13 || type == 15) {
            return new File(file.getAbsolutePath()).isFile();
        }
        return true;
    }

    private void load() {
        Context context = getActivity();
        i.clear();
        if (d == 0) {
            for (s store : new s[]{f(), g()}) {
                if (store == null) {
                    continue;
                }
                for (e_2 entry : store.a(context)) {
                    if (!entry.isDirectory() && !i.contains(entry) && a(entry)) {
                        i.add(entry);
                    }
                }
            }
        }
        File[] children = mFolder != null ? mFolder.listFiles() : null;
        if (children != null) {
            Arrays.sort(children, new Comparator<File>() {
                @Override
                public int compare(File x, File y) {
                    if (x.isDirectory() != y.isDirectory()) {
                        return x.isDirectory() ? -1 : 1;
                    }
                    return x.getName().compareToIgnoreCase(y.getName());
                }
            });
            for (File child : children) {
                if (child.getName().startsWith(".")) {
                    continue;
                }
                e_2 entry = new e_2(child.isDirectory() ? 1 : 2, child);
                if (child.isDirectory() || mFolderListener == null && mTreeListener == null && (("pdf".equalsIgnoreCase(ao.m(child.getName())) || ao.i(child.getName()))
                        && !i.contains(entry) && a(entry))) {
                    i.add(entry);
                }
            }
        }
        if (mTitle != null) {
            mTitle.setText(mFolder != null ? mFolder.getAbsolutePath() : "");
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
