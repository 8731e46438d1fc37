/*
 * Fills in the hooks of the h_2 navigation fragment. These hooks supply a DocumentListAdapter for
 * the list, PrefsRecentFiles and FavoriteFilesPrefs as the two s stores, FileSelectionFragment for
 * picked files, ShareDialogs for a single entry and a view helper picked by ao.c(). onViewCreated
 * shows the webpage_PDF button and wires it to the click handler below.
 */
package viewer.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.soldebex.demo.navigation.h_2;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.k;
import com.soldebex.pdf.utils.s;
import com.pelvivik.pdfconverter.pdf.editor.R;

import java.util.ArrayList;

import app.listing.DocumentListAdapter;
import util.AppHelper;
import util.FavoriteFilesPrefs;
import util.PrefsRecentFiles;
import util.ShareDialogs;
import viewer.webpage.WebpageConverter;
import viewer.dialogs.FileSelectionFragment;

public class CloudFileListFragment extends h_2 {

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public static CloudFileListFragment newInstance() {
        return new CloudFileListFragment();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The inflated view must contain webpage_PDF, because findViewById returns null otherwise
        // and setVisibility would throw.
        View webpage = view.findViewById(R.id.webpage_PDF);
        webpage.setVisibility(View.VISIBLE);
        webpage.setOnClickListener(this::onWebPageClicked);

    }

    private void onWebPageClicked(View view) {
        // d.c(true) runs before the connectivity check, so it happens even when the click ends
        // with the no-internet string and Toast.LENGTH_SHORT passed to k.a; r() is reached only
        // when connected.
        d.c(true);
        FragmentActivity activity = getActivity();
        if (AppHelper.isNetworkConnected(activity)) {
            r();
        } else {
            k.a(activity, getResources().getString(R.string.error_no_internet), Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected com.soldebex.demo.navigation.a.a_2 a() {
        return new DocumentListAdapter(getActivity(), m_2, this, n);
    }

    @Override
    protected com.soldebex.demo.b.c_2 b(ArrayList<e_2> uris, int source) {
        return FileSelectionFragment.newInstance(uris, source);
    }

    @Override
    protected s n() {
        return PrefsRecentFiles.getInstance();
    }

    @Override
    protected s o() {
        return FavoriteFilesPrefs.getInstance();
    }

    @Override
    protected void a(e_2 file) {
        // The dialog receives the fields h and i, the chosen entry, and this fragment as its last
        // argument.
        ShareDialogs.showDialog(getActivity(), h, i, file, this);
    }

    @Override
    protected com.soldebex.demo.navigation.c.a.b_2 a(View view) {
        // true gives a_2 and false gives WebpageConverter, both built over the same view and
        // fragment.
        if (ao.c()) {
            return new com.soldebex.demo.navigation.c.a.a_2(view, this);
        } else {
            return new WebpageConverter(view, this);
        }
    }

}
