/*
 * Dialog fragment where the user builds a list of collaborator emails, an optional message and a
 * notification frequency, then hands them to a CollaborationListener. Emails arrive by three
 * paths: contact autocomplete (only when READ_CONTACTS is granted), the keyboard Done action, and
 * the device contact picker. All three go through addCollaborator, which validates the email,
 * rejects duplicates and prepends a SharedUser with COLLABORATOR permission. The collaborators
 * list is shared by reference with CollaboratorAdapter, whose row popups change a permission or
 * delete an entry in place. The segmented control writes its choice into SyncSettings, and the OK
 * button reads the frequency back from there. OK or cancel sets the outcome code that onDismiss
 * reports through onShareClosed, and the list survives recreation as JSON strings in saved state.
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
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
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
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.soldebex.demo.utils.i_2;
import com.soldebex.pdf.utils.SegmentedGroup;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.k;
import com.pelvivik.pdfconverter.pdf.editor.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import app.share.SharedUser;
import app.share.XwsClient;
import contacts.ContactsLoader;
import util.AppAnalytics;
import util.AppHelper;
import util.ShareUtils;
import util.SyncSettings;

/**
 * Shows a modal dialog that prompts the user for a list of emails.
 */
public class CollaborationDialogFragment extends DialogFragment implements RadioGroup.OnCheckedChangeListener,
        PersonalInfoDialog.PersonalInfoListener {

    /**
     * Implemented by the host to get the outcome: share on OK, onCancel from the cancel button,
     * and onShareClosed on each dismissal, each only while a listener is set.
     */
    public interface CollaborationListener {
        /**
         * Receives the fragment's own collaborators list object, the trimmed message ("" when
         * none), and the frequency mapped from SyncSettings.
         */
        void share(List<SharedUser> collaborators, String message, SharedUser.NotificationFrequency frequency);

        /**
         * result is 1 after OK and -1 after cancel. It stays 0 when the dialog closes any other
         * way, such as by the back key.
         */
        void onShareClosed(int result);

        void onCancel();
    }

    // result to provide
    private int result;
    /**
     * Stays null until setListener is called; every use checks for null first.
     */
    private CollaborationListener listener = null;

    // view objects
    private AutoCompleteTextView emailField;
    /**
     * Backing list held by reference by the adapter too: new entries go in at index 0, and the row
     * popup edits or removes entries in place.
     */
    private List<SharedUser> collaborators;
    private CollaboratorAdapter adapter;
    private EditText messageField;
    /**
     * Its checked button is mirrored into the SyncSettings frequency by onCheckedChanged.
     */
    private SegmentedGroup permissionGroup;

    /**
     * Replaced on each onCreateView; onDismiss detaches its listener so a late result can't reach
     * this fragment.
     */
    ContactsLoader contactsLoader;   // background AsyncTask used to load contacts list from the device

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment.
     */
    public CollaborationDialogFragment() {

    }

    /**
     * Takes no arguments; the listener is not saved in instance state, so a restored fragment
     * needs setListener again.
     */
    public static CollaborationDialogFragment newInstance() {
        CollaborationDialogFragment fragment = new CollaborationDialogFragment();
        return fragment;
    }

    // on save, save these over if in case there's an instance that needs to be reconstructed
    // if activity is killed
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null or empty list saves nothing, so a re-created view starts with an empty list.
        if (collaborators != null && collaborators.size() > 0) {
            ArrayList<String> serialized = new ArrayList<>();
            for (SharedUser c : collaborators) {
                JSONObject serial = c.toJson();
                // Entries whose toJson returns null are skipped and are not restored.
                if (serial != null) {
                    serialized.add(serial.toString());
                }
            }
            // Saved as an ArrayList of JSON texts under the key that onCreateView reads back.
            outState.putSerializable("saved_collaborators_list", serialized);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_collab_dialog, null);

        // tablets get a fixed minimum height
        if (ao.a((Context) getActivity())) {
            v.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.collab_dialogs_min_height));
        } else {
            // on other devices, let the dialog fill the screen
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            // The minimum size is the full display size in pixels; for example, a 1080x1920
            // display makes the view at least 1080 wide and 1920 tall.
            Point l = new Point();
            display.getSize(l);
            v.setMinimumHeight(l.y);
            v.setMinimumWidth(l.x);
        }

        // Reset to the neutral code each time the view is built; OK later sets 1 and cancel sets
        // -1.
        result = 0;

        // set up the autocompletetextview which the user will use to enter collaborators' emails
        emailField = v.findViewById(R.id.autoCompleteTextViewEmail);

        // which is hooked up to a contacts loader. Verify if we have permission to read contacts first
        // for API level >= 23, this permission must be explicitly granted.
        int res = getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS);
        // Without the permission no loader runs and the field offers no suggestions, but typing
        // and the picker still add emails.
        if (res == PackageManager.PERMISSION_GRANTED) {
            // An earlier loader that is still running is cancelled and detached, so only the
            // newest one fills the adapter.
            if (contactsLoader != null && contactsLoader.getStatus() == AsyncTask.Status.RUNNING) {
                contactsLoader.cancel(true);
                contactsLoader.setListener(null);
            }
            contactsLoader = new ContactsLoader(getContext());
            contactsLoader.setListener(new ContactsLoader.ContactsListener() {
                @Override
                public void onContactsLoaded(List<Map<String, String>> contacts) {
                    Context context = getContext();
                    // Results can arrive after the fragment has detached; a null context stops
                    // here so no adapter is built for a dead view.
                    if (context == null) {
                        return;
                    }
                    // Each contact map is shown by its "email" key, the same key the item click
                    // reads back.
                    SimpleAdapter autoCompleteAdapter = new SimpleAdapter(context,
                            contacts,
                            R.layout.listview_item_collab_autocomplete,
                            new String[]{"email"},
                            new int[]{R.id.textViewEmail});
                    emailField.setAdapter(autoCompleteAdapter);
                }
            });
            // Runs on the shared thread pool instead of AsyncTask's default serial executor, so it
            // doesn't wait behind other tasks.
            contactsLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        emailField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // on selecting a suggested item, add it to the list of emails to send files to
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                Object object = adapterView.getItemAtPosition(position);
                // with a simpleadapter, the items are maps
                Map<String, String> map = (Map) object;
                // A null map adds nothing; otherwise the email goes through addCollaborator's
                // validation and duplicate check.
                if (map != null) {
                    String name = map.get("email");
                    addCollaborator(name);
                }
            }
        });
        // on selecting the done action of the keyboard, add the email to the list of emails
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action adds an entry; the text is trimmed here and again in
                // addCollaborator.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (emailField.getText() != null) {
                        String name = emailField.getText().toString().trim();
                        addCollaborator(name);
                    }
                }
                // Returning false leaves the action unconsumed, so default handling still runs.
                return false;
            }
        });

        // A fresh list each time the view is built, refilled from saved state when there is any.
        collaborators = new ArrayList<>();
        if (savedInstanceState != null) {
            // we might have some collaborators to restore from
            ArrayList<String> serialized = (ArrayList<String>) savedInstanceState.getSerializable("saved_collaborators_list");
            if (serialized != null && serialized.size() > 0) {
                for (String collaboratorString : serialized) {
                    // A string that fails to parse is logged and skipped, so the rest are still
                    // restored.
                    try {
                        SharedUser restore = new SharedUser(new JSONObject(collaboratorString));
                        collaborators.add(restore);
                    } catch (Exception ex) {
                        i_2.INSTANCE.e("Xodo", "CollaborationDialogFragment: Error converting serialized XWSUser");
                    }
                }
            }
        }
        // The adapter wraps this same list object, so changes to collaborators show after
        // notifyDataSetChanged.
        adapter = new CollaboratorAdapter(getActivity(), R.layout.listview_item_collab_dialog, collaborators);

        // show the collaborator list
        ListView collabListView = v.findViewById(R.id.listViewCollaborators);
        // The empty view shows while the list has no entries.
        collabListView.setEmptyView(v.findViewById(R.id.listViewCurrCollabEmpty));
        collabListView.setAdapter(adapter);

        // enable import button
        Button import_button = v.findViewById(R.id.buttonBrowse);
        import_button.setOnClickListener(new View.OnClickListener() {
            // open the device's contact picker to choose an email
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // Picking by the email content type yields a URI to one email row, whose DATA
                // column onActivityResult reads.
                intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                // 20011 is the request code that onActivityResult checks for.
                startActivityForResult(intent, 20011);
            }
        });

        // enable personal message field
        messageField = v.findViewById(R.id.editTextPersonalMsg);

        // set up the segmented control used for selecting the email notification frequency
        permissionGroup = v.findViewById(R.id.segmented_email_notification);
        // The listener is attached before check, so selecting off here can reach onCheckedChanged
        // and store frequency 2 in SyncSettings.
        permissionGroup.setOnCheckedChangeListener(this);
        permissionGroup.setTintColor(getResources().getColor(R.color.xodo_light_blue));
        permissionGroup.check(R.id.button_off);

        Button ok = v.findViewById(R.id.save_changes);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // make sure that if there's any message to send along (optional), it's valid
                String message = "";
                // An empty message is allowed; a non-empty one must pass XwsClient.isValid, or k.a
                // is called and the method returns before dismiss, so the dialog stays open.
                if (messageField.getText() != null) {
                    message = messageField.getText().toString().trim();
                }
                if (!message.isEmpty() && !XwsClient.isValid(message)) {
                    k.a(getActivity(), R.string.dialog_collab_message_invalid_message);
                    return;
                }
                // Without a listener nothing is shared and result stays 0, yet the dialog still
                // dismisses.
                if (listener != null) {
                    // "N" or "Y" is chosen by ao.e on the account email; it is used only in the
                    // log text.
                    String hasValidAccount = ao.e(XwsClient.getInstance(getActivity().getApplicationContext()).getEmail()) ? "N" : "Y";
                    // log for stats, how many registered %, guest %
                    AppAnalytics.getInstance().logCategorizedEvent(1001,
                            String.format(Locale.getDefault(), "Share confirmed. Account has Email: %s Members: %d", hasValidAccount, collaborators.size()),
                            10001);
                    // Read back from SyncSettings, which onCheckedChanged keeps in step with the
                    // control: 0 hourly, 1 daily, 2 off, turned into the enum by
                    // frequencyFromIndex.
                    SharedUser.NotificationFrequency frequency = SyncSettings.frequencyFromIndex(SyncSettings.getInstance().getFrequency());
                    // The list itself is passed, including any permission edits made in the row
                    // popups.
                    listener.share(collaborators, message, frequency);
                    // Set before dismiss so that onDismiss reports 1 to onShareClosed.
                    result = 1;
                }
                dismiss();
            }
        });

        Button cancel = v.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onCancel runs first, then result becomes -1 before dismiss, so onShareClosed
                // later gets -1.
                if (listener != null) {
                    listener.onCancel();
                }
                result = -1;
                AppAnalytics.getInstance().logCategorizedEvent(1001,
                        "Share cancelled",
                        10001);
                dismiss();
            }
        });

        return v;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Runs for OK, cancel and any other way the dialog closes, so onShareClosed is called once
        // per dismissal with the current result.
        super.onDismiss(dialogInterface);
        if (listener != null) {
            listener.onShareClosed(result);
        }

        if (contactsLoader != null) {
            // The listener is detached before the cancel, so a load that still finishes can't
            // build an adapter for this closed dialog.
            contactsLoader.setListener(null);
            if (contactsLoader.getStatus() == AsyncTask.Status.RUNNING) {
                contactsLoader.cancel(true);
            }
        }
    }

    /**
     * Call this before showing, and again on a re-created fragment, since the listener isn't
     * restored.
     */
    public void setListener(CollaborationListener listener) {
        this.listener = listener;
    }

    // we'll need to make sure there's a valid email, if they're using the email notification feature
    private boolean ensurePersonalInfo() {
        FragmentActivity activity = getActivity();
        // A detached fragment returns false and shows nothing.
        if (activity == null) {
            return false;
        }

        // make sure the username and email, which will used to contact the user by the collaborators, are filled
        String username = XwsClient.getInstance(getActivity()).getUsername();
        String email = XwsClient.getInstance(getActivity()).getEmail();
        // Both strings must be non-null here; when both are non-empty no dialog is needed.
        if (username.length() > 0 && email.length() > 0) {
            return true; // return if already set
        }
        // The dialog is prefilled with the current values and reports back to onIdentityEntered or
        // onCancelled; false means the info is still pending.
        PersonalInfoDialog personalInfo = PersonalInfoDialog.newInstance(username, email);
        personalInfo.setListener(this);

        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm != null) {
            personalInfo.show(fm, "personal_info_dialog");
        }
        return false;
    }

    /**
     * Shared entry point for all three input paths: it validates, checks for duplicates, prepends,
     * and then clears the input field.
     */
    private void addCollaborator(String email) {
        // Callers may pass untrimmed text; only the trimmed value is checked and stored.
        email = email.trim();

        // verify that the email was the correct format
        // then add to the list
        if (!AppHelper.isValidEmail(email) || !XwsClient.isValid(email)) {
            k.a(getActivity(), R.string.pref_collaboration_email_message_invalid);
        } else {
            List<String> otherEmails = new ArrayList<>();

            // Emails already in the list are compared with List.contains, which uses exact String
            // equality.
            otherEmails.addAll(ShareUtils.extractValues(collaborators));

            if (otherEmails.contains(email)) { // duplicate?
                k.a(getActivity(), R.string.dialog_collab_message_email_already_in_list);
            } else {
                try {
                    // add in reverse order so it's easier to add more contacts
                    collaborators.add(0, new SharedUser(email, SharedUser.Permission.COLLABORATOR));
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    k.a(getActivity(), R.string.pref_collaboration_email_message_invalid);
                }
            }
        }
        // The field is cleared whatever the outcome (added, duplicate or rejected), so the next
        // address starts empty.
        synchronized (this) {
            if (emailField.getText() != null) {
                emailField.getText().clear();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        i_2.INSTANCE.a("Xodo", "Collab, CollaborationDialogFragment onActivityResult()");

        // Only the picker's request code with RESULT_OK is handled; a cancelled pick changes
        // nothing.
        if (requestCode == 20011 && resultCode == Activity.RESULT_OK) {
            Uri result = data.getData();
            if (result != null) {
                Cursor email = null;
                try {
                    // Queries the picked URI for the email DATA column only.
                    email = getActivity().getContentResolver().query(result, new String[]{ContactsContract.CommonDataKinds.Email.DATA}, null, null, null);
                    if (email != null) {
                        email.moveToFirst();
                        int columnIndex = email.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                        String selectedEmail = "";
                        // A missing column leaves selectedEmail empty; it is still passed to
                        // addCollaborator, whose checks decide.
                        if (columnIndex != -1) {
                            selectedEmail = email.getString(columnIndex);
                        }
                        // Only the analytics event depends on ao.e; the add below runs either way.
                        if (!ao.e(selectedEmail)) {
                            AppAnalytics.getInstance().logCategorizedEvent(1001,
                                    "Contact picker used.",
                                    10001);
                        }
                        addCollaborator(selectedEmail);
                    }
                } finally {
                    // Closed in finally so the cursor is released even if adding throws.
                    if (email != null) {
                        email.close();
                    }
                }
            }
        }
    }

    // once personal info has been entered, store it; without an email,
    // notifications are switched back off
    @Override
    public void onIdentityEntered(String username, String email) {
        // The account is updated first in every case; when ao.e(email) holds, checking off then
        // resets the frequency to 2 through onCheckedChanged, and a toast explains why.
        XwsClient.getInstance(getActivity()).updateAccount(username, email);
        if (ao.e(email)) {
            permissionGroup.check(R.id.button_off);
            Toast.makeText(getActivity(), R.string.dialog_manage_collab_cannot_edit_notification_message, Toast.LENGTH_LONG).show();
        }
    }

    // if they don't get the necessary permission, then we'll have to turn back to the off state in the segmented control.
    @Override
    public void onCancelled() {
        // change back to off if in case the dialog gets cancelled
        permissionGroup.check(R.id.button_off);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        switch (i) {
            case R.id.button_hourly:
                // ask for personal info when notifications are turned on from off
                if (SyncSettings.getInstance().getFrequency() == 2) {
                    ensurePersonalInfo();
                }
                // Stored at once, even while the personal info dialog is still open; onCancelled
                // or a blank email later returns it to 2.
                SyncSettings.getInstance().setFrequency(0);
                break;
            case R.id.button_daily:
                if (SyncSettings.getInstance().getFrequency() == 2) {
                    ensurePersonalInfo();
                }
                SyncSettings.getInstance().setFrequency(1);
                break;
            case R.id.button_off:
                SyncSettings.getInstance().setFrequency(2);
                break;
            // Any other id leaves the stored frequency unchanged.
            default:
                break;
        }
    }

    /**
     * Renders each SharedUser as a permission icon and an email, with an edit icon that opens a
     * popup to make the entry read-only, make it a collaborator, or delete it. Each choice changes
     * the shared list in place and then refreshes.
     */
    private class CollaboratorAdapter extends ArrayAdapter<SharedUser> {
        private final Context context;
        /**
         * The same list object as the fragment's collaborators field, so edits here are what OK
         * shares.
         */
        private List<SharedUser> items;
        private int layoutResId;

        CollaboratorAdapter(Context context, int layoutResourceId, List<SharedUser> items) {
            super(context, layoutResourceId, items);
            this.context = context;
            layoutResId = layoutResourceId;
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        @NonNull
        @Override
        public View getView(final int position, View view, @NonNull ViewGroup parent) {
            View row = view;
            final ViewHolder holder;
            // A new row is inflated and its views cached in a ViewHolder; a recycled row reuses
            // the cached views.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(layoutResId, null);
                holder = new ViewHolder();
                holder.statusIcon = row.findViewById(R.id.imageViewStatus);
                holder.emailView = row.findViewById(R.id.textViewEmail);
                holder.editIcon = row.findViewById(R.id.imageViewEdit);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // Collaborators get the edit icon; every other permission gets the read-only icon.
            if (items.get(position).getPermission() == SharedUser.Permission.COLLABORATOR) {
                Drawable iconEditColor = ao.d(context, R.drawable.ic_edit_black_24dp, ao.u(context));
                holder.statusIcon.setImageDrawable(iconEditColor);
            } else {
                Drawable iconReadColor = ao.d(context, R.drawable.permission_read_only, ao.u(context));
                holder.statusIcon.setImageDrawable(iconReadColor);
            }

            holder.emailView.setText(items.get(position).getEmail());
            // The listener is set again on each bind so it captures the current position; a
            // recycled row never acts on its previous entry.
            holder.editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // clicking edit will bring up the options to edit permissions or delete the contact
                    PopupMenu menu = new PopupMenu(getActivity(), v);

                    try {
                        // reflection to show the icons in the popup
                        Field[] fields = menu.getClass().getDeclaredFields();

                        // Stops at the first field named mPopup; if there is none, the loop ends
                        // and nothing changes.
                        for (Field field : fields) {
                            if ("mPopup".equals(field.getName())) {
                                field.setAccessible(true);
                                Object menuPopupHelper = field.get(menu);
                                Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                        .getClass().getName());
                                Method setForceIcons = classPopupHelper.getMethod(
                                        "setForceShowIcon", boolean.class);
                                setForceIcons.invoke(menuPopupHelper, true);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // icons are optional; show the menu without them
                    }

                    // One tint color is shared by all three menu icons.
                    int color = ao.u(context);

                    Drawable iconReadColor = ao.d(context, R.drawable.permission_read_only, color);
                    // All three items share item id 1, so handlers are attached by index through
                    // getItem; the orders 0 (Menu.NONE), 1 and 2 fix that index order.
                    menu.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.dialog_collab_permission_read_only).setIcon(iconReadColor);

                    Drawable iconEditColor = ao.d(context, R.drawable.ic_edit_black_24dp, color);
                    menu.getMenu().add(Menu.NONE, 1, 1, R.string.dialog_collab_permission_collaborator).setIcon(iconEditColor);

                    Drawable iconDeleteColor = ao.d(context, R.drawable.ic_delete_black_24dp, color);
                    menu.getMenu().add(Menu.NONE, 1, 2, R.string.delete).setIcon(iconDeleteColor);

                    // Index 0 is read-only: the icon updates at once, the model changes, and the
                    // refresh redraws from the model.
                    menu.getMenu().getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Drawable iconReadColor = ao.d(context, R.drawable.permission_read_only, ao.u(context));
                            holder.statusIcon.setImageDrawable(iconReadColor);
                            items.get(position).setPermission(SharedUser.Permission.READ_ONLY);
                            notifyDataSetChanged();
                            return false;
                        }
                    });
                    // Index 1 restores COLLABORATOR permission the same way.
                    menu.getMenu().getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Drawable iconEditColor = ao.d(context, R.drawable.ic_edit_black_24dp, ao.u(context));
                            holder.statusIcon.setImageDrawable(iconEditColor);
                            items.get(position).setPermission(SharedUser.Permission.COLLABORATOR);
                            notifyDataSetChanged();
                            return false;
                        }
                    });
                    menu.getMenu().getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Removes by the captured position, then the refresh rebinds with new
                            // positions; for example, deleting index 1 of [c, b, a] leaves [c, a],
                            // with a now at index 1.
                            items.remove(position);
                            notifyDataSetChanged();
                            return false;
                        }
                    });
                    menu.show();
                }

            });
            return row;
        }

        /**
         * Caches the row's child views so recycled rows skip findViewById.
         */
        private class ViewHolder {
            ImageView statusIcon;
            TextView emailView;
            ImageView editIcon;
        }
    }
}
