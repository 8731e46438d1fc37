/*
 * Callback that receives the file the user selected.
 */
package viewer.collab;

import com.soldebex.pdf.model.e_2;

public interface CollabCallback {
    void onSelected(e_2 file);
}
