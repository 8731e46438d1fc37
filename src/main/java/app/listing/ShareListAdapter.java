/*
 * Shows SharedDocument uploads in a RecyclerView as grid or list rows, each with a name, a
 * thumbnail and a status area that follows the share's state. onCreateViewHolder and
 * onBindViewHolder forward to createHolder and bindHolder. bindHolder sets the current look from
 * getState() and installs a ShareListener on the share, so later progress, completion and failure
 * callbacks update that holder. Each holder records its boundShare: the callbacks act only while
 * it still matches, and onViewRecycled clears it through releaseHolder. spanCount chooses the grid
 * or list layout and, together with itemHeight, sets the icon height.
 */
package app.listing;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.share.SharedDocument;

import com.soldebex.demo.widget.ImageViewTopCrop;
import com.soldebex.pdf.utils.ao;
import com.pelvivik.pdfconverter.pdf.editor.R;

import java.util.List;

import util.ShareUtils;

public class ShareListAdapter extends com.soldebex.pdf.widget.recyclerview.d_2 {
    private static final String TAG = "a.c";
    /**
     * Above zero means grid rows, and zero or less means list rows; it also divides itemHeight
     * when icons are sized.
     */
    private int spanCount;
    private ShareClickListener listener;
    private List<SharedDocument> shares;
    private final Context context;
    /**
     * At 0, icon heights stay as the layout defines them; setItemHeight changes this.
     */
    private int itemHeight = 0;

    public ShareListAdapter(Context context, List<SharedDocument> shares, int spanCount, ShareClickListener listener, com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper multiSelectHelper) {
        super(multiSelectHelper);
        this.context = context;
        this.shares = shares;
        this.spanCount = spanCount;
        this.listener = listener;
    }

    /**
     * Returns null for a null list or for a position outside 0 to size-1, instead of throwing.
     */
    public SharedDocument getShare(int position) {
        SharedDocument share = null;
        if (shares != null && position >= 0 && position < shares.size()) {
            share = shares.get(position);
        }
        return share;
    }

