/*
 * Lets the user review the current collaborators, change each one's permission or delete them, and
 * commits the result only when Save is pressed. Each time the view is built, it copies
 * SyncSettings' primary items into a working list and its secondary items into a removed list. The
 * inner adapter edits these lists from each row's popup menu: permission changes go to the
 * SharedUser objects, and a delete moves the object into the removed list. Save writes both lists
 * back, notifies the optional listener and dismisses; Cancel notifies and dismisses without
 * writing anything.
 */
package viewer.collab2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.PopupMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldebex.pdf.utils.ao;
import com.pelvivik.pdfconverter.pdf.editor.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import util.SyncSettings;
import app.share.SharedUser;

public class CollabManageDialog extends DialogFragment {

    /**
     * Working list behind the ListView; rebuilt from the primary items in every onCreateView, so
     * edits that were not saved are lost whenever the view is recreated.
     */
    private List<SharedUser> collaborators;
    /**
     * Starts as the current secondary items and grows by one entry for each row deleted through
     * the popup menu.
     */
    private List<SharedUser> removedCollaborators;
    private CollabListener listener;
    private CollabListAdapter adapter;

    /**
     * Optional callbacks: onSaveChanges runs after both lists have been written back, and onCancel
     * runs when nothing has been written.
     */
    public interface CollabListener {
        void onSaveChanges();
        void onCancel();
    }

