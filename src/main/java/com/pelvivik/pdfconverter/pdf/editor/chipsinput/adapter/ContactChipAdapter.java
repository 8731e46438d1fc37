/*
 * Shows a filtered copy of a chip list in a RecyclerView, and each chip renders its own avatar and
 * label into its row. The constructor registers the adapter with the ContactsManager instance,
 * which calls filter whenever a chip is added to or removed from the chips input. Filter rebuilds
 * the shown list from the full list, the entered chips and the maximum count, then reports the
 * count.
 */
package com.pelvivik.pdfconverter.pdf.editor.chipsinput.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivik.pdfconverter.pdf.editor.chipsinput.R;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.Chip;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.ChipItem;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.GroupChip;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.util.AvatarLoader;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.util.ContactsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip or grid of chips (recent contacts, groups), each its avatar over its label. It shows the
 * chips that fit the chips entered in the chips input: a group fits when its members hold them all,
 * and the group of just them comes first. At most the maximum count show, and the filter listener
 * hears how many after each change.
 */
public class ContactChipAdapter extends RecyclerView.Adapter<ContactChipAdapter.ChipViewHolder> {

    private final Context context;
    private final AvatarLoader avatarLoader;
    private ArrayList<Chip> allChips;
    private final ArrayList<Chip> chips = new ArrayList<>();
    private int maxCount = Integer.MAX_VALUE;
    private Filter.FilterListener filterListener;

    /**
     * The chips shown in the list.
     */
    public ContactChipAdapter(Context context, ArrayList<? extends Chip> chips, RecyclerView list) {
        this.context = context;
        avatarLoader = new AvatarLoader(context);
        // Until the first filter, every given chip shows, unfiltered and untruncated.
        allChips = new ArrayList<Chip>(chips);
        this.chips.addAll(chips);
        ContactsManager.getInstance(context).addChipAdapter(this);
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setFilterListener(Filter.FilterListener listener) {
        filterListener = listener;
    }

    public void setChips(ArrayList<? extends Chip> chips) {
        allChips = new ArrayList<Chip>(chips);
        filter();
    }

    /**
     * The chips shown; the list itself.
     */
    public ArrayList<Chip> getChips() {
        // The caller gets the live list, which the next filter clears and refills.
        return chips;
    }

    public Chip getItem(int position) {
        return chips.get(position);
    }

    public int indexOf(Chip chip) {
        return chips.indexOf(chip);
    }

    public void filter() {
        List<? extends ChipItem> entered = ContactsManager.getInstance(context).getEnteredChips();
        chips.clear();
        for (Chip chip : allChips) {
            // Plain chips always stay. A group stays only when its members contain every entered
            // chip, so with nothing entered every group stays.
            if (!(chip instanceof GroupChip) || ((GroupChip) chip).getGroupMembers().containsAll(entered)) {
                // Passing both tests means the group's members and the entered chips each contain
                // the other. For example, with {A,B} entered, group {A,B} moves to the front,
                // {A,B,C} keeps its place, and {A} was already dropped above. Several such groups
                // end up in reverse order, since each is put at index 0.
                if (!entered.isEmpty() && chip instanceof GroupChip && entered.containsAll(((GroupChip) chip).getGroupMembers())) {
                    chips.add(0, chip);
                } else {
                    chips.add(chip);
                }
            }
        }
        // Trimming from the end after the reorder keeps the front groups when more than maxCount
        // chips pass.
        while (chips.size() > maxCount) {
            chips.remove(chips.size() - 1);
        }
        notifyDataSetChanged();
        if (filterListener != null) {
            filterListener.onFilterComplete(chips.size());
        }
    }

    @Override
    public ChipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChipViewHolder(LayoutInflater.from(context).inflate(R.layout.contact_chip_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ChipViewHolder holder, int position) {
        Chip chip = chips.get(position);
        chip.renderInto(context, avatarLoader, holder.avatar);
        chip.bindLabel(holder.label);
    }

    @Override
    public int getItemCount() {
        return chips.size();
    }

    static class ChipViewHolder extends RecyclerView.ViewHolder {
        final RelativeLayout avatar;
        final TextView label;

        ChipViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
            label = view.findViewById(R.id.label);
        }
    }
}
