// Stands in for the maker's demo library: the file-info drawer, a bottom sheet with a file's
// thumbnail, name, details and actions, all asked of its callback.
package com.soldebex.demo.navigation;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.soldebex.demo.R;
import com.soldebex.demo.widget.ImageViewTopCrop;

public class e_2 {

    public interface a_2 {
        /**
         * The drawer's title.
         */
        CharSequence a(e_2 drawer);

        /**
         * Sets the drawer's thumbnail.
         */
        void a(e_2 drawer, ImageViewTopCrop thumbnail);

        /**
         * The drawer's details.
         */
        CharSequence c(e_2 drawer);

        /**
         * Fills the drawer's actions; false shows none.
         */
        boolean a(e_2 drawer, Menu menu);

        /**
         * An action was chosen; true when it was handled.
         */
        boolean a(e_2 drawer, MenuItem item);

        /**
         * Updates the drawer's actions before they show; true when they changed.
         */
        default boolean b(e_2 drawer, Menu menu) {
            return false;
        }

        /**
         * The drawer's thumbnail was tapped.
         */
        default void d(e_2 drawer) {
        }

        /**
         * The drawer's title was tapped; true when it was handled.
         */
        default boolean b(e_2 drawer) {
            return false;
        }

        /**
         * The drawer was shown.
         */
        default void e(e_2 drawer) {
        }

        /**
         * The drawer was closed.
         */
        default void f(e_2 drawer) {
        }
    }

    private final Context mContext;
    private final a_2 mCallback;
    private BottomSheetDialog mDialog;

    public e_2(Context context, a_2 callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Shows the drawer, or closes it when it shows.
     */
    public void b() {
        if (mDialog != null) {
            a();
            return;
        }
        View view = LayoutInflater.from(mContext).inflate(R.layout.file_info_drawer, null);
        ((TextView) view.findViewById(R.id.drawer_title)).setText(mCallback.a(this));
        ((TextView) view.findViewById(R.id.drawer_content)).setText(mCallback.c(this));
        mCallback.a(this, (ImageViewTopCrop) view.findViewById(R.id.drawer_thumbnail));

        Menu menu = new PopupMenu(mContext, view).getMenu();
        ViewGroup actions = view.findViewById(R.id.drawer_menu);
        if (mCallback.a(this, menu)) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            for (int index = 0; index < menu.size(); index++) {
                final MenuItem item = menu.getItem(index);
                if (!item.isVisible()) {
                    continue;
                }
                TextView action = (TextView) inflater.inflate(R.layout.file_info_drawer_action, actions, false);
                action.setId(item.getItemId());
                action.setText(item.getTitle());
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallback.a(e_2.this, item);
                        a();
                    }
                });
                actions.addView(action);
            }
        }
        mDialog = new BottomSheetDialog(mContext);
        mDialog.setContentView(view);
        mDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface dialog) {
                mDialog = null;
                mCallback.f(e_2.this);
            }
        });
        mDialog.show();
        mCallback.e(this);
    }

    /**
     * Closes the drawer.
     */
    public void a() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }
}
