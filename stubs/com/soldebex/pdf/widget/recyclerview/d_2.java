// Stands in for the maker's tools library: the base of the list adapters whose rows can be chosen
// (a chosen row is drawn activated).
package com.soldebex.pdf.widget.recyclerview;

import android.support.v7.widget.RecyclerView;

public abstract class d_2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ItemSelectionHelper selectionHelper;

    public d_2(ItemSelectionHelper selectionHelper) {
        this.selectionHelper = selectionHelper;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setActivated(selectionHelper != null && selectionHelper.isItemChecked(position));
    }

    /**
     * The number of columns; 0 for a list.
     */
    public abstract void b(int spanCount);
}
