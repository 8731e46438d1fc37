/*
 * Backs a spinner with DictionaryService.Language entries, showing each entry's name and
 * converting between language codes and list positions. getView and getDropDownView each reuse or
 * inflate the same row layout and fill the same TextView. They differ only in padding: none in the
 * closed view, and padding_medium on every side in the drop-down. findPosition and getLanguage
 * convert a code to an index and back over the same list that was handed to the base ArrayAdapter.
 */
package app.listing;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvivik.pdfconverter.pdf.editor.R;

import dictionary.DictionaryService;

import java.util.List;

public class LanguageSpinnerAdapter extends ArrayAdapter<DictionaryService.Language> {

    /**
     * The same list object is given to the base adapter, so the lookups below read the entries it
     * shows.
     */
    private List<DictionaryService.Language> items;

    private int layoutResId;

    public LanguageSpinnerAdapter(Context context, int layoutResourceId, List<DictionaryService.Language> items) {
        super(context, layoutResourceId, items);
        this.items = items;
        this.layoutResId = layoutResourceId;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        // convertView is reused when given, so every row comes from layoutResId; the padding is
        // set explicitly on each call rather than left to the layout.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(layoutResId, parent, false);
        }

        // The layout must contain translator_language_row_item_text; otherwise findViewById
        // returns null and setText throws.
        TextView countrySpinnerItem = row.findViewById(R.id.translator_language_row_item_text);
        countrySpinnerItem.setText(items.get(position).getName());
        countrySpinnerItem.setPadding(0,0,0,0);
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            row = inflater.inflate(layoutResId, parent, false);
        }

        TextView countrySpinnerItem = row.findViewById(R.id.translator_language_row_item_text);
        countrySpinnerItem.setText(items.get(position).getName());
        // getDimension returns pixels as a float, and the cast truncates it; for example, 12.75
        // becomes 12.
        int padding = (int) parent.getContext().getResources().getDimension(R.dimen.padding_medium);
        countrySpinnerItem.setPadding(padding, padding, padding, padding);
        return row;
    }

    public int findPosition(String language) {
        // A null or empty code gives -1 without scanning; a code that matches no entry also gives
        // -1, and with duplicate codes the first match wins.
        if (language == null || language.equals("")) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getCode().equals(language)) {
                return i;
            }
        }
        return -1;
    }

    public String getLanguage(int position) {
        // Out-of-range positions, including the -1 from findPosition, give null instead of
        // throwing.
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position).getCode();
    }
}
