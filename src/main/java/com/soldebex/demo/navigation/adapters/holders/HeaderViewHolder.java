/*
 * Holds a section header row's title, fold button, header view and divider, found by id at
 * creation. The divider is hidden at once, an empty items list is created, and the title gets
 * left-to-right bidi setup when ao.a() holds.
 */
package com.soldebex.demo.navigation.adapters.holders;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldebex.demo.R;
import com.soldebex.pdf.model.BaseFileInfo;
import com.soldebex.pdf.utils.ao;

import java.util.ArrayList;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    public TextView titleText;
    public AppCompatImageView foldButton;
    public View headerView;
    public ImageView divider;
    public ArrayList<BaseFileInfo> items;
    String TAG = HeaderViewHolder.class.getName();
    private boolean folded = false;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public HeaderViewHolder(View itemView) {
        super(itemView);
        titleText = itemView.findViewById(R.id.title);
        foldButton = itemView.findViewById(R.id.folding_btn);
        headerView = itemView.findViewById(R.id.header_view);
        divider = itemView.findViewById(R.id.divider);
        // The divider is used here without a null check, so a layout without the divider id makes
        // construction throw a NullPointerException.
        divider.setVisibility(android.view.View.GONE);
        items = new ArrayList<>();

        // Bidi
        if (ao.a() && titleText != null) {
            // A centered title keeps its centering; any other gravity aligns to the view's start
            // before the direction is fixed left to right.
            if (titleText.getGravity() != Gravity.CENTER) {
                titleText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            }
            titleText.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
    }
}