    /**
     * Gives the fragment an empty arguments bundle; all state comes from SyncSettings instead.
     */
    public static CollabManageDialog newInstance() {
        CollabManageDialog f = new CollabManageDialog();
        final Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    public CollabManageDialog() {
        // nothing to do here
    }

    /**
     * May stay null, in which case both buttons simply dismiss.
     */
    public void setListener(CollabListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.dialog_manage_collab_title);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Copying into new lists keeps row edits away from the SyncSettings lists until Save; the
        // SharedUser objects themselves are the ones those lists return.
        collaborators = new ArrayList<>();
        collaborators.addAll(SyncSettings.getInstance().getPrimaryItems());

        removedCollaborators = new ArrayList<>();
        removedCollaborators.addAll(SyncSettings.getInstance().getSecondaryItems());

        View view = inflater.inflate(R.layout.fragment_manage_current_collab_dialog, null);

        // When ao.a returns false, the view's minimum size is set to the whole default display;
        // otherwise only a minimum height comes from a dimension resource.
        if (!ao.a((Context) getActivity())) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            android.graphics.Point realSize = new android.graphics.Point();
            display.getSize(realSize);

            view.setMinimumHeight(realSize.y);
            view.setMinimumWidth(realSize.x);
        } else {
            view.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.collab_dialogs_min_height));
        }

        adapter = new CollabListAdapter(getActivity(), R.layout.listview_item_collab_dialog, collaborators);

        ListView listView = (ListView)view.findViewById(R.id.listViewCurrCollab);
        // The empty view is shown whenever the list has no rows, including after the last row has
        // been deleted.
        listView.setEmptyView(view.findViewById(R.id.listViewCurrCollabEmpty));
        listView.setAdapter(adapter);

        Button saveButton = (Button)view.findViewById(R.id.save_changes);
        saveButton.setText(R.string.dialog_manage_collab_button_save_changes);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both lists are written before the listener runs, so onSaveChanges can already
                // read the updated values.
                SyncSettings.getInstance().setPrimaryItems(collaborators);
                SyncSettings.getInstance().setSecondaryItems(removedCollaborators);

                if (listener != null) {
                    listener.onSaveChanges();
                }

                dismiss();
            }
        });

        Button cancelButton = (Button)view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel never touches SyncSettings; the working lists are simply dropped with the
                // view.
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });

        return view;
    }

    /**
     * Adapter for collaborator list view.
     */
    private class CollabListAdapter extends ManageCollaboratorsDialogFragment.BaseCollaboratorAdapter {

        public CollabListAdapter(Context context, int textViewResourceId, List<SharedUser> objects) {
            super(context, textViewResourceId, objects);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled row keeps its holder in the view tag, so the child views are looked up
            // only once for each inflated row.
            View row = convertView;
            final CollaboratorRowHolder finalHolder;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(itemLayoutId, null);

                CollaboratorRowHolder holder = new CollaboratorRowHolder();
                holder.statusIcon = (ImageView)row.findViewById(R.id.imageViewStatus);
                holder.emailText = (TextView)row.findViewById(R.id.textViewEmail);
                holder.editIcon = (ImageView)row.findViewById(R.id.imageViewEdit);
                row.setTag(holder);

                finalHolder = holder;
            }
            else {
                finalHolder = (CollaboratorRowHolder)row.getTag();
            }

            SharedUser rowObj = items.get(position);
            // Only COLLABORATOR gets the edit icon; every other permission value shows the
            // read-only icon.
            if (rowObj.getPermission() == SharedUser.Permission.COLLABORATOR) {
                Drawable drawable = ao.d(context, R.drawable.ic_edit_black_24dp, ao.u(context));
                finalHolder.statusIcon.setImageDrawable(drawable);
            }
            else {
                Drawable drawable = ao.d(context, R.drawable.permission_read_only, ao.u(context));
                finalHolder.statusIcon.setImageDrawable(drawable);
            }
            finalHolder.emailText.setText(rowObj.getEmail());

            // A new listener is set on each bind and replaces the one left on a recycled row, so
            // `position` and `finalHolder` always belong to the current binding.
            finalHolder.editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Creating the instance of PopupMenu
                    PopupMenu popup = new PopupMenu(getActivity(), view);
                    // force the popup menu to show item icons
                    try {
                        // Uses reflection to find PopupMenu's field named "mPopup" and call
                        // setForceShowIcon(true) on it, so that the icons below are shown. If the
                        // field or method cannot be found or called, the exception is swallowed
                        // and the menu still opens.
                        Field[] fields = popup.getClass().getDeclaredFields();
                        for (Field field : fields) {
                            if ("mPopup".equals(field.getName())) {
                                field.setAccessible(true);
                                Object menuPopupHelper = field.get(popup);
                                Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                        .getClass().getName());
                                Method setForceIcons = classPopupHelper.getMethod(
                                        "setForceShowIcon", boolean.class);
                                setForceIcons.invoke(menuPopupHelper, true);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // ignore
                    }

                    // Adds three entries in order 0, 1 and 2. The getItem(0..2) calls below rely
                    // on that order, because all three share item id 1 and cannot be told apart by
                    // id.
                    int iconColor = ao.u(context);
                    Drawable drawable = ao.d(context, R.drawable.permission_read_only, iconColor);
                    popup.getMenu().add(Menu.NONE, 1, 0, R.string.dialog_collab_permission_read_only).setIcon(drawable);
                    drawable = ao.d(context, R.drawable.ic_edit_black_24dp, iconColor);
                    popup.getMenu().add(Menu.NONE, 1, 1, R.string.dialog_collab_permission_collaborator).setIcon(drawable);
                    drawable = ao.d(context, R.drawable.ic_delete_black_24dp, iconColor);
                    popup.getMenu().add(Menu.NONE, 1, 2, R.string.delete).setIcon(drawable);

                    //registering popup with OnMenuItemClickListener
                    popup.getMenu().getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        // Sets the icon on the bound row right away, stores READ_ONLY on the row's
                        // SharedUser, and refreshes the list so every row is bound again.
                        public boolean onMenuItemClick(MenuItem item) {
                            Drawable drawable = ao.d(context, R.drawable.permission_read_only, ao.u(context));
                            finalHolder.statusIcon.setImageDrawable(drawable);
                            items.get(position).setPermission(SharedUser.Permission.READ_ONLY);
                            notifyDataSetChanged();
                            return false;
                        }
                    });

                    popup.getMenu().getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        // Mirrors the read-only handler, but stores COLLABORATOR and shows the
                        // edit icon.
                        public boolean onMenuItemClick(MenuItem item) {
                            Drawable drawable = ao.d(context, R.drawable.ic_edit_black_24dp, ao.u(context));
                            finalHolder.statusIcon.setImageDrawable(drawable);
                            items.get(position).setPermission(SharedUser.Permission.COLLABORATOR);
                            notifyDataSetChanged();
                            return false;
                        }
                    });

                    popup.getMenu().getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Removes the row at the index captured when it was bound and appends
                            // that same object to removedCollaborators. For example, deleting row
                            // 2 of 5 leaves 4 rows and one more removed entry.
                            removedCollaborators.add(items.remove(position));
                            notifyDataSetChanged();
                            return false;
                        }
                    });

                    popup.show();
                }
            });

            return row;
        }
    }
}
