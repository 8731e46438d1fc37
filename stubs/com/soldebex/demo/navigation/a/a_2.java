// Stands in for the maker's demo library: the adapter of its all-documents list, which holds its
// own list of the documents found; each row tells the folder its document is in.
package com.soldebex.demo.navigation.a;

import android.content.Context;

import com.soldebex.demo.navigation.adapters.BaseFileAdapter;
import com.soldebex.demo.utils.IntentFactory;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.ThumbnailLoaders;
import com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper;

import java.util.ArrayList;

public class a_2 extends BaseFileAdapter<e_2> {

    public a_2(Context context, int spanCount, AdapterListener listener, ItemSelectionHelper selectionHelper) {
        super(context, new ArrayList<e_2>(), new Object(), spanCount, listener, selectionHelper);
    }

    @Override
    public CharSequence getSubtitle(e_2 item) {
        return IntentFactory.getDisplayPath(item.getParentDirectoryPath(), getContext());
    }

    @Override
    protected boolean loadThumbnail(int position, e_2 item) {
        return ThumbnailLoaders.getDefault().loadThumbnail(getContext(), item);
    }
}
