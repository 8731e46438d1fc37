/*
 * Lists CloudFileInfo entries through the library BaseFileAdapter, with the info button hidden and
 * thumbnail loading turned off. Binding gives type-10 entries the OneDrive drawables and type-11
 * entries a tinted folder icon, and getItemViewType maps those two types to view type 0 and every
 * other type to 2. Subtitles show the modified date, with the size added for type-10 files when i
 * is not positive. setFooterVisible appends or drops a trailing placeholder entry and then calls
 * ao.a(this).
 */
package app.listing;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;

import com.soldebex.pdf.utils.ao;
import com.pelvivik.pdfconverter.pdf.editor.R;

import file.info.CloudFileInfo;

import java.util.ArrayList;

public class FileBrowserAdapter extends com.soldebex.demo.navigation.adapters.BaseFileAdapter<CloudFileInfo> {

    public FileBrowserAdapter(Context context, ArrayList<CloudFileInfo> files, Object document, int viewMode, com.soldebex.demo.navigation.adapters.BaseFileAdapter.AdapterListener itemListener, com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper multiSelectHelper) {
        super(context, files, document, viewMode, itemListener, multiSelectHelper);

        // Hides the per-row info button for every row of this adapter.
        setShowInfoButton(false);
    }

    @Override
    public void a(RecyclerView.ViewHolder holder, int position) {
        // getContext() supplies the Context. Binding stops when it is null, which also covers the
        // getContext() calls in case 11.
        Context context = getContext();
        if (context == null) {
            return;
        }

        super.a(holder, position);

        super.a(holder, position);
        CloudFileInfo file = a.get(position);
        com.soldebex.demo.navigation.adapters.holders.FileViewHolder fileHolder = (com.soldebex.demo.navigation.adapters.holders.FileViewHolder) holder;
        // Entries whose view type is neither 10 nor 11 keep the thumbnail set by the base binding.
        switch (getViewType(file)) {
            case 10:
                a(file, position, fileHolder, R.drawable.thumbnail_onedrive_small, R.drawable.thumbnail_onedrive);
                break;
            case 11:
                // As in the cloud adapter, both branches load the tinted folder icon, and only
                // when i is not above zero is the background also cleared.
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
    public boolean isHeaderPosition(int position) {
        // No position counts as a header for this adapter.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: an entry of type 11 gives view type 0, and an entry of type 3 gives 2.
        int viewType = a.get(position).getType();
        if (viewType == 10 || viewType == 11) {
            return 0;
        } else {
            return 2;
        }
    }

    @Override
    protected boolean loadThumbnail(int position, CloudFileInfo file) {
        // Returns false for every position and file.
        return false;
    }

    @Override
    public CharSequence getSubtitle(CloudFileInfo file) {
        if (getContext() == null) {
            // Without a context this returns an empty string rather than null.
            return "";
        }

        CharSequence subtitle;
        // Example: with i at 0 and a type-10 file, the subtitle is the date, three spaces, then
        // the size text; with i at 1, only the date is shown.
        if (i <= 0 && file.getFileType() == 10) {
            subtitle = file.getModifiedDate() + "   " + file.getSizeInfo();
        } else {
            subtitle = file.getModifiedDate();
        }
        return subtitle;
    }

    /**
     * Both do nothing on an empty list. Hiding removes the last entry only when its type is not
     * 10. Showing appends an entry only when the last one is type 10.
     */
    public void setFooterVisible(boolean visible) {
        if (a.size() < 1) {
            return;
        }
        if (!visible) {
            // Only the last entry is examined; the entries before it are never touched.
            CloudFileInfo info = a.get(a.size() - 1);
            if (info.getType() != 10) {
                a.remove(a.size() - 1);
            }
        } else {
            CloudFileInfo info = a.get(a.size() - 1);
            if (info.getType() == 10) {
                // The appended placeholder is built from (-1, "", false, 0).
                a.add(new CloudFileInfo(-1, "", false, 0));
            }
        }
        // Runs after either branch, even when the list was left unchanged.
        ao.a(this);
    }
}
