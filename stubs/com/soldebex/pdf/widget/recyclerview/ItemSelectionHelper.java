// Stands in for the maker's tools library: the choice state of a list's rows (none, one or
// several chosen), which the adapters draw; the class the callers also name e_2 and b_2.
package com.soldebex.pdf.widget.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

public class ItemSelectionHelper {

    public static final int CHOICE_MODE_NONE = 0;
    public static final int CHOICE_MODE_SINGLE = 1;
    public static final int CHOICE_MODE_MULTIPLE = 2;

    private final SparseBooleanArray mChecked = new SparseBooleanArray();
    private RecyclerView mRecyclerView;
    private int mChoiceMode = CHOICE_MODE_NONE;

    /**
     * The list whose rows are redrawn as their state changes.
     */
    public void a(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    /**
     * The choice mode: CHOICE_MODE_NONE, _SINGLE or _MULTIPLE.
     */
    public void b(int choiceMode) {
        mChoiceMode = choiceMode;
        if (choiceMode == CHOICE_MODE_NONE) {
            d();
        }
    }

    /**
     * Chooses or releases the row; in single mode choosing one releases the others.
     */
    public void a(int position, boolean checked) {
        if (mChoiceMode == CHOICE_MODE_NONE) {
            return;
        }
        if (checked && mChoiceMode == CHOICE_MODE_SINGLE) {
            d();
        }
        if (checked) {
            mChecked.put(position, true);
        } else {
            mChecked.delete(position);
        }
        notifyChanged(position);
    }

    /**
     * Releases every row.
     */
    public void d() {
        boolean any = mChecked.size() > 0;
        mChecked.clear();
        if (any && mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public boolean isItemChecked(int position) {
        return mChecked.get(position);
    }

    private void notifyChanged(int position) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyItemChanged(position);
        }
    }
}
