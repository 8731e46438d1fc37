/*
 * A contact-picker panel built around a ChipsInput text field, a vertical contact list
 * (ChipsAdapter) and a horizontal strip of suggested groups (ContactChipAdapter), all inflated and
 * wired in the constructor. Chip add and remove events from the input set the chips' selected
 * flags and redraw the affected adapter rows. Contact taps, group taps and the send, allow and
 * close buttons are all forwarded to the ContactsCallback. Because every callback use is
 * null-checked, nothing is reported until setCallback is called. The shareType controls which
 * lists show, the send button's label and when that button hides.
 */
package com.pelvivik.pdfconverter.pdf.editor.chipsinput;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.widget.recyclerview.a_2;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.adapter.ChipsAdapter;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.adapter.ContactChipAdapter;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.Chip;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.ChipItem;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.GroupChip;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.util.AppLogger;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.util.ContactsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SharingContactsView extends LinearLayout implements View.OnClickListener, a_2.a_3, ChipsInput.ChipsInputListener, ChipsAdapter.ContactSelectionListener, ContactsManager.ContactsLoadCallback {
    private static final String TAG = SharingContactsView.class.getName();
    private ChipsAdapter contactAdapter;
    private ContactsCallback callback;
    private Chip addChip;
    @SuppressWarnings("FieldCanBeLocal")
    private ContactChipAdapter groupAdapter;
    private Object lock = new Object();
    private Context context;
    /**
     * Stays CREATE_GROUP until the owner calls setShareType. The group-strip filter,
     * onChipRemoved, setGroupList and updateView all read it.
     */
    private SharingSheet.ShareType shareType = SharingSheet.ShareType.CREATE_GROUP;

    @SuppressWarnings("ConstantConditions")
    ChipsInput chipsInput;
    TextView titleView, sendButton;
    LinearLayout listView;
    View clearButton;
    TextView filteredGroupTitle;
    Button allowButton;
    RecyclerView phoneContactList, filteredGroupList;
    AppCompatImageView closeButton;
    LinearLayout noContactLayout;

    public SharingContactsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initViews(attrs);
    }

    @Override
    public void onChipClicked(Chip xodoIdentity) {
        AppLogger.log(TAG, "onContactSelected: " +  xodoIdentity.toString());
        if (xodoIdentity.isGroup()) {
            AppLogger.log(TAG, "xodo group");
            onContactClicked((GroupChip) xodoIdentity);
        } else {
            // toggle the contact in the chips input
            if (!xodoIdentity.isSelected()) {
                chipsInput.addChip(xodoIdentity);
            } else {
                chipsInput.removeChip(xodoIdentity);
            }
        }

    }

    @Override
    public void onContactClicked(GroupChip group) {
        AppLogger.log(TAG, "onXodoGroupSelected");
        if (callback != null) {
            callback.onGroupSelected(group);
        }
    }

    private void initViews(AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.contacts_picker, this);

        closeButton = view.findViewById(R.id.close_button);
        titleView = view.findViewById(R.id.title);
        sendButton = view.findViewById(R.id.send_button);

        chipsInput = view.findViewById(R.id.chips_input);
        noContactLayout = view.findViewById(R.id.no_contact_layout);
        phoneContactList = view.findViewById(R.id.phone_contact_list);
        filteredGroupList = view.findViewById(R.id.filtered_group_list);
        allowButton = view.findViewById(R.id.allow_btn);
        listView = view.findViewById(R.id.list_view);
        filteredGroupTitle = view.findViewById(R.id.filtered_group_title);
        // One view does two jobs. It is the search filter and also the clear button. onTextChanged
        // shows it while text is typed, and clicking it clears that text.
        View searchFilter = clearButton = view.findViewById(R.id.search_filter);

        phoneContactList.addItemDecoration(new ChipsAdapter.ItemDividerDecoration(context));
        contactAdapter = new ChipsAdapter(context, new ArrayList<Object>(), false);
        phoneContactList.setAdapter(contactAdapter);
        phoneContactList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        contactAdapter.setSelectionListener(this);

        // groupAdapter gets filteredGroupList itself, and its count is capped with
        // setMaxCount(20). setGroupList applies the same cap again after replacing the groups.
        groupAdapter = new ContactChipAdapter(context, new ArrayList<GroupChip>(), filteredGroupList);
        groupAdapter.setMaxCount(20);
        filteredGroupList.setAdapter(groupAdapter);
        filteredGroupList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));

        groupAdapter.setFilterListener(new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                AppLogger.log(TAG, "mFilteredGroupListAdapter filtered result: " + count);
                // Suggested groups appear only if the filter matched at least one group, at least
                // one chip is already chosen, and the type is not INVTE. In that case the contact
                // list switches to contact-only. For example, count 3 with no chips keeps the
                // strip hidden and turns contact-only off.
                if (count > 0 && !chipsInput.getAllChips().isEmpty() && shareType != SharingSheet.ShareType.INVTE) {
                    contactAdapter.setContactOnly(true);
                    filteredGroupList.setVisibility(VISIBLE);
                    filteredGroupTitle.setVisibility(VISIBLE);
                } else {
                    contactAdapter.setContactOnly(false);
                    filteredGroupList.setVisibility(GONE);
                    filteredGroupTitle.setVisibility(GONE);

                }
            }
        });

        a_2 helper = new a_2();
        helper.a(this);
        contactAdapter.setRecyclerViewHelper(helper);
        a_2 helper1 = new a_2();
        helper1.a(filteredGroupList);
        helper1.a(this);

        addChip = new com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.Chip("add", getContext().getString(R.string.add_recipients), null, null);

        sendButton.setOnClickListener(this);
        allowButton.setOnClickListener(this);

        chipsInput.setDelimiter(',', 2);
        chipsInput.addChipsListener(this);
        closeButton.setOnClickListener(this);

        searchFilter.setClickable(true);
        searchFilter.setOnClickListener(this);

        // Turning off nested scrolling stops the contact list from consuming nested scroll events
        // itself.
        ViewCompat.setNestedScrollingEnabled(phoneContactList, false);

        // ContactsManager is a shared instance from getInstance. Handing it this input links the
        // manager's work to these chips.
        ContactsManager.getInstance(context).setChipsInput(chipsInput);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == sendButton.getId()) {

            // When callback is null, a send click does nothing but still returns.
            if (callback != null) {
                // prefer an existing group whose members are exactly the chosen chips
                if (filteredGroupList.getVisibility() == VISIBLE && groupAdapter != null
                        && groupAdapter.getItemCount() > 0 && groupAdapter.getItem(0) instanceof GroupChip) {
                    List<Chip> members = ((GroupChip) groupAdapter.getItem(0)).getGroupMembers();
                    if (members.containsAll(chipsInput.getAllChips()) && chipsInput.getAllChips().containsAll(members)) {
                        AppLogger.log(TAG, "found exactly matched group: " + groupAdapter.getItem(0).toString());
                        callback.onGroupSelected((GroupChip) groupAdapter.getItem(0));
                        return;
                    }
                }
                // The match test above uses getAllChips, while this line sends
                // getSelectedChipList.
                callback.onContactsSelected(chipsInput.getSelectedChipList());
            }
            return;

        } else if (v.getId() == allowButton.getId()) {
            if (callback != null) {
                callback.onAllowClicked();
            }
            return;
        } else if (v.getId() == closeButton.getId()) {
            if (callback != null) {
                callback.onCloseClicked();
            }
        }

        if (v.getId() == clearButton.getId()) {
            clearButton.setVisibility(GONE);
            chipsInput.clearText();
            // After clearing the text, the input is passed to ao.b along with the context.
            ao.b(context, chipsInput);
        }
    }

    /**
     * The four actions this view reports upward. SharingSheet implements it and registers itself
     * in its constructor.
     */
    public interface ContactsCallback {
        void onContactsSelected(List<? extends ChipItem> chips);
        void onGroupSelected(GroupChip group);
        void onAllowClicked();
        void onCloseClicked();
    }

    public void setCallback(ContactsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onChipAdded(final ChipItem item, int position) {
        clearButton.setVisibility(GONE);
        if (item instanceof GroupChip) {
            if (callback != null) {
                callback.onGroupSelected((GroupChip) item);
            }
        } else if (item instanceof Chip) {
            AppLogger.log(TAG, "on contact chip added: " + item);
            Chip contactChip = (Chip) item;
            contactChip.setSelected(true);
            // A chip with a parent also selects that parent, makes this chip the parent's primary,
            // and redraws the parent row.
            if (contactChip.getParentChip() != null) {
                AppLogger.log(TAG, "this chip has parent" + item);
                contactChip.getParentChip().setSelected(true);
                contactChip.getParentChip().setPrimaryChip(contactChip);
                int adapterIndex = contactAdapter.getAdapterIndex(contactChip.getParentChip());
                if (adapterIndex >= 0) {
                    contactAdapter.notifyItemChanged(adapterIndex);
                    // The member's row is taken as the parent row plus the member's index plus 1.
                    // For example, a parent at row 3 and a member index of 1 give row 5. The test
                    // below holds only when indexOf found the chip (index 0 or more).
                    int contactChipPos = ((Chip) contactChip.getParentItem()).getMembers().indexOf(contactChip);
                    AppLogger.log(TAG, "onChipAdded: contactChipPos: " + contactChipPos);
                    if (adapterIndex + contactChipPos + 1> adapterIndex) {
                        contactAdapter.notifyItemChanged(adapterIndex + contactChipPos + 1);
                    }
                }
            } else {
                int adapterIndex = contactAdapter.getAdapterIndex(contactChip);

                AppLogger.log(TAG, "onChipAdded: adapterIndex: " + adapterIndex);
                if (adapterIndex >= 0) {
                    contactAdapter.notifyItemChanged(adapterIndex);
                }
            }
        }

        // Whatever kind of chip was added, the send button becomes visible.
        sendButton.setVisibility(VISIBLE);
    }

    @Override
    public void onChipRemoved(final ChipItem item, int position) {
        clearButton.setVisibility(GONE);
        if (item instanceof Chip) {
            Chip contactChip = (Chip) item;
            contactChip.setSelected(false);
            if (contactChip.getParentChip() != null) {
                contactChip.getParentChip().setSelected(false);
                contactChip.getParentChip().updatePrimary();
                int adapterIndex = contactAdapter.getAdapterIndex(contactChip.getParentChip());
                if (adapterIndex >= 0) {
                    contactAdapter.notifyItemChanged(adapterIndex);
                }
            }
            int adapterIndex = contactAdapter.getAdapterIndex(contactChip);
            if (adapterIndex >= 0) {
                contactAdapter.notifyItemChanged(adapterIndex);

            }
        }

        // Only in INVTE does an empty input hide the send button. For the other types, updateView
        // keeps it visible.
        if (chipsInput.getAllChips().isEmpty() && shareType == SharingSheet.ShareType.INVTE) {
            sendButton.setVisibility(GONE);
        }

    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        AppLogger.log(TAG, "onTextChanged: " + text);
        if (text != null && text.length() > 0) {
            clearButton.setVisibility(VISIBLE);
        } else {
            clearButton.setVisibility(GONE);
        }
    }

    @Override
    public void a(RecyclerView parent, View view, int position, long id) {
        GroupChip group = (GroupChip) ((ContactChipAdapter) parent.getAdapter()).getItem(position);
        AppLogger.log(TAG, "onItemClicked： " + position);
        if (callback != null) {
            callback.onGroupSelected(group);
        }
    }

    /**
     * The contacts become the input's filterable list. Registering as the search callback routes
     * ContactsManager results into setSearchResults, which replaces the contact list's rows.
     */
    public void setContactList(ArrayList<Chip> contacts) {
        AppLogger.log(TAG, "setContactList: ");
        chipsInput.setFilterableList(contacts);

        ContactsManager.getInstance(context).setSearchCallback(this);
    }

    /**
     * The same groups feed both the contact list's recent section and the suggestion strip. In
     * SEND_FILE with no chips yet, recent items show and the strip is hidden.
     */
    public void setGroupList(ArrayList<GroupChip> groupList) {
        AppLogger.log(TAG, "setGroupList");

        contactAdapter.setRecentContacts(groupList);
        groupAdapter.setChips(groupList);
        groupAdapter.setMaxCount(20);

        if (shareType == SharingSheet.ShareType.SEND_FILE && chipsInput.getAllChips().isEmpty()) {
            contactAdapter.setShowRecent(true);
            filteredGroupList.setVisibility(GONE);
            filteredGroupTitle.setVisibility(GONE);
        }
    }

    /**
     * The recent section shows only for SEND_FILE. The suggestion strip is hidden for every type
     * until the group filter shows it again.
     */
    public void setShareType(SharingSheet.ShareType shareType) {
        this.shareType = shareType;

        if (this.shareType == SharingSheet.ShareType.SEND_FILE) {
            contactAdapter.setShowRecent(true);
        } else {
            contactAdapter.setShowRecent(false);
        }
        filteredGroupList.setVisibility(GONE);
        filteredGroupTitle.setVisibility(GONE);
    }

    public void setFilteredEmails(ArrayList<String> emails) {
        contactAdapter.setExcludedEmails(emails);
    }

    public void setFilteredContactList(ArrayList<Chip> contacts) {
        contactAdapter.setExcludedContacts(contacts);
    }

    /**
     * Called by SharingSheet.dismiss. It resets the shared ContactsManager, redraws both lists and
     * resets the input, so the next use starts empty.
     */
    public void refresh() {
        AppLogger.log(TAG, "selectedChip: " + chipsInput.getSelectedChipList());
        ContactsManager.getInstance(context).reset();

        if (contactAdapter != null) {
            AppLogger.log(TAG, "notifyDataSetChanged");
            contactAdapter.notifyDataSetChanged();
        }
        if (groupAdapter != null) {
            groupAdapter.notifyDataSetChanged();
        }

        chipsInput.reset();
    }

    public void addContact(Chip chip) {
        chipsInput.addChip(chip);
    }

    @Override
    public void clearFocus() {
        chipsInput.clearFocus();
    }

    public void setDefaultGroupFilterResult(Collection<? extends Chip> defaultGroups) {

    }

    /**
     * Shows the panel, picks the permission panel or the lists, then sets the send label by type.
     * The INVTE case leaves the button's visibility to onChipAdded and onChipRemoved.
     */
    public void updateView() {
        setVisibility(VISIBLE);
        checkContactPermission();
        switch (shareType) {
            case SEND_FILE:
                filteredGroupList.setVisibility(GONE);
                filteredGroupTitle.setVisibility(GONE);
                sendButton.setText(context.getString(R.string.send));
                sendButton.setVisibility(VISIBLE);
                break;
            case CREATE_GROUP:
                filteredGroupTitle.setVisibility(GONE);
                filteredGroupList.setVisibility(GONE);
                sendButton.setText(context.getString(R.string.create));
                sendButton.setVisibility(VISIBLE);
                break;
            case INVTE:
                filteredGroupTitle.setVisibility(GONE);
                filteredGroupList.setVisibility(GONE);
                sendButton.setText(context.getString(R.string.send));
        }
    }

    /**
     * Without contact permission, the no-contact layout with the allow button replaces the lists.
     * Otherwise the lists show.
     */
    public void checkContactPermission() {
        AppLogger.log(TAG, "checkContactPermission: " + AppLogger.hasContactPermission(context));
        if (!AppLogger.hasContactPermission(context)) {
            noContactLayout.setVisibility(VISIBLE);
            listView.setVisibility(GONE);
        } else {
            noContactLayout.setVisibility(GONE);
            listView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setSearchResults(ArrayList<Object> searchResult) {
        contactAdapter.setItems(searchResult);
    }
}
