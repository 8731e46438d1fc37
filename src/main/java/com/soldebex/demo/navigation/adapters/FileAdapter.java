/*
 * Adapts a list of e_2 items for BaseFileAdapter. The three BaseFileInfo overrides cast each item
 * to e_2 and forward to the typed methods below, so every list element must be an e_2 or a
 * ClassCastException follows. buildSubtitle picks the second text line from the item's getType
 * value. getDisplayType turns getFileType into a view type, checking the content MIME type for
 * type 6. loadThumbnail hands the item to the loader from getLoader. Each typed method reads
 * getContext first and falls back to a default when it is null.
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

public class FileAdapter extends BaseFileAdapter {

    @Override
    public CharSequence getSubtitle(BaseFileInfo item) {
        return buildSubtitle((e_2) item);
    }

    @Override
    public boolean loadThumbnail(int position, BaseFileInfo item) {
        return loadThumbnail(position, (e_2) item);
    }

    @Override
    public int getViewType(BaseFileInfo item) {
        return getDisplayType((e_2) item);
    }

    /**
     * mFileList is a raw ArrayList, so nothing here checks its element type; the casts in the
     * overrides fail at bind time if a non-e_2 element is present.
     */
    public FileAdapter(Context context, ArrayList mFileList,
            Object listener, int maxProgress, AdapterListener mAdapterListener, ItemSelectionHelper mSelectionMode) {
        super(context, mFileList, listener, maxProgress, mAdapterListener, mSelectionMode);
    }

    public CharSequence buildSubtitle(e_2 item) {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        CharSequence subtitle = null;
        // Text is built only when getSpanCount is zero or ao.a(context) holds; otherwise subtitle
        // stays null.
        if (getSpanCount() == 0 || ao.a(context)) {
            int type = item.getType();
            if (type == 6) {
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(getResources().getString(R.string.file_type_external_file));
                ssb.setSpan(new StyleSpan(Typeface.ITALIC), 0, ssb.length(), 0);

                String abs = item.getAbsolutePath();
                String subtext = ao.getUriDisplayPath(Uri.parse(abs));
                if (!ao.e(subtext)) {
                    // Only the last separator and last colon matter, e.g. "Download/reports/a.pdf"
                    // gives slashIndex 16 and colonIndex -1.
                    int slashIndex = subtext.lastIndexOf(File.separatorChar);
                    int colonIndex = subtext.lastIndexOf(':');

                    // The separator branch needs the separator not first, after any colon and not
                    // last, so "Download/reports/a.pdf" becomes "Download/reports". The colon
                    // branch keeps the colon, so "primary:a.pdf" becomes "primary:". Text such as
                    // "docs/" with no colon matches neither branch and is appended unchanged.
                    if (slashIndex - 1 >= 0 && slashIndex > colonIndex && slashIndex + 1 < subtext.length()) {
                        subtext = subtext.substring(0, slashIndex);
                    } else if (colonIndex - 1 >= 0 && colonIndex + 1 < subtext.length()) {
                        subtext = subtext.substring(0, colonIndex + 1);
                    }

                    ssb.append(" ");
                    ssb.append(subtext);
                    // The span is set again over the whole builder so the appended space and path
                    // are italic too, not just the label.
                    ssb.setSpan(new StyleSpan(Typeface.ITALIC), 0, ssb.length(), 0);
                }

                // If the display path fails the ao.e check, the subtitle is the italic label
                // alone.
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
        // Only type 6 is refined. A content MIME type equal to the document-provider directory
        // type gives type 9; any other MIME type, or one rejected by ao.e, keeps 6.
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

    /**
     * position is ignored; the result is whatever the loader reports, or false when there is no
     * context.
     */
    public boolean loadThumbnail(int position, e_2 file) {
        boolean result = false;
        Context context = getContext();
        if (context != null) {
            result = getLoader().loadThumbnail(context, file);
        }
        return result;
    }

    /**
     * Overriding this replaces the loader used by loadThumbnail.
     */
    protected ThumbnailLoader getLoader() {
        return ThumbnailLoaders.getDefault();
    }
}
