/*
 * Holds the views of one file row, each looked up once by id in the constructor so binding code
 * can set them through the public fields. A field is null if the inflated layout lacks that id.
 * Only the two text views are null-checked before the text direction is set.
 */
package com.soldebex.demo.navigation.adapters.holders;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldebex.demo.R;
import com.soldebex.demo.widget.ImageViewTopCrop;
import com.soldebex.pdf.utils.ao;

public class FileViewHolder extends RecyclerView.ViewHolder {

    public TextView nameText;
    public TextView placeholderText;
    public TextView infoText;
    public ImageViewTopCrop thumbnail;
    public ImageView lockIcon;
    public ImageView infoIcon;
    public View infoButton;
    public ImageView divider;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public FileViewHolder(View itemView) {
        super(itemView);
        thumbnail = itemView.findViewById(R.id.file_icon);
        lockIcon = itemView.findViewById(R.id.file_lock_icon);
        placeholderText = itemView.findViewById(R.id.docTextPlaceHolder);
        nameText = itemView.findViewById(R.id.file_name);
        infoText = itemView.findViewById(R.id.file_info);
        infoIcon = itemView.findViewById(R.id.info_icon);
        infoButton = itemView.findViewById(R.id.info_button);
        divider = itemView.findViewById(R.id.divider);

        // Runs only when ao.a() holds and both text views exist. setTextAlignment and
        // setTextDirection are API 17 calls, which matches the TargetApi annotation.
        if (ao.a() && nameText != null && infoText != null) {
            // A centered name keeps its centering; any other gravity is replaced by alignment to
            // the view's start.
            if (nameText.getGravity() != Gravity.CENTER) {
                nameText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            }
            // In this branch the name is laid out left to right, while the info line follows the
            // locale's direction.
            nameText.setTextDirection(View.TEXT_DIRECTION_LTR);
            infoText.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        }
    }


}
