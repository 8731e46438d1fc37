/*
 * Holds the footer row's progress bar, found by id when the holder is created. The field is
 * package-private, so only code in this package can reach it.
 */
package com.soldebex.demo.navigation.adapters.holders;

import android.annotation.TargetApi;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.soldebex.demo.R;

public class FooterViewHolder extends RecyclerView.ViewHolder {
    @TargetApi(17)
    public FooterViewHolder(View view) {
        super(view);
        progressBar = view.findViewById(R.id.footer_progress_bar);
    }

    ProgressBar progressBar;
}
