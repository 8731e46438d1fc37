/*
 * Runs a dialog for managing who shares one document. It loads the document and its collaborators
 * through XwsClient using the "doc_id" argument, and lets the user queue new collaborators by
 * typing, by contact autocomplete or by the contact picker, each with a permission. On Save it
 * hands all lists to the host activity's listener. newCollaborators backs the on-screen list,
 * while currentCollaborators and removedCollaborators are replaced by the CollabManageDialog
 * sub-dialog through SyncSettings primary and secondary items, which the load result seeds and
 * onDismiss clears. The host must implement ManageCollaboratorsListener, and Save only shares once
 * the document load has set sharedDocument.
 */
package viewer.collab2;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.PopupMenu;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.soldebex.demo.utils.i_2;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.m;
import com.pelvivik.pdfconverter.pdf.editor.R;

import contacts.ContactsLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import util.AppAnalytics;
import util.AppHelper;
import util.ShareUtils;
import util.SyncSettings;

import app.share.ApiException;
import app.share.ShareError;
import app.share.SharedDocument;
import app.share.SharedUser;
import app.share.XwsClient;

public class ManageCollaboratorsDialogFragment extends DialogFragment implements CollabManageDialog.CollabListener
{
    /**
     * Host activity callback, set in onAttach and set to null in onDetach, so code reached after
     * detach must check it.
     */
    private ManageCollaboratorsListener listener;
    /**
     * Adapter over newCollaborators; its notifications also drive the visibility of the personal
     * message section.
     */
    private CollaboratorAdapter collaboratorAdapter;
    private AutoCompleteTextView emailField;
    private TextView currentCollabSummary;
    private Button editCurrentButton;
    private EditText personalMessageField;
    private LinearLayout personalMessageSection;
    /**
     * Contacts lookup started in onCreateView when READ_CONTACTS is granted; a running one is
     * cancelled there before a new one starts, and in onDismiss.
     */
    ContactsLoader emailLookupTask;

    /**
     * Stays null until the background load finishes, and stays null if the document id is not
     * found; Save only calls share when it is set.
     */
    private SharedDocument sharedDocument;

    /**
     * Holds XWSUser that the user has added but not saved yet.
     **/
    private List<SharedUser> newCollaborators;

    /**
     * Holds XWSUser that are current collaborators on the shared document.
     **/
    private List<SharedUser> currentCollaborators;

    /**
     * Holds XWSUser that were removed from the list of current collaborators.
     **/
    private List<SharedUser> removedCollaborators;

    /**
     * Called by the CollabManageDialog sub-dialog when the user saves there. Both lists are
     * replaced rather than merged, so removedCollaborators always holds only what the latest
     * sub-dialog save put in SyncSettings' secondary items.
     */
    @Override
    public void onSaveChanges()
    {
        currentCollaborators.clear();
        currentCollaborators.addAll(SyncSettings.getInstance().getPrimaryItems());

        removedCollaborators.clear();
        removedCollaborators.addAll(SyncSettings.getInstance().getSecondaryItems());
        updateSummary();
    }

    /**
     * Allows Activities to update any data they're tracking when the save button
     * is clicked.
     */
    public interface ManageCollaboratorsListener
    {
        /**
         * newCollaborators, removedCollaborators and currentCollaborators are the fragment's own
         * live lists, not copies; personalMsg is the text of the message field, or empty if it has
         * none.
         */
        void share(SharedDocument sharedDocument, final List<SharedUser> newCollaborators,
                   final List<SharedUser> removedCollaborators,
                   final List<SharedUser> currentCollaborators,
                   final String personalMsg);

        void onCancel();
    }

