// Stands in for the maker's tools library: the outline dialog, a tab for each of its pages (the
// document's bookmarks, its annotations), each a fragment given by a tab spec.
package com.soldebex.pdf.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldebex.demo.R;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.utils.n;

import java.util.ArrayList;
import java.util.List;

public class a_2 extends DialogFragment implements TabLayout.OnTabSelectedListener {

    private final List<n> mTabs = new ArrayList<>();
    private PDFViewCtrl mView;

    public static a_2 a() {
        return new a_2();
    }

    /**
     * The view whose document the tabs show.
     */
    public void a(PDFViewCtrl view) {
        mView = view;
    }

    public PDFViewCtrl b() {
        return mView;
    }

    public void a(n tab) {
        mTabs.add(tab);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.controls_outline_dialog, container, false);
        TabLayout tabs = view.findViewById(R.id.outline_tabs);
        for (n spec : mTabs) {
            tabs.addTab(tabs.newTab().setText(spec.e).setIcon(spec.c).setTag(spec), false);
        }
        tabs.addOnTabSelectedListener(this);
        if (tabs.getTabCount() > 0) {
            tabs.getTabAt(0).select();
            onTabSelected(tabs.getTabAt(0));
        }
        return view;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        n spec = (n) tab.getTag();
        Fragment page = Fragment.instantiate(getActivity(), spec.a.getName(), spec.f);
        getChildFragmentManager().beginTransaction().replace(R.id.outline_content, page, spec.b).commitNow();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