    public ShareViewHolder createHolder(ViewGroup parent, int viewType) {
        View layout;
        // The layout is chosen once per holder, at creation, so later spanCount changes affect
        // only holders created afterwards.
        if (spanCount > 0) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.gridview_item_online_document_list, parent, false);
        } else {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_online_document_list, parent, false);
        }

        return new ShareViewHolder(layout);
    }

    public void bindHolder(final ShareViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // The base binding runs before anything else, including when the share is null.
        super.onBindViewHolder(holder, position);

        final SharedDocument share = getShare(position);
        // This is set before the null check, so a row with no share also stops taking updates from
        // an earlier share.
        holder.boundShare = share;
        if (share == null) {
            return;
        }

        // The callbacks write into the holder and position captured here. They update the row only
        // while this holder is still bound to the same share.
        share.setListener(new SharedDocument.ShareListener() {
            @Override
            public void onSharing(SharedDocument share) {
                // After the holder is recycled or rebound to another share, boundShare differs,
                // and the callback returns without touching any view.
                if (holder.boundShare != share) {
                    return;
                }
                holder.statusText.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.errorText.setVisibility(View.GONE);
                // The status text is cleared when sharing starts, and the info controls stay
                // hidden until onShared shows them.
                holder.statusText.setText("");
                holder.infoButton.setVisibility(View.INVISIBLE);
                holder.infoIcon.setVisibility(View.INVISIBLE);
                com.soldebex.demo.utils.i_2.INSTANCE.a("Xodo","[" + position + "] ShareListAdapter.onShareStarted");
            }

            @Override
            public void onShared(SharedDocument share) {
                if (holder.boundShare != share) {
                    return;
                }
                holder.statusText.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.errorText.setVisibility(View.GONE);
                holder.statusText.setText(R.string.shared_document_status_shared);
                holder.infoButton.setVisibility(View.VISIBLE);
                holder.infoIcon.setVisibility(View.VISIBLE);

                // The same placeholder choice as in bindHolder: a white square in grid mode, and
                // the small thumbnail in list mode.
                int loadingImage = spanCount > 0 ? R.drawable.white_square : R.drawable.thumbnail_xodo_small;
                com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(context.getResources())
                        .setPlaceholderImage(loadingImage)
                        .build();
                holder.icon.setHierarchy(hierarchy);
                // Here the URL string goes through Uri.parse, while bindHolder passes it to
                // setImageURI directly.
                holder.icon.setImageURI(Uri.parse(share.getThumbnailUrl()));

                com.soldebex.demo.utils.i_2.INSTANCE.a("Xodo", "[" + position + "] ShareListAdapter.onShareCompleted");
            }

            @Override
            public void onFailed(SharedDocument share) {
                if (holder.boundShare != share) {
                    return;
                }
                holder.statusText.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.errorText.setVisibility(View.VISIBLE);
                // The same arguments, including 3, are used for the FAILED state in bindHolder, so
                // both paths show the same error text.
                holder.errorText.setText(ShareUtils.getNotificationMessage(context, share.getFilename(), 3));
                com.soldebex.demo.utils.i_2.INSTANCE.a("Xodo", "ShareListAdapter.onShareFailed");
            }

            @Override
            public void onUpdated(SharedDocument share) {
                if (holder.boundShare != share) {
                    return;
                }
                holder.statusText.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.errorText.setVisibility(View.GONE);
                int progress = share.getProgress().getPercent();
                // A percent of zero or less shows an indeterminate bar; for example, 0 spins,
                // while 40 shows a fixed 40.
                if (progress <= 0) {
                    holder.progressBar.setIndeterminate(true);
                } else {
                    holder.progressBar.setIndeterminate(false);
                    holder.progressBar.setProgress(progress);
                }

                // Only WAITING gets the waiting label; every other state that reaches onUpdated is
                // labelled as sharing.
                if (SharedDocument.ShareState.WAITING == share.getState()){
                    holder.statusText.setText(R.string.shared_document_status_waiting);
                    com.soldebex.demo.utils.i_2.INSTANCE.a("Xodo", "[" + position + "] ShareListAdapter.onShareProgress: (" + share.getFilename() + "): " + "WAITING");
                } else {
                    holder.statusText.setText(R.string.shared_document_status_sharing);
                    com.soldebex.demo.utils.i_2.INSTANCE.a("Xodo", "[" + position + "] ShareListAdapter.onShareProgress: (" + share.getFilename() + "): " + progress);
                }
            }
        });

        // The icon height is derived only after setItemHeight gave a positive value. Example:
        // itemHeight 900 with spanCount 3 gives 300, which becomes (int)(300 * 1.29) = 387 when
        // ao.a(context) is true. A spanCount of zero or less is treated as 1, so list rows get the
        // full height and no division by zero happens.
        if (itemHeight > 0) {
            int spans = spanCount;
            if (spans < 1) {
                spans = 1;
            }
            int height = itemHeight / spans;
            if (ao.a(context)) {
                ViewGroup.LayoutParams layoutParams = holder.icon.getLayoutParams();
                layoutParams.height = (int) (height * 1.29);
            } else {
                holder.icon.getLayoutParams().height = height;
            }
            // requestLayout lets the changed height take effect on the next layout pass.
            holder.icon.requestLayout();
        }

        // Rebuilt on every bind, so the placeholder follows the current spanCount, which b() can
        // change.
        int loadingImage = spanCount > 0 ? R.drawable.white_square : R.drawable.thumbnail_xodo_small;
        com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(context.getResources())
                .setPlaceholderImage(loadingImage)
                .build();
        holder.icon.setHierarchy(hierarchy);
        holder.icon.setImageURI(share.getThumbnailUrl());
        holder.nameText.setText(share.getFilename());

        // The click handler captures this bind's position and share; with a null listener the tap
        // is ignored.
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShareClick(position, share);
                }
            }
        });

        // The info controls start hidden, and only the SHARED case shows them, so a reused row
        // never keeps them from an earlier share.
        holder.infoButton.setVisibility(View.INVISIBLE);
        holder.infoIcon.setVisibility(View.INVISIBLE);

        // The state sets the starting look, and the ShareListener callbacks change it afterwards.
        // PENDING and CANCELED show status text only, SHARING and WAITING also show the progress
        // bar, and FAILED shows only the error text.
        switch (share.getState()) {
            case PENDING:
                holder.statusText.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.errorText.setVisibility(View.GONE);
                holder.statusText.setText(R.string.shared_document_status_pending);
                break;
            case SHARING:
                holder.statusText.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.errorText.setVisibility(View.GONE);
                holder.statusText.setText(R.string.shared_document_status_sharing);
                int progress = share.getProgress().getPercent();
                if (progress <= 0) {
                    holder.progressBar.setIndeterminate(true);
                } else {
                    holder.progressBar.setIndeterminate(false);
                    holder.progressBar.setProgress(progress);
                }
                break;
            case SHARED:
                holder.statusText.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.errorText.setVisibility(View.GONE);
                holder.statusText.setText(R.string.shared_document_status_shared);
                holder.infoButton.setVisibility(View.VISIBLE);
                holder.infoIcon.setVisibility(View.VISIBLE);
                break;
            case CANCELED:
                holder.statusText.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.errorText.setVisibility(View.GONE);
                holder.statusText.setText(R.string.shared_document_status_canceled);
                break;
            case FAILED:
                holder.statusText.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.errorText.setVisibility(View.VISIBLE);
                holder.errorText.setText(ShareUtils.getNotificationMessage(context, share.getFilename(), 3));
                break;
            case WAITING:
                holder.statusText.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.errorText.setVisibility(View.GONE);
                holder.statusText.setText(R.string.shared_document_status_waiting);
                int fileProgress = share.getProgress().getPercent();
                if (fileProgress <= 0) {
                    holder.progressBar.setIndeterminate(true);
                } else {
                    holder.progressBar.setIndeterminate(false);
                    holder.progressBar.setProgress(fileProgress);
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Unlike getShare, this reads shares without a null check, so the list must exist whenever
        // the view asks for the count.
        return shares.size();
    }

    @Override
    public void b(int spanCount) {
        this.spanCount = spanCount;
    }

    public void setItemHeight(int height) {
        // Rows bound earlier keep their old icon height until they are bound again.
        itemHeight = height;
    }

    public void releaseHolder(ShareViewHolder holder) {
        // Clearing boundShare first makes any listener still registered on the old share return
        // early for this holder.
        holder.boundShare = null;
        super.onViewRecycled(holder);
    }

    /**
     * Looks up its views once, from whichever layout createHolder inflated.
     */
    static class ShareViewHolder extends RecyclerView.ViewHolder {
        ImageViewTopCrop icon;
        TextView nameText;
        TextView statusText;
        TextView errorText;
        ImageView infoIcon;
        ProgressBar progressBar;
        View infoButton;
        SharedDocument boundShare;

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public ShareViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.file_icon);
            nameText = itemView.findViewById(R.id.file_name);
            statusText = itemView.findViewById(R.id.online_doc_status_message);
            errorText = itemView.findViewById(R.id.online_doc_error_message);
            progressBar = itemView.findViewById(R.id.progress_bar);
            infoIcon = itemView.findViewById(R.id.info_icon);
            infoButton = itemView.findViewById(R.id.info_button);

            // When ao.a() is true and all three text views exist, the file name is forced
            // left-to-right while the status and error text follow the locale's direction; start
            // alignment is applied only when the name is not centred.
            if (ao.a() && nameText != null && statusText != null && errorText != null) {
                if (nameText.getGravity() != Gravity.CENTER) {
                    nameText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                }
                nameText.setTextDirection(View.TEXT_DIRECTION_LTR);
                statusText.setTextDirection(View.TEXT_DIRECTION_LOCALE);
                errorText.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            }
        }
    }

    public interface ShareClickListener {
        /**
         * Called with the bound position and share when a row's info button is tapped.
         */
        void onShareClick(int position, SharedDocument share);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // The cast relies on every holder having been built by createHolder.
        bindHolder((ShareViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Routes recycling through releaseHolder, so boundShare is cleared before the base class
        // recycles the view.
        releaseHolder((ShareViewHolder) holder);
    }
}