    /**
     * The id is stored under "doc_id" and read back in onCreateView. A null id skips the document
     * load, so Save never reaches share.
     */
    public static ManageCollaboratorsDialogFragment newInstance(String docId)
    {
        ManageCollaboratorsDialogFragment fragment = new ManageCollaboratorsDialogFragment();
        Bundle args = new Bundle();
        args.putString("doc_id", docId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs before onCreateView, so listener is set before any button can be clicked; a host that
     * does not implement the interface fails here at once.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try
        {
            listener = (ManageCollaboratorsListener) context;
        }
        catch (ClassCastException ex)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement " + ex.getClass().toString());
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        listener = null;
    }

    /**
     * Only new and current collaborators are written, as lists of JSON strings;
     * removedCollaborators is not saved and starts empty after recreation. Users whose toJson
     * returns null are silently dropped.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Serialize currentCollaborators to outState
        if (currentCollaborators != null && currentCollaborators.size() > 0)
        {
            ArrayList<String> serializedUserList = new ArrayList<String>();
            for (SharedUser user : currentCollaborators)
            {
                JSONObject userJson = user.toJson();
                if (userJson != null)
                    serializedUserList.add(userJson.toString());
            }
            outState.putSerializable("saved_current_collaborators_list", serializedUserList);
        }

        // Serialize newCollaborators to outState
        if (newCollaborators != null)
        {
            ArrayList<String> serializedUserList = new ArrayList<String>();
            for (SharedUser user : newCollaborators)
            {
                JSONObject userJson = user.toJson();
                if (userJson != null)
                    serializedUserList.add(userJson.toString());
            }
            outState.putSerializable("saved_new_collaborators_list", serializedUserList);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        return dialog;
    }

    /**
     * Builds the whole UI and starts two background jobs: contact lookup for autocomplete and the
     * load of the document and its collaborators. Lists are rebuilt from savedInstanceState before
     * the adapter and the summary use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        final String docId = args.getString("doc_id");

        View fragmentView = inflater.inflate(R.layout.fragment_manage_collab_dialog, null);

        // When ao.a returns false the view is given the full display size as its minimum;
        // otherwise only the minimum height comes from the collab_dialogs_min_height dimension.
        if (!ao.a((Context) getActivity()))
        {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            fragmentView.setMinimumHeight(size.y);
            fragmentView.setMinimumWidth(size.x);
        }
        else
        {
            fragmentView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.collab_dialogs_min_height));
        }

        // The shared layout holds two sections; this dialog shows the manage-collaborators one and
        // hides the my-settings one.
        LinearLayout layoutManageCollab = (LinearLayout) fragmentView.findViewById(R.id.manage_collaborators_layout);
        layoutManageCollab.setVisibility(View.VISIBLE);

        LinearLayout layout2 = (LinearLayout) fragmentView.findViewById(R.id.manage_my_collab_setting_layout);
        layout2.setVisibility(View.GONE);

        TextView title = (TextView) fragmentView.findViewById(R.id.dialog_title);
        title.setText(R.string.dialog_manage_collab_title);

        // Setup Edit button for current collaborators dialog
        editCurrentButton = (Button) fragmentView.findViewById(R.id.buttonCurrentCollabEdit);
        // Disabled until updateSummary finds at least one current collaborator.
        editCurrentButton.setEnabled(false);
        editCurrentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The click can arrive after the fragment has been detached, when getActivity
                // returns null.
                FragmentActivity activity = getActivity();
                if (activity == null)
                {
                    return;
                }

                CollabManageDialog currentCollabDialog = CollabManageDialog.newInstance();
                // The sub-dialog reports back through onSaveChanges and onCancel on this
                // fragment.
                currentCollabDialog.setListener(ManageCollaboratorsDialogFragment.this);
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                if (fragmentManager != null)
                {
                    currentCollabDialog.show(fragmentManager, "manage_current_collaborators");
                }
            }
        });

        emailField = (AutoCompleteTextView) fragmentView.findViewById(R.id.autoCompleteTextViewEmail);
        // Without READ_CONTACTS no adapter is ever set, so the field offers no suggestions but
        // still accepts typed addresses through the Done action.
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
        {
            // Detaching the listener as well as cancelling keeps a stale lookup from setting an
            // adapter on this field.
            if (emailLookupTask != null && emailLookupTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                emailLookupTask.cancel(true);
                emailLookupTask.setListener(null);
            }
            emailLookupTask = new ContactsLoader(getContext());
            emailLookupTask.setListener(new ContactsLoader.ContactsListener()
            {
                @Override
                public void onContactsLoaded(List<Map<String, String>> emailData)
                {
                    // Results can arrive after the fragment is detached; getContext is then null
                    // and the results are dropped.
                    Context context = getContext();
                    if (context == null)
                    {
                        return;
                    }

                    // Each row maps its "email" key into textViewEmail; the item-click listener
                    // below reads the same key.
                    SimpleAdapter emailAdapter = new SimpleAdapter(
                            context,
                            emailData,
                            R.layout.listview_item_collab_autocomplete,
                            new String[]{"email"},
                            new int[]{R.id.textViewEmail}
                    );
                    emailField.setAdapter(emailAdapter);
                }
            });
            emailLookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        emailField.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Items come from the SimpleAdapter built above, so each is a map holding an
                // "email" entry.
                Map<String, String> emailItem = (Map<String, String>) parent.getItemAtPosition(position);
                if (emailItem != null)
                {
                    String email = emailItem.get("email");
                    addEmail(email);
                }
            }
        });

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the Done action adds the typed text; other editor actions are ignored.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if (emailField.getText() != null)
                    {
                        String email = emailField.getText().toString().trim();
                        addEmail(email);
                    }
                }
                // Returning false leaves the action unconsumed, so the framework's default
                // handling for Done still runs.
                return false;
            }
        });

        // Created before the adapter so the adapter and addEmail share this same list object.
        newCollaborators = new ArrayList<>();
        // If there are any saved users, retrieve them from 'savedInstanceState'
        if (savedInstanceState != null)
        {
            ArrayList<String> serializedUserList = (ArrayList<String>) savedInstanceState.getSerializable("saved_new_collaborators_list");
            if (serializedUserList != null && serializedUserList.size() > 0)
            {
                // An entry that fails to parse is logged and skipped; the other entries are still
                // restored.
                for (String serializedUser : serializedUserList)
                {
                    try
                    {
                        SharedUser user = new SharedUser(new JSONObject(serializedUser));
                        newCollaborators.add(user);
                    }
                    catch (Exception ex)
                    {
                        i_2.INSTANCE.e("Xodo", "ManageCollaboratorsDialogFragment: Error converting serialized XWSUSer");
                    }
                }
            }
        }

        collaboratorAdapter = new CollaboratorAdapter(getActivity(),
                R.layout.listview_item_collab_dialog, newCollaborators);
        // onChanged only fires on later notifyDataSetChanged calls, by which time
        // personalMessageSection has been assigned further down in this method.
        collaboratorAdapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();

                // Only show Personal Message field when user is trying to add any collaborators
                personalMessageSection.setVisibility(newCollaborators.size() > 0 ? View.VISIBLE : View.GONE);
            }
        });

        ListView listViewNewCollab = (ListView) fragmentView.findViewById(R.id.listViewNewCollab);
        // The empty view is shown in place of the list while newCollaborators has no entries.
        listViewNewCollab.setEmptyView(fragmentView.findViewById(R.id.listViewNewCollabEmpty));
        listViewNewCollab.setAdapter(collaboratorAdapter);

        currentCollabSummary = (TextView) fragmentView.findViewById(R.id.textViewCurrCollabList);
        currentCollaborators = new ArrayList<>();
        // A non-empty saved list is restored here; otherwise the list loaded from the server is
        // used.
        if (savedInstanceState != null)
        {
            ArrayList<String> serializedCurrUserList = (ArrayList<String>) savedInstanceState.getSerializable("saved_current_collaborators_list");
            if (serializedCurrUserList != null && serializedCurrUserList.size() > 0)
            {
                for (String serializedUser : serializedCurrUserList)
                {
                    try
                    {
                        // As with new collaborators, a bad entry is logged and skipped without
                        // stopping the restore.
                        SharedUser user = new SharedUser(new JSONObject(serializedUser));
                        currentCollaborators.add(user);
                    }
                    catch (Exception ex)
                    {
                        i_2.INSTANCE.e("Xodo", "ManageCollaboratorsDialogFragment: Error converting serialized XWSUser");
                    }
                }
            }
        }
        // The document is always loaded so that Save can share it, even after recreation.
        final boolean keepRestoredList = !currentCollaborators.isEmpty();
        if (null != docId)
        {
            // Load the current collaborators of the document in the background
            new m<String, Object, Pair<List<SharedUser>, SharedDocument>>(getActivity())
            {
                // Set only for an ApiException during the fetch; applyLoadResult shows it in an
                // error dialog.
                private ShareError error;

                @Override
                protected Pair<List<SharedUser>, SharedDocument> doInBackground(String... params)
                {
                    // Delegates to loadCollaborators with the docId passed to execute.
                    return loadCollaborators(params);
                }

                @Override
                protected void onPostExecute(Pair<List<SharedUser>, SharedDocument> result)
                {
                    applyLoadResult(result);
                }

                // Returns null when d() gives no context, a pair of an empty list and a null
                // document when findDocument finds nothing, and otherwise the document with its
                // fetched collaborators. A fetch failure empties the list but still returns the
                // document, so Save can still share it.
                protected Pair<List<SharedUser>, SharedDocument> loadCollaborators(String... params)
                {
                    List<SharedUser> collaborators = new ArrayList<>();

                    final String docId = params[0];
                    Context context = d();
                    if (context == null)
                    {
                        // context is gone, do nothing
                        return null;
                    }
                    XwsClient client = XwsClient.getInstance(context);
                    SharedDocument sharedDocument = client.findDocument(docId);
                    if (null == sharedDocument)
                    {
                        return new Pair<>(collaborators, sharedDocument);
                    }

                    try
                    {
                        List<SharedUser> fetchUserResponse = sharedDocument.fetchCollaborators();
                        collaborators.addAll(fetchUserResponse);
                    }
                    catch (ApiException e)
                    {
                        // The list is cleared so a partly filled result is never used; the error
                        // is kept for the dialog.
                        collaborators.clear();
                        error = e.error;
                        i_2.INSTANCE.a("Xodo", "Error getting users from shared document: " + e.getMessage());
                    }
                    catch (Exception e)
                    {
                        // Errors other than ApiException leave error null, so no dialog is shown
                        // and the summary shows no current collaborators.
                        collaborators.clear();
                        i_2.INSTANCE.a("Xodo", "Empty collaborators list");
                    }
                    return new Pair<>(collaborators, sharedDocument);
                }

                // Runs with the result from loadCollaborators. It stores the document for Save,
                // picks which current list to keep, seeds SyncSettings and refreshes the summary.
                protected void applyLoadResult(Pair<List<SharedUser>, SharedDocument> result)
                {
                    Context context = d();
                    if (context == null)
                    {
                        // context is gone, do nothing
                        return;
                    }
                    List<SharedUser> collaborators = result.first;
                    sharedDocument = result.second;

                    // Example: after recreation with 2 restored users the restored list stays even
                    // if the server now returns 3; with nothing restored the server's 3 replace
                    // the empty list.
                    if (!keepRestoredList)
                    {
                        currentCollaborators.clear();
                        currentCollaborators.addAll(collaborators);
                    }
                    // Seed SyncSettings with the current list, because onSaveChanges reads the
                    // current collaborators back from its primary items.
                    SyncSettings.getInstance().setPrimaryItems(currentCollaborators);

                    updateSummary();
                    // No error dialog is shown once the load has been cancelled.
                    if (!isCancelled() && error != null)
                    {
                        ShareUtils.showErrorDialog(ManageCollaboratorsDialogFragment.this.getActivity(), "", error, 5);
                    }
                }
            }.execute(docId);
        }
        // Shows the restored list, or the empty-state message, at once; applyLoadResult refreshes
        // it again when the load ends.
        updateSummary();

        // Created here in every case, since onSaveChanges and Save both need a non-null list.
        removedCollaborators = new ArrayList<>();

        Button button;

        button = (Button) fragmentView.findViewById(R.id.buttonBrowse);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                // Request code 20011 is matched in onActivityResult, which reads the picked
                // contact's email address.
                startActivityForResult(intent, 20011);
            }
        });

        personalMessageField = (EditText) fragmentView.findViewById(R.id.editTextPersonalMsg);
        personalMessageSection = (LinearLayout) fragmentView.findViewById(R.id.personalMessageSection);

        button = (Button) fragmentView.findViewById(R.id.save_changes);
        button.setText(R.string.dialog_manage_collab_button_save_changes);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Starts empty so share always receives a non-null message.
                String personalMsg = "";

                if (personalMessageField.getText() != null)
                {
                    personalMsg = personalMessageField.getText().toString();
                }

                // If the load has not finished or found no document, or the fragment is detached,
                // the dialog still closes but nothing is shared.
                if (listener != null && sharedDocument != null)
                    listener.share(sharedDocument, newCollaborators, removedCollaborators, currentCollaborators, personalMsg);
                dismiss();
            }
        });

        button = (Button) fragmentView.findViewById(R.id.cancel);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reports the cancel to the host before closing.
                listener.onCancel();
                dismiss();
            }
        });

        return fragmentView;

    }

    /**
     * Fires when the dialog is cancelled, for example by the back key; listener may already be
     * null here.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        if (listener != null)
        {
            listener.onCancel();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Runs on every close, whether saved or cancelled.
        super.onDismiss(dialog);

        // Make sure SyncSettings' items lists are clear when this dialog fragment is destroyed
        SyncSettings.getInstance().clearAll();
        // The listener is detached before cancelling so a lookup that finishes late cannot touch
        // this fragment's views.
        if (emailLookupTask != null)
        {
            emailLookupTask.setListener(null);
            if (emailLookupTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                emailLookupTask.cancel(true);
            }
        }
    }

    /**
     * Base for collaborator lists. It keeps its own reference to the backing list, so changes made
     * to that list show up after notifyDataSetChanged.
     */
    public abstract static class BaseCollaboratorAdapter extends ArrayAdapter<SharedUser>
    {
        protected Context context;
        List<SharedUser> items;
        int itemLayoutId;

        BaseCollaboratorAdapter(Context context, int layoutResourceId, List<SharedUser> items)
        {
            super(context, layoutResourceId, items);
            this.context = context;
            this.items = items;
            this.itemLayoutId = layoutResourceId;
        }

        @Override
        public int getCount()
        {
            // Reads the size straight from items, so additions and removals made through the list
            // are counted; a null list gives 0 rows.
            return items != null ? items.size() : 0;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent)
        {
            // Uses the default ArrayAdapter rendering; subclasses override it to bind collaborator
            // rows.
            return super.getView(position, convertView, parent);
        }

        /**
         * Row view holder stored as the row's tag so recycled rows skip findViewById.
         */
        protected class CollaboratorRowHolder
        {
            ImageView statusIcon;
            TextView emailText;
            ImageView editIcon;
        }
    }

    /**
     * Renders newCollaborators rows, each with a permission icon, the email and an edit icon that
     * opens a menu to change the permission or delete the entry.
     */
    private class CollaboratorAdapter extends BaseCollaboratorAdapter
    {

        CollaboratorAdapter(Context context, int layoutResourceId, List<SharedUser> items)
        {
            super(context, layoutResourceId, items);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent)
        {
            // A recycled row already has its holder as a tag; a new row is inflated and gets a new
            // holder.
            View row = convertView;
            final CollaboratorRowHolder holder;
            if (row == null)
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(itemLayoutId, null);

                holder = new CollaboratorRowHolder();
                holder.statusIcon = (ImageView) row.findViewById(R.id.imageViewStatus);
                holder.emailText = (TextView) row.findViewById(R.id.textViewEmail);
                holder.editIcon = (ImageView) row.findViewById(R.id.imageViewEdit);

                row.setTag(holder);
            }
            else
            {
                holder = (CollaboratorRowHolder) row.getTag();
            }
            // COLLABORATOR gets the edit icon; every other permission gets the read-only icon.
            if (items.get(position).getPermission() == SharedUser.Permission.COLLABORATOR)
            {
                Drawable collaboratorIcon = ao.d(context, R.drawable.ic_edit_black_24dp, ao.u(context));
                holder.statusIcon.setImageDrawable(collaboratorIcon);
            }
            else
            {
                Drawable reviewerIcon = ao.d(context, R.drawable.permission_read_only, ao.u(context));
                holder.statusIcon.setImageDrawable(reviewerIcon);
            }

            holder.emailText.setText(items.get(position).getEmail());

            // Captured for the menu callbacks, which update the icon right away before the list
            // redraws.
            final CollaboratorRowHolder holderRef = holder;
            holder.editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // A new popup and new menu callbacks are built on each tap, so they always use
                    // the position bound to this row.
                    final PopupMenu popupMenu = new PopupMenu(getActivity(), v);

                    // Force the popup menu to show its icons
                    try
                    {
                        // Finds the popup's internal "mPopup" helper by reflection and calls its
                        // setForceShowIcon(true). Any failure, such as the field or method not
                        // existing, is swallowed and the menu simply shows without icons.
                        Field[] fields = popupMenu.getClass().getDeclaredFields();
                        for (Field field : fields)
                        {
                            if ("mPopup".equals(field.getName()))
                            {
                                field.setAccessible(true);
                                Object menuPopupHelper = field.get(popupMenu);
                                Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                                Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                                setForceIcons.invoke(menuPopupHelper, true);
                                break;
                            }

                        }
                    }
                    catch (Exception ignored)
                    {
                        // ignore
                    }

                    int iconColor = ao.u(context);

                    Drawable reviewerIcon = ao.d(context, R.drawable.permission_read_only, iconColor);
                    // All three items share item id 1, so the callbacks below are attached by
                    // index: 0 read-only, 1 collaborator, 2 delete. Adding the items in another
                    // order would wire the wrong actions.
                    popupMenu.getMenu().add(0, 1, 0, R.string.dialog_collab_permission_read_only).setIcon(reviewerIcon);
                    Drawable collaboratorIcon = ao.d(context, R.drawable.ic_edit_black_24dp, iconColor);
                    popupMenu.getMenu().add(0, 1, 1, R.string.dialog_collab_permission_collaborator).setIcon(collaboratorIcon);
                    Drawable deleteIcon = ao.d(context, R.drawable.ic_delete_black_24dp, iconColor);
                    popupMenu.getMenu().add(0, 1, 2, R.string.delete).setIcon(deleteIcon);

                    popupMenu.getMenu().getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            Drawable reviewerIcon = ao.d(context, R.drawable.permission_read_only, ao.u(context));
                            holderRef.statusIcon.setImageDrawable(reviewerIcon);
                            // Changing the permission on the stored SharedUser is what Save sends;
                            // notifyDataSetChanged then redraws the row from that value.
                            items.get(position).setPermission(SharedUser.Permission.READ_ONLY);
                            notifyDataSetChanged();
                            return false;
                        }
                    });
                    popupMenu.getMenu().getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            Drawable collaboratorIcon = ao.d(context, R.drawable.ic_edit_black_24dp, ao.u(context));
                            holderRef.statusIcon.setImageDrawable(collaboratorIcon);
                            items.get(position).setPermission(SharedUser.Permission.COLLABORATOR);
                            notifyDataSetChanged();
                            return false;
                        }
                    });
                    popupMenu.getMenu().getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // Removing the entry updates newCollaborators itself. The data-set
                            // observer then hides the personal message section once the list
                            // becomes empty.
                            items.remove(position);
                            notifyDataSetChanged();
                            return false;
                        }
                    });

                    popupMenu.show();
                }
            });
            return row;
        }


    }

    /**
     * Called after the load, after sub-dialog saves and at view creation. The view fields are
     * null-checked because they may not be assigned yet when this runs.
     */
    private void updateSummary()
    {
        if (currentCollaborators != null && currentCollaborators.size() > 0)
        {
            if (editCurrentButton != null)
            {
                editCurrentButton.setEnabled(true);
            }
            if (currentCollabSummary != null)
            {
                String emailString = joinEmails(currentCollaborators);
                currentCollabSummary.setText(emailString);
            }
        }
        else
        {
            if (editCurrentButton != null)
            {
                editCurrentButton.setEnabled(false);
            }
            if (currentCollabSummary != null)
            {
                currentCollabSummary.setText(R.string.dialog_manage_collab_message_no_curr_collab);
            }
        }
    }

    /**
     * Shared by Done on the keyboard, autocomplete clicks and the contact picker. The address must
     * pass AppHelper.isValidEmail and must not match a value from the new or current lists.
     * Accepted addresses become COLLABORATOR entries inserted at index 0, so the newest appears at
     * the top.
     */
    private void addEmail(String email)
    {
        email = email.trim();

        if (!AppHelper.isValidEmail(email))
        {
            Toast toast = Toast.makeText(getActivity(), R.string.pref_collaboration_email_message_invalid, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else
        {
            ArrayList<String> emailList = new ArrayList<>();
            // Both lists are checked so an address cannot be queued while it is pending or while
            // it already has access.
            emailList.addAll(ShareUtils.extractValues(newCollaborators));
            emailList.addAll(ShareUtils.extractValues(currentCollaborators));
            if (emailList.contains(email))
            {
                Toast toast = Toast.makeText(getActivity(), R.string.dialog_collab_message_email_already_in_list, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else
            {
                try
                {
                    // A SharedUser constructor failure is reported with the same invalid-email
                    // toast.
                    newCollaborators.add(0, new SharedUser(email, SharedUser.Permission.COLLABORATOR));
                    collaboratorAdapter.notifyDataSetChanged();
                }
                catch (Exception e)
                {
                    Toast toast = Toast.makeText(getActivity(), R.string.pref_collaboration_email_message_invalid, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }

        // The field is cleared after every attempt, accepted or not.
        synchronized (this)
        {
            if (emailField.getText() != null)
            {
                emailField.getText().clear();
            }
        }
    }

    /**
     * Appends each email followed by ", "; for example a@x and b@y give "a@x, b@y, ".
     */
    private String joinEmails(List<SharedUser> collaborators)
    {
        StringBuilder joinedEmails = new StringBuilder();

        for (SharedUser u : collaborators)
        {
            joinedEmails.append(u.getEmail());
            joinedEmails.append(", ");
        }

        return joinedEmails.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the contact-picker request started by the Browse button is handled, and only when
        // the user actually picked a contact.
        if (requestCode == 20011)
        {
            // user picked a contact:
            if (resultCode == Activity.RESULT_OK)
            {
                Uri contactUri = data.getData();
                if (contactUri != null)
                {
                    // query the contacts provider (via Android contacts manager) for email address of contact
                    Cursor cursor = null;
                    try
                    {
                        // Asks only for the email address column of the picked contact's URI.
                        cursor = getActivity().getContentResolver().query(
                                contactUri,
                                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                                null, null, null);
                        if (null != cursor)
                        {
                            // Only the first row is used; if the column is missing, email keeps
                            // its initial value.
                            cursor.moveToFirst();
                            // get the email address and add it to the new collaborators:
                            String email = "";
                            int emailColIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                            if (emailColIdx != -1)
                            {
                                email = cursor.getString(emailColIdx);
                            }
                            // The analytics event is logged only when ao.e returns false for the
                            // email; addEmail is called either way and does its own validation.
                            if (!ao.e(email))
                            {
                                AppAnalytics.getInstance().logCategorizedEvent(1001, "Contact picker used.", 10001);
                            }
                            addEmail(email);
                        }
                    }
                    finally
                    {
                        // The cursor is closed in finally, so it is released even if addEmail
                        // throws.
                        if (null != cursor)
                        {
                            cursor.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sub-dialog cancel from CollabManageDialog.CollabListener; nothing is done, so the current
     * and removed lists keep their last saved content.
     */
    @Override
    public void onCancel()
    {
    }

}
