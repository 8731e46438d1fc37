/*
 * Keeps the entered recipients as a list of chip items, matched one-for-one by tappable label
 * views in a sideways-scrolling row above an e-mail text field. Each change to the field's text
 * goes to every registered listener. When a delimiter appears, the text before it becomes a chip
 * and is cut from the field; the chip is a matching contact address from the filterable list, else
 * a new chip of the address. Adding or removing a chip, by code or by tapping its view, tells the
 * listeners its position, which is the same index in the list and in the row.
 */
package com.pelvivik.pdfconverter.pdf.editor.chipsinput;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.Chip;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.ChipItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The chips entered, in a row, over the text field to type more. Typing the delimiter makes a chip
 * of the text before it: the contact whose address it is, else a new chip of the address. Tapping
 * a chip takes it away.
 */
public class ChipsInput extends LinearLayout {

    /**
     * Runs parallel to chipsRow's children: index i here is the item whose view is child i, which
     * removeChip relies on to drop the right view.
     */
    private final ArrayList<ChipItem> chips = new ArrayList<>();
    private final ArrayList<ChipsInputListener> listeners = new ArrayList<>();
    private final LinearLayout chipsRow;
    private final EditText editText;
    private ArrayList<Chip> filterableList = new ArrayList<>();
    private char delimiter = ',';
    private int minLength = 1;

    public ChipsInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        chipsRow = new LinearLayout(context);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.addView(chipsRow);
        addView(scroll);
        editText = new EditText(context);
        editText.setHint(R.string.add_recipients);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Listeners are walked over a copy so that one may add or remove listeners inside
                // its callback without breaking the loop.
                for (ChipsInputListener listener : new ArrayList<>(listeners)) {
                    listener.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the first delimiter is handled per call. The delete below edits the
                // Editable, which calls this watcher again, so pasted "a@x,b@y," becomes chip a@x
                // and then, on the nested call, chip b@y.
                int end = s.toString().indexOf(delimiter);
                if (end >= 0) {
                    String text = s.toString().substring(0, end).trim();
                    // Text shorter than minLength, such as the "" before a lone delimiter, makes
                    // no chip, but it is still deleted along with its delimiter.
                    if (text.length() >= minLength) {
                        addChip(findChip(text));
                    }
                    s.delete(0, end + 1);
                }
            }
        });
        addView(editText);
    }

    /**
     * Typing the delimiter after at least minLength characters makes a chip of them.
     */
    public void setDelimiter(char delimiter, int minLength) {
        this.delimiter = delimiter;
        this.minLength = minLength;
    }

    public void addChipsListener(ChipsInputListener listener) {
        listeners.add(listener);
    }

    /**
     * The contacts that a typed address is looked up in.
     */
    public void setFilterableList(ArrayList<Chip> list) {
        filterableList = list;
    }

    public void addChip(ChipItem item) {
        // A duplicate by equals is ignored, so no second view appears and no listener hears of it.
        if (chips.contains(item)) {
            return;
        }
        chips.add(item);
        TextView chipView = new TextView(getContext());
        chipView.setText(item.getLabel());
        chipView.setTextColor(getResources().getColor(R.color.primaryText));
        chipView.setBackgroundColor(getResources().getColor(R.color.grey_background));
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_medium);
        chipView.setPadding(padding, padding / 2, padding, padding / 2);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.rightMargin = padding;
        chipView.setLayoutParams(params);
        // The tag lets the click handler find the item to remove without holding its position,
        // which shifts as earlier chips go.
        chipView.setTag(item);
        chipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeChip((ChipItem) v.getTag());
            }
        });
        chipsRow.addView(chipView);
        // The new chip is always last, so its position is the size minus one.
        for (ChipsInputListener listener : new ArrayList<>(listeners)) {
            listener.onChipAdded(item, chips.size() - 1);
        }
    }

    public void removeChip(ChipItem item) {
        int position = chips.indexOf(item);
        if (position < 0) {
            return;
        }
        chips.remove(position);
        // This is the same index as in chips, because item and view were appended together.
        chipsRow.removeViewAt(position);
        for (ChipsInputListener listener : new ArrayList<>(listeners)) {
            listener.onChipRemoved(item, position);
        }
    }

    /**
     * The chips entered; the list itself.
     */
    public List<ChipItem> getAllChips() {
        // Callers see later additions and removals; ContactsManager.getEnteredChips hands this
        // live list to the adapters when they filter.
        return chips;
    }

    public List<ChipItem> getSelectedChipList() {
        return new ArrayList<>(chips);
    }

    public void clearText() {
        editText.setText("");
    }

    /**
     * Takes all the chips away and empties the text.
     */
    public void reset() {
        // Removing from the end keeps the remaining indices valid, and each listener hears every
        // removal with its position.
        for (int i = chips.size() - 1; i >= 0; i--) {
            removeChip(chips.get(i));
        }
        clearText();
    }

    /**
     * The contact (or one of its addresses) with the address, else a new chip of it.
     */
    private Chip findChip(String address) {
        for (Chip contact : filterableList) {
            // A contact with no members is matched on its own address; one with members is matched
            // only on theirs. The first match in list order wins.
            for (Chip chip : contact.getMembers().isEmpty() ? Collections.singletonList(contact) : contact.getMembers()) {
                if (address.equalsIgnoreCase(chip.getEmail())) {
                    return chip;
                }
            }
        }
        // When no contact has the address (case ignored), the address becomes the chip's id, name
        // and email, with no avatar.
        return new Chip(address, address, address, null);
    }

    public interface ChipsInputListener {
        void onChipAdded(ChipItem item, int position);

        void onChipRemoved(ChipItem item, int position);

        void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter);
    }
}
