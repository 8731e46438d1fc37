/*
 * Extends the library FileBrowserAdapter to mark files that come from cloud storage. After the
 * base binding, the thumbnail is swapped for a per-service pair of drawables chosen by the display
 * type, and type 11 gets a tinted folder icon. buildSubtitle gives types 3, 4 and 10 an italic
 * Dropbox, Google Drive or OneDrive label, and files under the Dropbox app data folder get an
 * italic "Dropbox" prefix followed by a normalized path. a() returns FavoriteFilesPrefs' shared
 * instance as the s the base class asks for.
 */
package app.listing;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.s;
import com.pelvivik.pdfconverter.pdf.editor.R;

import java.util.ArrayList;

import util.AppHelper;
import util.FavoriteFilesPrefs;

public class CloudFileListAdapter extends com.soldebex.demo.navigation.adapters.FileBrowserAdapter {

    public CloudFileListAdapter(Context context, ArrayList<com.soldebex.pdf.model.e_2> files, Object document, int viewMode, com.soldebex.demo.navigation.adapters.FileBrowserAdapter.DragListener dragListener, com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper multiSelectHelper) {
        super(context, files, document, viewMode, dragListener, multiSelectHelper);
    }

    @Override
    public void a(RecyclerView.ViewHolder holder, int position) {
        // The base binding runs first, so the switch below overrides the thumbnail it set.
        super.a(holder, position);

        com.soldebex.pdf.model.e_2 file = (com.soldebex.pdf.model.e_2) getItem(position);
        com.soldebex.demo.navigation.adapters.holders.FileViewHolder fileHolder = (com.soldebex.demo.navigation.adapters.holders.FileViewHolder) holder;
        // Display types not listed here keep whatever thumbnail super.a set.
        switch (getDisplayType(file)) {
            case 3:
                // Passes the small and the large drawable ids for this service to the
                // four-argument a.
                a(file, position, fileHolder, R.drawable.thumbnail_db_small, R.drawable.thumbnail_db);
                break;
            case 4:
                a(file, position, fileHolder, R.drawable.thumbnail_gdrive_small, R.drawable.thumbnail_gdrive);
                break;
            case 10:
                a(file, position, fileHolder, R.drawable.thumbnail_onedrive_small, R.drawable.thumbnail_onedrive);
                break;
            case 11:
                // Both branches load the same tinted folder icon; only when i is not above zero is
                // the thumbnail background also cleared with setBackgroundResource(0).
                if (i > 0) {
                    fileHolder.thumbnail.setImageResource(R.drawable.ic_folder_black_24dp);
                    fileHolder.thumbnail.getDrawable().mutate().setColorFilter(getContext().getResources().getColor(R.color.xodo_light_blue), PorterDuff.Mode.SRC_IN);
                } else {
                    fileHolder.thumbnail.setImageResource(R.drawable.ic_folder_black_24dp);
                    fileHolder.thumbnail.getDrawable().mutate().setColorFilter(getContext().getResources().getColor(R.color.xodo_light_blue), PorterDuff.Mode.SRC_IN);
                    fileHolder.thumbnail.setBackgroundResource(0);
                }
                break;
        }
    }

    @Override
    protected void a(com.soldebex.pdf.model.BaseFileInfo file, int position, com.soldebex.demo.navigation.adapters.holders.FileViewHolder fileHolder) {
        // When the base class calls this three-argument form, it delegates to the four-argument
        // form with the app's default small and large thumbnail drawables.
        a(file, position, fileHolder, R.drawable.thumbnail_xodo_small, R.drawable.thumbnail_xodo);
    }

    @Override
    protected s a() {
        return FavoriteFilesPrefs.getInstance();
    }

    @Override
    public CharSequence buildSubtitle(com.soldebex.pdf.model.e_2 file) {
        Context context = getContext();
        // Without a context nothing can be styled, so the caller gets null instead of a subtitle.
        if (context == null) {
            return null;
        }

        CharSequence subtitle;
        // When getSpanCount() is non-zero and ao.a(context) is false, no subtitle is shown.
        if (getSpanCount() != 0 && !ao.a(context)) {
            subtitle = null;
        } else {
            // Service types get a fixed label that is italic over its whole length; for example,
            // type 4 gives "Google Drive" with the span from 0 to 12.
            if (file.getType() == 3) {
                subtitle = new SpannableString("Dropbox");
                ((SpannableString) subtitle).setSpan(new StyleSpan(Typeface.ITALIC), 0, subtitle.length(), 0);
            } else if (file.getType() == 4) {
                subtitle = new SpannableString("Google Drive");
                ((SpannableString) subtitle).setSpan(new StyleSpan(Typeface.ITALIC), 0, subtitle.length(), 0);
            } else if (file.getType() == 10) {
                subtitle = new SpannableString("OneDrive");
                ((SpannableString) subtitle).setSpan(new StyleSpan(Typeface.ITALIC), 0, subtitle.length(), 0);
            } else if (file.getParentDirectoryPath().contains("/Android/data/com.dropbox.android/")) {
                // The span covers the eight characters of "Dropbox " and is set before the path is
                // appended; the trailing space separates the label from the path.
                SpannableStringBuilder builder = new SpannableStringBuilder("Dropbox ");
                builder.setSpan(new StyleSpan(Typeface.ITALIC), 0, builder.length(), 0);
                builder.append(AppHelper.normalizeDropboxPath(file.getParentDirectoryPath()));
                subtitle = builder;
            } else {
                // All other files fall back to the base class subtitle.
                subtitle = super.buildSubtitle(file);
            }
        }

        return subtitle;
    }

}
