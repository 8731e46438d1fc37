// Stands in for the maker's tools library: the outline dialog's annotations page, the document's
// annotations as a list (page, type and text).
package com.soldebex.pdf.controls;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;

import com.soldebex.common.PDFNetException;
import com.soldebex.demo.R;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.dialog.a_2;

import java.util.ArrayList;
import java.util.List;

public class e_2 extends ListFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<String> annotations = new ArrayList<>();
        PDFViewCtrl pdfView = ((a_2) getParentFragment()).b();
        try {
            PDFDoc doc = pdfView != null ? pdfView.getDoc() : null;
            for (int pageNum = 1; doc != null && pageNum <= doc.getPageCount(); pageNum++) {
                Page page = doc.getPage(pageNum);
                for (int i = 0; i < page.j(); i++) {
                    Annot annot = page.c(i);
                    if (!"Link".equals(annot.getSubtype()) && !"Popup".equals(annot.getSubtype())) {
                        annotations.add(getString(R.string.controls_annotation_item, pageNum, annot.getSubtype(),
                                annot.getContents() != null ? annot.getContents() : ""));
                    }
                }
            }
        } catch (PDFNetException e) {
            com.soldebex.pdf.utils.c_2.a().a(e);
        }
        setEmptyText(getString(R.string.controls_no_annotations));
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, annotations));
    }
}
