// Stands in for the maker's demo library: its file-selection dialog, the files chosen in a list
// (from its arguments), to which more are added with the file picker.
package com.soldebex.demo.b;

import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.soldebex.demo.R;
import com.soldebex.demo.navigation.adapters.BaseFileAdapter;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.k;
import com.soldebex.pdf.widget.recyclerview.SimpleRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class c_2 extends DialogFragment implements a_2.f_2 {

    /**
     * The files chosen.
     */
    protected List<e_2> a = new ArrayList<>();
    /**
     * How many files of the arguments could not be taken.
     */
    protected int h;
    protected RecyclerView.Adapter g;

    private TextView mTitle;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("file_types")) {
            a(args.getIntegerArrayList("file_types"), args.getStringArrayList("file_paths"),
                    args.getStringArrayList("file_names"));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_file_selection, container, false);
        mTitle = view.findViewById(R.id.selection_title);
        SimpleRecyclerView list = view.findViewById(R.id.selection_list);
        list.a(0);
        BaseFileAdapter<e_2> adapter = new BaseFileAdapter<>(getActivity(), (ArrayList<e_2>) a, new Object(), 0, null, null);
        adapter.setShowInfoButton(false);
        g = adapter;
        g.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateTitle();
            }
        });
        list.setAdapter(g);
        view.findViewById(R.id.selection_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a();
            }
        });
        view.findViewById(R.id.selection_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        updateTitle();
        if (h > 0) {
            k.a(getActivity(), getResources().getQuantityString(R.plurals.files_not_added, h, h), Toast.LENGTH_SHORT);
        }
        return view;
    }

    /**
     * Takes the local files of the arguments (types 2, 6, 13 and 15) that a(e_2, true) accepts;
     * counts the others in h.
     */
    protected void a(ArrayList<Integer> fileTypes, ArrayList<String> filePaths, ArrayList<String> fileNames) {
        for (int index = 0; index < fileTypes.size(); index++) {
            int type = fileTypes.get(index);
            e_2 file;
            if (type == 2 || type == 13 || type == 15) {
                file = new e_2(type, new File(filePaths.get(index)));
            } else if (type == 6) {
                file = new e_2(type, filePaths.get(index), fileNames.get(index), false, 0);
            } else {
                continue;
            }
            if (a(file, true)) {
                a.add(file);
            } else {
                h++;
            }
        }
    }

    /**
     * Whether the file can be chosen: a local file (that is there, when asked) or an external one.
     */
    protected boolean a(e_2 file, boolean checkExistence) {
        int type = file.getType();
        if (type == 2 || type == 13 || type == 15) {
            return !checkExistence || new File(file.getAbsolutePath()).isFile();
        }
        return type == 6;
    }

    /**
     * Whether a file picked later can be added.
     */
    protected boolean a(e_2 file) {
        return a(file, true);
    }

    /**
     * Adds files: opens the file picker at the external storage.
     */
    protected void a() {
        a_2 picker = new a_2();
        picker.setArguments(a_2.a(0, 0, Environment.getExternalStorageDirectory(), null, null, true));
        picker.a(this);
        if (getFragmentManager() != null) {
            picker.show(getFragmentManager(), "file_picker_dialog");
        }
    }

    /**
     * A file was picked.
     */
    @Override
    public void a(int dialogId, e_2 file) {
        if (!a.contains(file) && a(file)) {
            a.add(file);
            ao.a(g);
        }
    }

    private void updateTitle() {
        if (mTitle != null) {
            mTitle.setText(getResources().getQuantityString(R.plurals.files_selected, a.size(), a.size()));
        }
    }
}
