// Stands in for the maker's tools library: the thumbnails dialog, one tile a page. The stand-in engine
// renders no pages, so a tile is a plain placeholder with the page's number; a tap goes to that page.
package com.soldebex.pdf.controls;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldebex.demo.R;
import com.soldebex.pdf.PDFViewCtrl;

public class x extends DialogFragment {

    /**
     * A page's tile was tapped (pages from 1).
     */
    public interface a_2 {
        void a(int pageNum);
    }

    /**
     * The dialog closed.
     */
    public interface b_2 {
        void b();
    }

    /**
     * Pages were chosen to be exported.
     */
    public interface c_2 {
        void a(SparseBooleanArray pages);
    }

    private PDFViewCtrl mView;
    private a_2 mPageListener;
    private b_2 mDismissListener;
    private c_2 mExportListener;
    private String mTitle;
    private int mCurrentPage;

    /**
     * The dialog; the stand-in moves no pages, so it is the same read-only or not.
     */
    public static x a(boolean readOnly, boolean showReadingModeBtn) {
        return new x();
    }

    public void a(PDFViewCtrl view) {
        mView = view;
    }

    public void a(a_2 listener) {
        mPageListener = listener;
    }

    public void a(b_2 listener) {
        mDismissListener = listener;
    }

    public void a(c_2 listener) {
        mExportListener = listener;
    }

    public void a(String title) {
        mTitle = title;
    }

    /**
     * The page shown now, from 0.
     */
    public void a(int pageIndex) {
        mCurrentPage = pageIndex;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.controls_thumbnails_dialog, container, false);
        ((TextView) view.findViewById(R.id.thumbnails_title)).setText(mTitle);
        RecyclerView grid = view.findViewById(R.id.thumbnails_grid);
        grid.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        final int pageCount = mView != null ? mView.getPageCount() : 0;
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.controls_thumbnail_tile, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                final int pageNum = position + 1;
                TextView tile = (TextView) holder.itemView;
                tile.setText(String.valueOf(pageNum));
                tile.setSelected(position == mCurrentPage);
                tile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mPageListener != null) {
                            mPageListener.a(pageNum);
                        }
                        dismiss();
                    }
                });
            }

            @Override
            public int getItemCount() {
                return pageCount;
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.b();
        }
    }
}
