package contacts;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads the e-mail addresses of the device's contacts in the background. Each entry maps "email"
 * to the address and "name" to the contact's display name; an address is listed once.
 */
public class ContactsLoader extends AsyncTask<Void, Void, List<Map<String, String>>> {

    public interface ContactsListener {
        void onContactsLoaded(List<Map<String, String>> contacts);
    }

    private final WeakReference<Context> context;
    private ContactsListener listener;

    public ContactsLoader(Context context) {
        this.context = new WeakReference<>(context.getApplicationContext());
    }

    /**
     * Null detaches the listener, so a result that arrives later goes nowhere.
     */
    public void setListener(ContactsListener listener) {
        this.listener = listener;
    }

    @Override
    protected List<Map<String, String>> doInBackground(Void... params) {
        List<Map<String, String>> contacts = new ArrayList<>();
        Context c = context.get();
        if (c == null) {
            return contacts;
        }
        String[] projection = {ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.Contacts.DISPLAY_NAME};
        Set<String> seen = new LinkedHashSet<>();
        try (Cursor cursor = c.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                projection, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC")) {
            while (cursor != null && cursor.moveToNext() && !isCancelled()) {
                String email = cursor.getString(0);
                if (email != null && seen.add(email.trim())) {
                    Map<String, String> contact = new HashMap<>();
                    contact.put("email", email.trim());
                    contact.put("name", cursor.getString(1) != null ? cursor.getString(1) : "");
                    contacts.add(contact);
                }
            }
        } catch (RuntimeException e) {
            // no contacts provider, or no permission to read it: no suggestions
        }
        return contacts;
    }

    @Override
    protected void onPostExecute(List<Map<String, String>> contacts) {
        if (listener != null) {
            listener.onContactsLoaded(contacts);
        }
    }
}
