/*
 * Shows a list of PageLocation entries in a RecyclerView bottom sheet, each as either a
 * non-clickable header row or a clickable item row with an icon and a label. getItemViewType picks
 * the row kind for each entry: an unset entry gives header type 1, any other entry gives 0.
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the entry to that
 * holder's bind. Taps on item rows pass the bound PageLocation to the ItemClickListener given at
 * construction.
 */
package app.listing;

import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivik.pdfconverter.pdf.editor.R;

import file.info.PageLocation;

import java.util.List;

public class BottomSheetMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list is kept by reference and positions index straight into it, so any change to it
     * needs the matching RecyclerView notify call.
     */
    private List<PageLocation> items;
    private ItemClickListener listener;

    public BottomSheetMenuAdapter(List<PageLocation> items, ItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Called only for item rows; header holders never register a click listener.
     */
    public interface ItemClickListener {
        void onItemSelected(PageLocation item);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public PageLocation item;
        public ImageView icon;
        public TextView title;

        public ItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            icon = itemView.findViewById(R.id.imageView);
            title = itemView.findViewById(R.id.textView);
        }

        public void bind(PageLocation item) {
            this.item = item;
            // getPosition is used as a drawable resource id and getSecondaryPosition as the tint
            // colour.
            icon.setImageResource(item.getPosition());
            if (item.hasSecondaryPosition()) {
                // mutate() gives this view its own drawable state, so the tint does not spread to
                // other views using the same drawable resource.
                icon.getDrawable().mutate().setColorFilter(item.getSecondaryPosition(), PorterDuff.Mode.SRC_IN);
            }
            title.setText(item.getLabel());
        }

        @Override
        public void onClick(View v) {
            // With a null listener, taps are ignored; item is the entry from the latest bind.
            if (listener != null) {
                listener.onItemSelected(item);
            }
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public PageLocation item;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(false);
        }

        public void bind(PageLocation item) {
            this.item = item;
            // The header layout's root view must itself be a TextView, or this cast throws.
            TextView title = (TextView) itemView;
            title.setText(item.getLabel());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        RecyclerView.ViewHolder vh;
        // Type 1 comes from getItemViewType for unset entries; every other value gets the item
        // layout.
        if (viewType == 1) {
            vh = new HeaderViewHolder(inflater.inflate(R.layout.dialog_bottom_sheet_menu_header, parent, false));
        } else {
            vh = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_bottom_sheet_menu_item, parent, false));
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind(items.get(position));
        } else {
            ((ItemViewHolder) holder).bind(items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: an unset entry followed by two set entries gives types 1, 0, 0, so one header
        // is shown above two clickable items.
        if (items.get(position).isUnset()) {
            return 1;
        }
        return 0;
    }
}
