/*
 * Lists e_2 items like a plain file adapter and adds drag-to-reorder through c.a.a.a.a.a_2. The
 * three BaseFileInfo overrides cast to e_2 and forward to the typed methods, which read getContext
 * and fall back when it is null. a(from, to) checks both positions, moves the model entry, then
 * notifies the RecyclerView. b(from, to) passes the change on to a DragListener. For type 6 items,
 * only the label in the subtitle is italic; the appended path is plain.
 */
package com.soldebex.demo.navigation.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.soldebex.demo.R;
import com.soldebex.demo.utils.IntentFactory;
import com.soldebex.pdf.model.BaseFileInfo;
import com.soldebex.pdf.model.d_2;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.ThumbnailLoader;
import com.soldebex.pdf.utils.ThumbnailLoaders;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper;

import java.io.File;
import java.util.ArrayList;

public class FileBrowserAdapter extends BaseFileAdapter implements c.a.a.a.a.a_2 {

    @Override
    public CharSequence getSubtitle(BaseFileInfo item) {
        return buildSubtitle((e_2) item);
    }

    @Override
    protected boolean loadThumbnail(int position, BaseFileInfo item) {
        return loadThumbnail(position, (e_2) item);
    }

    @Override
    public int getViewType(BaseFileInfo item) {
        return getDisplayType((e_2) item);
    }

    public FileBrowserAdapter(Context context, ArrayList<e_2> mFileList,
            Object listener, int maxProgress, DragListener mDragListener, ItemSelectionHelper mSelectionMode) {
        // The raw cast lets the typed list reach the raw-typed base constructor. mDragListener
        // goes in as the base AdapterListener, and b checks mAdapterListener for DragListener
        // before calling onListChanged.
        super(context, (ArrayList) mFileList, listener, maxProgress, mDragListener, mSelectionMode);
        // The favorite indicator is turned off for this adapter.
        setShowFavoriteIndicator(false);
    }

    public CharSequence buildSubtitle(e_2 item) {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        CharSequence subtitle = null;
        int type = item.getType();

        // Text is built only when getSpanCount is zero or ao.a(context) holds; otherwise null is
        // returned.
        if (getSpanCount() == 0 || ao.a(context)) {
            if (type == 6) {
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(getResources().getString(R.string.file_type_external_file));
                ssb.setSpan(new StyleSpan(Typeface.ITALIC), 0, ssb.length(), 0);

                String abs = item.getAbsolutePath();
                String subtext = ao.getUriDisplayPath(Uri.parse(abs));
                if (!ao.e(subtext)) {
                    int slashIndex = subtext.lastIndexOf(File.separatorChar);
                    int colonIndex = subtext.lastIndexOf(':');

                    // The separator branch needs the separator not first, after any colon and not
                    // last, so "Download/reports/a.pdf" becomes "Download/reports". The colon
                    // branch keeps the colon, so "primary:a.pdf" becomes "primary:". "docs/" with
                    // no colon is left as is.
                    if (slashIndex - 1 >= 0 && slashIndex > colonIndex && slashIndex + 1 < subtext.length()) {
                        subtext = subtext.substring(0, slashIndex);
                    } else if (colonIndex - 1 >= 0 && colonIndex + 1 < subtext.length()) {
                        subtext = subtext.substring(0, colonIndex + 1);
                    }

                    // No span is set after appending, so the space and path stay upright; only the
                    // label set above is italic.
                    ssb.append(" ");
                    ssb.append(subtext);
                }

                subtitle = ssb;
            } else if (type == 13 || type == 15) {
                String path = item.getAbsolutePath();
                if (!ao.e(path)) {
                    subtitle = IntentFactory.getDisplayPath(path, context);
                }
            } else {
                // Every type other than 6, 13 and 15 shows its parent directory path.
                subtitle = item.getParentDirectoryPath();
            }
        }
        return subtitle;
    }

    public int getDisplayType(e_2 item) {
        int type = item.getFileType();
        Context context = getContext();
        if (context == null) {
            return type;
        }
        // A type 6 item whose content MIME type is the document-provider directory type becomes
        // type 9; other MIME types keep 6.
        if (type == 6) {
            String contentMimeType = d_2.getMimeType(context, item.getAbsolutePath());
            if (!ao.e(contentMimeType)) {
                if ("vnd.android.document/directory".equals(contentMimeType)) {
                    type = 9;
                }
            }
        }
        return type;
    }

    protected ThumbnailLoader getLoader() {
        return ThumbnailLoaders.getDefault();
    }

    /**
     * position is ignored; false is returned when there is no context.
     */
    protected boolean loadThumbnail(int position, e_2 file) {
        boolean result = false;
        Context context = getContext();
        if (context != null) {
            result = getLoader().loadThumbnail(context, file);
        }
        return result;
    }

    /**
     * This callback of the interface is deliberately empty.
     */
    @Override
    public void a_(int position) {

    }

    @Override
    public boolean a(int fromPosition, int toPosition) {

        // only accept valid positions
        int size = getItemCount();
        // Both ends must lie in [0, size). With 5 items, a move from 4 to 5 is refused and returns
        // false without touching the list.
        if (fromPosition < 0 || fromPosition >= size ||
                toPosition < 0 || toPosition >= size) {
            return false;
        }

        // Rows of view type 1 never move and never act as a drop target.
        if (getItemViewType(fromPosition) == 1 ||
                getItemViewType(toPosition) == 1) {
            return false;
        }

        // The model is updated before notifyItemMoved, so the adapter data already matches when
        // the RecyclerView animates the row from fromPosition to toPosition.
        moveItem((e_2) getItem(fromPosition), toPosition);

        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void b(int fromPosition, int toPosition) {
        // Listeners that are not a DragListener are ignored here.
        if (mAdapterListener != null && mAdapterListener instanceof DragListener) {
            ((DragListener) mAdapterListener).onListChanged();
        }
    }

    /**
     * An AdapterListener that is also told through b when the list order changes.
     */
    public interface DragListener extends BaseFileAdapter.AdapterListener {
        void onListChanged();
    }
}
