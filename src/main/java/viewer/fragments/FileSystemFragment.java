/*
 * Fills in the hooks of the i_2 navigation fragment. These hooks supply a FileAdapter for the
 * list, PrefsRecentFiles and FavoriteFilesPrefs as the s stores, FileSelectionFragment for picked
 * files, ShareDialogs for sharing many entries and a view helper picked by ao.c(). onViewCreated
 * shows the webpage_PDF button and connects its click handler.
 */
package viewer.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.soldebex.demo.navigation.adapters.FileAdapter;
import com.soldebex.demo.navigation.i_2;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.k;
import com.soldebex.pdf.utils.s;
import com.pelvivik.pdfconverter.pdf.editor.R;

import java.io.File;
import java.util.ArrayList;

import util.AppHelper;
import util.FavoriteFilesPrefs;
import util.PrefsRecentFiles;
import util.ShareDialogs;
import viewer.webpage.WebpageConverter;
import viewer.dialogs.FileSelectionFragment;

public class FileSystemFragment extends i_2 {

    public static FileSystemFragment newInstance() {
        return new FileSystemFragment();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View webpage = view.findViewById(R.id.webpage_PDF);
        webpage.setVisibility(View.VISIBLE);
        webpage.setOnClickListener(this::onWebPageClicked);

    }

    private void onWebPageClicked(View view) {
        // f.c(true) runs in every case; m() follows only with a network connection, and otherwise
        // the no-internet string goes to k.a.
        f.c(true);
        FragmentActivity activity = getActivity();
        if (AppHelper.isNetworkConnected(activity)) {
            m();
        } else {
            k.a(activity, getResources().getString(R.string.error_no_internet), Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected FileAdapter c() {
        return new FileAdapter(getActivity(), k_3, w, q_2, this, p);
    }

    @Override
    protected void a(ArrayList<e_2> files, ArrayList<e_2> folders, File workingDir) {
        // The working directory is wrapped as an e_2 of type 2 and passed along with the selected
        // files and folders, with this fragment last.
        ShareDialogs.showDialog(getActivity(), files, folders, new e_2(2, workingDir), this);
    }

    @Override
    protected s n() {
        return PrefsRecentFiles.getInstance();
    }

    @Override
    protected com.soldebex.demo.b.c_2 b(ArrayList<e_2> uris, int source) {
        return FileSelectionFragment.newInstance(uris, source);
    }

    @Override
    protected s o() {
        return FavoriteFilesPrefs.getInstance();
    }

    @Override
    protected com.soldebex.demo.navigation.c.a.b_2 a(View view) {
        // true gives a_2 and false gives WebpageConverter, both over the given view and this
        // fragment.
        if (ao.c()) {
            return new com.soldebex.demo.navigation.c.a.a_2(view, this);
        } else {
            return new WebpageConverter(view, this);
        }
    }
}
