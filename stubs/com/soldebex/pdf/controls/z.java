// Stands in for the maker's tools library: the outline dialog's bookmarks page, the document's
// bookmarks as a list (indented by level); a tap goes to the bookmark's page.
package com.soldebex.pdf.controls;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.soldebex.common.PDFNetException;
import com.soldebex.demo.R;
import com.soldebex.pdf.Bookmark;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.dialog.a_2;

import java.util.ArrayList;
import java.util.List;

public class z extends ListFragment {

    private final List<Integer> mPages = new ArrayList<>();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<String> titles = new ArrayList<>();
        PDFViewCtrl pdfView = ((a_2) getParentFragment()).b();
        try {
            if (pdfView != null && pdfView.getDoc() != null) {
                add(pdfView.getDoc().getFirstBookmark(), "", titles);
            }
        } catch (PDFNetException e) {
            com.soldebex.pdf.utils.c_2.a().a(e);
        }
        setEmptyText(getString(R.string.controls_no_bookmarks));
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
    }

    private void add(Bookmark bookmark, String indent, List<String> titles) {
        for (; bookmark != null; bookmark = bookmark.getNext()) {
            titles.add(indent + bookmark.getTitle());
            mPages.add(bookmark.getPageNumber());
            add(bookmark.getFirstChild(), indent + "    ", titles);
        }
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        a_2 dialog = (a_2) getParentFragment();
        if (mPages.get(position) > 0 && dialog.b() != null) {
            dialog.b().getPageRect(mPages.get(position));
        }
        dialog.dismiss();
    }
}
