/*
 * Loads the device contacts that have e-mail addresses into one app-wide list and searches it as
 * the user types. Once setChipsInput registers it as the input's listener, each text change
 * rebuilds the search result for the search callback. Each added or removed chip refilters every
 * registered ContactChipAdapter, and the adapters read the entered chips back through
 * getEnteredChips.
 */
package com.pelvivik.pdfconverter.pdf.editor.chipsinput.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.pelvivik.pdfconverter.pdf.editor.chipsinput.ChipsInput;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.adapter.ContactChipAdapter;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.Chip;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.ChipItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The device's contacts with an e-mail address, and their search as the chips input's text
 * changes. A contact with several addresses is a chip whose members are a chip each. One for the
 * app.
 */
public class ContactsManager implements ChipsInput.ChipsInputListener {

    private static ContactsManager instance;

    private final Context context;
    private final ArrayList<Chip> contacts = new ArrayList<>();
    private final ArrayList<ContactChipAdapter> chipAdapters = new ArrayList<>();
    private ChipsInput chipsInput;
    private ContactsLoadCallback searchCallback;
    private String query = "";

    private ContactsManager(Context context) {
        this.context = context;
    }

    public static synchronized ContactsManager getInstance(Context context) {
        // A new instance replaces the old one when the application context differs, so its state
        // belongs to one application object and is shared by all its callers.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ContactsManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reads the contacts (none without the permission) and hands them to the listener.
     */
    public void loadLocalContacts(ContactsLoadListener listener) {
        contacts.clear();
        if (AppLogger.hasContactPermission(context)) {
            String[] projection = {ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                    ContactsContract.CommonDataKinds.Email.ADDRESS,
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
            // The query gives one row per e-mail address, ordered by display name.
            // Try-with-resources closes the cursor, and a null cursor just yields no contacts.
            try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    projection, null, null, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY)) {
                Chip contact = null;
                while (cursor != null && cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    String photo = cursor.getString(3);
                    Chip email = new Chip(id, cursor.getString(1), cursor.getString(2), photo == null ? null : Uri.parse(photo));
                    // Only adjacent rows with the same contact id merge. For example, rows (7,
                    // Ann, a@x), (7, Ann, b@y), (9, Bob, c@z) give an Ann parent with members a@x
                    // and b@y, then a plain Bob chip.
                    if (contact != null && id.equals(contact.getId())) {
                        // On a contact's second address, its single chip becomes the first member
                        // of a new parent that copies its id, name, address and avatar. That
                        // parent then replaces it as the last list entry.
                        if (contact.getMembers().isEmpty()) {
                            Chip first = contact;
                            contact = new Chip(id, first.getName(), first.getEmail(), first.getAvatarUri());
                            contact.addMember(first);
                            contact.updatePrimary();
                            contacts.set(contacts.size() - 1, contact);
                        }
                        contact.addMember(email);
                    } else {
                        contact = email;
                        contacts.add(contact);
                    }
                }
            }
        }
        AppLogger.log("ContactsManager", "contacts: " + contacts.size());
        // The listener gets the live list, which is empty without the permission. The search
        // result is not rebuilt here; that waits for the next setSearchCallback, reset or text
        // change.
        listener.onLocalContactsLoaded(contacts);
    }

    public void setChipsInput(ChipsInput chipsInput) {
        this.chipsInput = chipsInput;
        chipsInput.addChipsListener(this);
    }

    /**
     * The callback gets the contacts that match the text typed, now and on each change.
     */
    public void setSearchCallback(ContactsLoadCallback callback) {
        searchCallback = callback;
        search();
    }

    /**
     * The next search starts from no text.
     */
    public void reset() {
        query = "";
        search();
    }

    /**
     * The adapter is filtered again whenever the chips entered change.
     */
    public void addChipAdapter(ContactChipAdapter adapter) {
        chipAdapters.add(adapter);
    }

    public List<? extends ChipItem> getEnteredChips() {
        // This is the chips input's live list, or an empty one before setChipsInput.
        return chipsInput == null ? Collections.<ChipItem>emptyList() : chipsInput.getAllChips();
    }

    @Override
    public void onChipAdded(ChipItem item, int position) {
        filterChipAdapters();
    }

    @Override
    public void onChipRemoved(ChipItem item, int position) {
        filterChipAdapters();
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // The query is lower-cased with the root locale, as matches does to names and addresses,
        // so the comparison ignores case without locale-specific rules.
        query = text == null ? "" : text.toString().trim().toLowerCase(Locale.ROOT);
        search();
    }

    private void filterChipAdapters() {
        for (ContactChipAdapter adapter : chipAdapters) {
            adapter.filter();
        }
    }

    /**
     * The contacts whose name or an address holds the text, under the headers of their initials.
     */
    private void search() {
        if (searchCallback == null) {
            return;
        }
        // The result mixes String headers and Chip contacts. For example, with no query, Amy, Ann
        // and Bob give ["A", Amy, Ann, "B", Bob].
        ArrayList<Object> result = new ArrayList<>();
        String header = null;
        for (Chip contact : contacts) {
            if (!matches(contact)) {
                continue;
            }
            String initial = contact.getName() == null || contact.getName().isEmpty() ? "#"
                    : contact.getName().substring(0, 1).toUpperCase(Locale.ROOT);
            // A header is added whenever the initial differs from the previous contact's, so the
            // grouping relies on the contacts' name order. A missing or empty name goes under "#".
            if (!initial.equals(header)) {
                header = initial;
                result.add(header);
            }
            result.add(contact);
        }
        searchCallback.setSearchResults(result);
    }

    private boolean matches(Chip contact) {
        // An empty query matches every contact.
        if (query.isEmpty() || (contact.getName() != null && contact.getName().toLowerCase(Locale.ROOT).contains(query))) {
            return true;
        }
        // A contact with members is matched on their addresses only; one without members is
        // matched on its own.
        ArrayList<Chip> emails = contact.getMembers().isEmpty() ? new ArrayList<>(Collections.singletonList(contact)) : contact.getMembers();
        for (Chip email : emails) {
            if (email.getEmail() != null && email.getEmail().toLowerCase(Locale.ROOT).contains(query)) {
                return true;
            }
        }
        return false;
    }

    public interface ContactsLoadCallback {
        void setSearchResults(ArrayList<Object> searchResult);
    }

    public interface ContactsLoadListener {
        void onLocalContactsLoaded(ArrayList<Chip> contacts);
    }
}
