/*
 * Drives a SharingSheet under Robolectric with a fake contacts provider and a printing JavaScript
 * emitter. The run picks one person from the recent list and one from the contact list, then
 * presses Send. show must come first because it installs the provider, permission, emitter and
 * groups and starts the contacts request. The pick helpers then use row, which waits for the lists
 * to fill because their contents appear only after posted filter results are processed. The static
 * helpers can be reused by other tests.
 */
package com.pelvivik.pdfconverter.pdf.editor.chipsinput;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.Chip;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.GroupChip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import viewer.CompleteReaderMainActivity;

/**
 * Plays the React Native host of the chips sheet: puts it on the app's activity with the device's
 * contacts and the JavaScript side's groups, picks two people, presses Send and prints the
 * "sharingSheetEvents" payload that JavaScript gets.
 * Run: mvn -q test -Dtest=ChipsSheetExample
 */
@RunWith(RobolectricTestRunner.class)
public class ChipsSheetExample {

    /**
     * Nothing is asserted; the printed event is the output.
     */
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(CompleteReaderMainActivity.class).setup().get();
        SharingSheet sheet = show(activity, (eventName, data) -> System.out.println(eventName + ": " + data));
        pickRecent(sheet, "Anna Berg");      // the app picker's recent contacts
        pickContact(sheet, "Ben Cole");      // the contact list
        // Send lives in contactsView, so the event carries both picks made above.
        sheet.contactsView.sendButton.performClick();
    }

    /**
     * The sheet on the activity, sending files; JavaScript hears its events.
     */
    public static SharingSheet show(Activity activity, RCTDeviceEventEmitter javaScript) {
        // Registers DeviceContacts under the contacts authority, so contact queries from the sheet
        // return its rows.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // Without this grant the app would not be permitted to read contacts.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Events emitted to RCTDeviceEventEmitter now reach the given lambda.
        ReactContext.registerJSModule(RCTDeviceEventEmitter.class, javaScript);

        SharingSheet sheet = new SharingSheet(activity);
        sheet.setActivity(activity);
        sheet.setType(SharingSheet.ShareType.SEND_FILE);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(sheet);
        // The group's ids 1 to 3 match the provider's CONTACT_ID values, and its people match its
        // names and first addresses.
        sheet.contactsView.setGroupList(new ArrayList<>(Arrays.asList(
                new GroupChip(7, "Team", new ArrayList<>(Arrays.asList(person("1", "Anna Berg", "anna@example.com"),
                        person("2", "Ben Cole", "ben@example.com"), person("3", "Carl Dahl", "carl@example.com")))))));
        // The lists fill after this returns, which is why the helpers go through row.
        sheet.requestLocalContacts();
        return sheet;
    }

    public static void pickRecent(SharingSheet sheet, String name) {
        row(sheet.appPicker.recentContactList, name).performClick();
    }

    public static void pickContact(SharingSheet sheet, String name) {
        // In this list the click target is the row's profileView, not the row itself as in the
        // recent list.
        row(sheet.contactsView.phoneContactList, name).findViewById(R.id.profileView).performClick();
    }

    private static Chip person(String id, String name, String email) {
        return new Chip(id, name, email, null);
    }

    /**
     * The row of the list that shows the name, once the list's filter has published it.
     */
    static View row(RecyclerView list, String name) {
        // Up to 200 tries with 10 ms sleeps, so roughly two seconds plus looper work before the
        // AssertionError. Each try runs posted main-thread work, then measures and lays the list
        // out at 480 × 2000 px so RecyclerView creates child views. Only rows that fit in that
        // height are searched.
        for (int tries = 0; tries < 200; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = list.getChildAt(i).findViewById(R.id.label);
                // Requires an exact match of the whole label text.
                if (label != null && name.contentEquals(label.getText())) {
                    return list.getChildAt(i);
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * The device's address book: a contact with two addresses is two rows.
     */
    public static class DeviceContacts extends ContentProvider {

        /**
         * Columns are contact id, display name and email. Ben Cole appears twice under id 2, one
         * row per address.
         */
        private static final String[][] ROWS = {
                {"1", "Anna Berg", "anna@example.com"},
                {"2", "Ben Cole", "ben@example.com"},
                {"2", "Ben Cole", "ben.cole@example.org"},
                {"3", "Carl Dahl", "carl@example.com"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor's columns follow the requested projection. Any column other than the
            // three known ones gets null, and selection and sort order are ignored, so every query
            // returns all four rows in this order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : ROWS) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    values[i] = column.equals(ContactsContract.CommonDataKinds.Email.CONTACT_ID) ? row[0]
                            : column.equals(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY) ? row[1]
                            : column.equals(ContactsContract.CommonDataKinds.Email.ADDRESS) ? row[2] : null;
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider is read-only: writes change nothing and report nothing done.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
