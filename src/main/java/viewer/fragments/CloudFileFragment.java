/*
 * Fills in the factory hooks of the b_2 navigation fragment and adds a webpage button to its view.
 * The base class calls these overrides to get its list adapter (RecentFileListAdapter), the
 * PrefsRecentFiles and FavoriteFilesPrefs stores, the FileSelectionFragment dialog and a view
 * helper picked by ao.c(). The webpage_PDF button runs m() only while AppHelper reports a network
 * connection.
 */
package viewer.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.k;
import com.soldebex.pdf.utils.s;
import com.pelvivik.pdfconverter.pdf.editor.R;

import java.util.ArrayList;

import app.listing.RecentFileListAdapter;
import util.AppHelper;
import util.FavoriteFilesPrefs;
import util.PrefsRecentFiles;
import viewer.webpage.WebpageConverter;
import viewer.dialogs.FileSelectionFragment;

public class CloudFileFragment extends com.soldebex.demo.navigation.b_2 {

    public static CloudFileFragment newInstance() {
        return new CloudFileFragment();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findViewById returns null when the inflated view lacks webpage_PDF, and the next line
        // would then throw, so the layout must contain that id.
        View webpage = view.findViewById(R.id.webpage_PDF);
        webpage.setVisibility(View.VISIBLE);
        webpage.setOnClickListener(this::onWebPageClicked);
    }

    private void onWebPageClicked(View view) {
        // h.c(true) runs before the connectivity check, so it also happens when the click ends
        // with the no-internet message passed to k.a.
        h.c(true);

        FragmentActivity activity = getActivity();
        if (AppHelper.isNetworkConnected(activity)) {
            m();
        } else {
            k.a(activity, getResources().getString(R.string.error_no_internet), Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected com.soldebex.demo.navigation.adapters.RecentFileAdapter a() {
        return new RecentFileListAdapter(getActivity(), i, w, p, this, q_2);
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
    protected com.soldebex.demo.b.c_2 b(ArrayList<e_2> uris, int source) {
        return FileSelectionFragment.newInstance(uris, source);
    }

    @Override
    protected com.soldebex.demo.navigation.c.a.b_2 a(View view) {
        // ao.c() alone picks the helper: true gives a_2 and false gives WebpageConverter, and both
        // take the same view and this fragment.
        if (ao.c()) {
            return new com.soldebex.demo.navigation.c.a.a_2(view, this);
        } else {
            return new WebpageConverter(view, this);
        }
    }
}
