/*
 * Drives the contacts sharing sheet through its example host on the main reader activity under
 * Robolectric. It covers three paths: chips picked from the recent and contact lists plus one
 * typed into the input, several addresses pasted at once, and a contact row expanded across a
 * filter change. Each test builds a fresh activity and opens the sheet with a listener that either
 * records or drops events. It then acts on the sheet's views directly. The send test parses the
 * recorded event string back into JSON to check the contacts in chip order.
 */
package com.pelvivik.pdfconverter.pdf.editor.chipsinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static viewer.OpeningMainActivity.waitFor;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.ChipItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import viewer.CompleteReaderMainActivity;

/**
 * The chips sheet as its example host shows it on the app's activity.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingSheetTest {

    @Test
    public void pickedAndTypedChipsGoToJavaScriptOnSend() throws Exception {
        Activity activity = Robolectric.buildActivity(CompleteReaderMainActivity.class).setup().get();
        List<String> events = new ArrayList<>();
        // The listener joins the event name and its data with one space, so the assertions below
        // split on the first space to get the name and the JSON payload back.
        SharingSheet sheet = ChipsSheetExample.show(activity, (eventName, data) -> events.add(eventName + " " + data));
        ChipsSheetExample.pickRecent(sheet, "Anna Berg");
        ChipsSheetExample.pickContact(sheet, "Ben Cole");
        ((EditText) sheet.contactsView.chipsInput.getChildAt(1)).setText("dora@example.com,");
        // Child 1 of the chips input is used as its text field, and the trailing comma is what
        // turns the typed address into a chip. That chip lands at index 2, after the two picked
        // ones.
        assertEquals("dora@example.com", sheet.contactsView.chipsInput.getAllChips().get(2).getEmail());

        // One click must emit exactly one event and also detach the sheet, as the null parent
        // check at the end shows.
        sheet.contactsView.sendButton.performClick();
        assertEquals(1, events.size());
        assertEquals("sharingSheetEvents", events.get(0).split(" ")[0]);
        // Everything after the first space is the payload, so a space inside the JSON cannot cut
        // it short.
        JSONObject payload = new JSONObject(events.get(0).substring(events.get(0).indexOf(' ') + 1));
        JSONArray contacts = payload.getJSONArray("contacts");
        List<String> emails = new ArrayList<>();
        for (int i = 0; i < contacts.length(); i++) {
            emails.add(contacts.getJSONObject(i).getString("email"));
        }
        // Order follows the chips: the recent pick, the contact pick, then the typed address.
        assertEquals(Arrays.asList("anna@example.com", "ben@example.com", "dora@example.com"), emails);
        assertNull(sheet.getParent());
    }

    @Test
    public void pastedAddressesEachBecomeAChip() {
        Activity activity = Robolectric.buildActivity(CompleteReaderMainActivity.class).setup().get();
        SharingSheet sheet = ChipsSheetExample.show(activity, (eventName, data) -> { });
        ((EditText) sheet.contactsView.chipsInput.getChildAt(1)).setText("dora@example.com,eve@example.com,");
        // One pasted string with two commas yields two chips, and the second chip holds the last
        // address.
        List<ChipItem> chips = sheet.contactsView.chipsInput.getAllChips();
        assertEquals(2, chips.size());
        assertEquals("eve@example.com", chips.get(1).getEmail());
    }

    @Test
    public void aContactExpandedBeforeTheListIsFilteredAgainExpandsAgain() {
        Activity activity = Robolectric.buildActivity(CompleteReaderMainActivity.class).setup().get();
        SharingSheet sheet = ChipsSheetExample.show(activity, (eventName, data) -> { });
        RecyclerView list = sheet.contactsView.phoneContactList;
        // The contact is expanded before any filter is set.
        ChipsSheetExample.row(list, "Ben Cole").findViewById(R.id.collapse_btn).performClick();
        // Setting the filter rebuilds the list, and the expected count of 5 below shows that the
        // earlier expansion is not carried over.
        sheet.contactsView.setFilteredEmails(new ArrayList<>(Arrays.asList("carl@example.com")));
        // the recent row, "A", Anna, "B" and Ben, folded
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        // Polls for the rebuilt count, since it does not change at once. A second click must
        // expand the row again and add the contact's two address rows: 5 + 2 = 7.
        ChipsSheetExample.row(list, "Ben Cole").findViewById(R.id.collapse_btn).performClick();
        // and Ben's two addresses
        assertEquals(7, list.getAdapter().getItemCount());
    }
}
