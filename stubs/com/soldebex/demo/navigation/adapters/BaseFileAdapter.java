// Stands in for the maker's demo library: the base adapter of its file lists (rows with a
// thumbnail, name, subtitle, info button and favourite star; header rows; a loading footer row;
// chosen rows drawn as chosen; a filter by name and file type); the class the callers also name
// navigation.a.c_2.
package com.soldebex.demo.navigation.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldebex.demo.R;
import com.soldebex.demo.navigation.viewmodel.FilterMenuViewModel;
import com.soldebex.demo.navigation.adapters.holders.FileViewHolder;
import com.soldebex.demo.navigation.adapters.holders.FooterViewHolder;
import com.soldebex.demo.navigation.adapters.holders.HeaderViewHolder;
import com.soldebex.pdf.model.BaseFileInfo;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.s;
import com.soldebex.pdf.utils.w;
import com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BaseFileAdapter<T extends BaseFileInfo> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Filterable {

    /**
     * What the list's screen hears from the rows.
     */
    public interface AdapterListener {
        /**
         * The info button of the row at the position was clicked.
         */
        void c(int position);

        /**
         * The filter has shown its rows; when there are none the reason is 2 (no name matches),
         * 3 (no file of the chosen types) or 0.
         */
        default void b(int reason) {
        }
    }

    /**
     * The file types a list shows: 0 PDF, 1 office documents, 2 images (folders always show).
     */
    public static class FileTypeFilter {

        private final boolean[] mShown = {true, true, true};

        public void a(int type, boolean shown) {
            mShown[type] = shown;
        }

        /**
         * Takes the types saved under the key by the filter menu.
         */
        public void a(Context context, String key) {
            boolean[] shown = FilterMenuViewModel.getShownTypes(context, key);
            System.arraycopy(shown, 0, mShown, 0, mShown.length);
        }

        boolean accepts(BaseFileInfo item) {
            if (item.isDirectory() || (mShown[0] && mShown[1] && mShown[2])) {
                return true;
            }
            int type = FilterMenuViewModel.getFileType(item.getFileName());
            return type >= 0 && mShown[type];
        }
    }

    private static final int VIEW_TYPE_FILE = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_FOOTER = 2;

    /**
     * The rows' entries, guarded by the lock given to the constructor: the list given to it, until
     * the filter has run, then the entries that pass the filter.
     */
    protected ArrayList<T> a;
    /**
     * The number of columns; 0 for a list.
     */
    protected int i;
    /**
     * The thumbnail loader that screens also use for their own images.
     */
    public final w h = w.a();

    protected AdapterListener mAdapterListener;
    private final Context mContext;
    private final ArrayList<T> mFiles;
    private final FileTypeFilter mTypeFilter = new FileTypeFilter();
    private boolean mReleased;
    private final Object mLock;
    private final ItemSelectionHelper mSelectionHelper;
    private boolean mShowInfoButton = true;
    private boolean mShowFavoriteIndicator = true;

    public BaseFileAdapter(Context context, ArrayList<T> files, Object lock, int spanCount,
            AdapterListener listener, ItemSelectionHelper selectionHelper) {
        mContext = context;
        mFiles = files;
        a = files;
        mLock = lock != null ? lock : new Object();
        i = spanCount;
        mAdapterListener = listener;
        mSelectionHelper = selectionHelper;
    }

    public Context getContext() {
        return mContext;
    }

    public Resources getResources() {
        return mContext.getResources();
    }

    public int getSpanCount() {
        return i;
    }

    /**
     * The rows' entries (the list itself: fill it under the lock, then notify).
     */
    public List<T> getItems() {
        return a;
    }

    public Object getLock() {
        return mLock;
    }

    public T getItem(int position) {
        synchronized (mLock) {
            return position >= 0 && position < a.size() ? a.get(position) : null;
        }
    }

    @Override
    public int getItemCount() {
        synchronized (mLock) {
            return a.size();
        }
    }

    /**
     * Moves the entry to the position (a dragged row).
     */
    public void moveItem(T item, int position) {
        synchronized (mLock) {
            if (a.remove(item)) {
                a.add(Math.min(position, a.size()), item);
            }
        }
    }

    /**
     * The list's width in pixels, once it is laid out; the layout manager sizes the rows, so
     * nothing here depends on it.
     */
    public void g(int width) {
    }

    /**
     * The file types the filter lets through.
     */
    public FileTypeFilter l() {
        return mTypeFilter;
    }

    /**
     * The screen is going: filter results that are still on their way are dropped.
     */
    public void j() {
        mReleased = true;
    }

    /**
     * Filters the list given to the constructor by name (the query, ignoring case) and by file type.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                String text = query != null ? query.toString().toLowerCase(Locale.ROOT) : "";
                ArrayList<T> passed = new ArrayList<>();
                boolean nameMatched = false;
                boolean none;
                synchronized (mLock) {
                    none = mFiles.isEmpty();
                    for (T item : mFiles) {
                        if (item.getFileName().toLowerCase(Locale.ROOT).contains(text)) {
                            nameMatched = true;
                            if (mTypeFilter.accepts(item)) {
                                passed.add(item);
                            }
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = passed;
                results.count = passed.isEmpty() && !none ? (nameMatched ? 3 : 2) : 0;
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence query, FilterResults results) {
                if (mReleased) {
                    return;
                }
                synchronized (mLock) {
                    a = (ArrayList<T>) results.values;
                }
                notifyDataSetChanged();
                if (mAdapterListener != null) {
                    mAdapterListener.b(results.count);
                }
            }
        };
    }

    public void setShowInfoButton(boolean show) {
        mShowInfoButton = show;
    }

    public void setShowFavoriteIndicator(boolean show) {
        mShowFavoriteIndicator = show;
    }

    /**
     * Whether the rows show the result of a search (subtitles then show where each file is).
     * These lists have no search, so their rows never do.
     */
    public boolean isInSearchMode() {
        return false;
    }

    /**
     * Whether the row is a section header.
     */
    public boolean isHeaderPosition(int position) {
        return false;
    }

    /**
     * The second line of a row: by default the date the file was changed.
     */
    public CharSequence getSubtitle(T item) {
        return item.getModifiedDate();
    }

    /**
     * The type that decides a row's icon: by default the entry's own.
     */
    public int getViewType(T item) {
        return item.getFileType();
    }

    /**
     * Puts the row's thumbnail in the cache of h (under the entry's path); true when it is there.
     * By default there is none.
     */
    protected boolean loadThumbnail(int position, T item) {
        return false;
    }

    /**
     * The favourites, for the star of the rows; null for none.
     */
    protected s a() {
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_FILE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.file_list_header, parent, false));
        }
        if (viewType == VIEW_TYPE_FOOTER) {
            return new FooterViewHolder(inflater.inflate(R.layout.file_list_footer, parent, false));
        }
        return new FileViewHolder(inflater.inflate(R.layout.file_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterViewHolder) {
            return;
        }
        if (holder instanceof HeaderViewHolder) {
            T item = getItem(position);
            ((HeaderViewHolder) holder).titleText.setText(item != null ? item.getFileName() : "");
            return;
        }
        a(holder, position);
    }

    /**
     * Binds a file row: name, subtitle, thumbnail or icon, chosen state, info button and star.
     */
    public void a(RecyclerView.ViewHolder viewHolder, int position) {
        final FileViewHolder holder = (FileViewHolder) viewHolder;
        T item = getItem(position);
        if (item == null) {
            return;
        }
        if (holder.nameText != null) {
            holder.nameText.setText(item.getFileName());
        }
        if (holder.infoText != null) {
            CharSequence subtitle = getSubtitle(item);
            holder.infoText.setText(subtitle);
            holder.infoText.setVisibility(subtitle == null || subtitle.length() == 0 ? View.GONE : View.VISIBLE);
        }
        if (holder.thumbnail != null) {
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (loadThumbnail(position, item)) {
                holder.thumbnail.setScaleType(ImageView.ScaleType.MATRIX);
                holder.thumbnail.setImageBitmap(h.c(item.getAbsolutePath()));
            } else {
                a(item, position, holder);
            }
        }
        holder.itemView.setActivated(mSelectionHelper != null && mSelectionHelper.isItemChecked(position));
        if (holder.infoButton != null) {
            holder.infoButton.setVisibility(mShowInfoButton ? View.VISIBLE : View.GONE);
            holder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int at = holder.getAdapterPosition();
                    if (mAdapterListener != null && at != RecyclerView.NO_POSITION) {
                        mAdapterListener.c(at);
                    }
                }
            });
        }
        View star = holder.itemView.findViewById(R.id.file_favorite_icon);
        if (star != null) {
            s favorites = a();
            boolean favorite = mShowFavoriteIndicator && favorites != null && item instanceof e_2
                    && favorites.a(mContext, (e_2) item);
            star.setVisibility(favorite ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the row's icon when it has no thumbnail: a folder, or a document.
     */
    protected void a(T item, int position, FileViewHolder holder) {
        if (item.isDirectory() || isFolderType(getViewType(item))) {
            holder.thumbnail.setImageResource(R.drawable.ic_folder_black_24dp);
        } else {
            a(item, position, holder, R.drawable.ic_document_small, R.drawable.ic_document);
        }
    }

    /**
     * Shows one of an icon pair: the small one in a list, the large one in a grid.
     */
    public void a(T item, int position, FileViewHolder holder, int smallIcon, int largeIcon) {
        if (holder.thumbnail != null) {
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.thumbnail.setImageResource(i > 0 ? largeIcon : smallIcon);
        }
    }

    private static boolean isFolderType(int type) {
        // 1 a folder, 7 a storage root, 9 an external folder, 11 a cloud folder
        return type == 1 || type == 7 || type == 9 || type == 11;
    }
}
