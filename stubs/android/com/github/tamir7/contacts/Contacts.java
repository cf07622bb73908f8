/*
 * Stand-in for tamir7 Contacts, which no registry serves: names, phones and emails of the
 * device's contacts, read from ContactsContract.
 */
package com.github.tamir7.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gathers contacts in three passes: names keyed by contact id first, then phones and emails
 * attached by that id, in the provider's row order. initialize must run before getQuery.
 */
public final class Contacts {
    private static Context context;

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Query getQuery() {
        return new Query(context.getContentResolver());
    }

    public static final class Query {
        private final ContentResolver resolver;

        Query(ContentResolver resolver) {
            this.resolver = resolver;
        }

        public List<Contact> find() {
            Map<Long, Contact> contacts = new LinkedHashMap<>();
            try (Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
                while (c != null && c.moveToNext()) {
                    contacts.put(c.getLong(0), new Contact(c.getString(1)));
                }
            }
            try (Cursor c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
                while (c != null && c.moveToNext()) {
                    Contact contact = contacts.get(c.getLong(0));
                    // Phone or email rows whose contact id was not read in the name pass are
                    // dropped.
                    if (contact != null) contact.phoneNumbers.add(new PhoneNumber(c.getString(1)));
                }
            }
            try (Cursor c = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null)) {
                while (c != null && c.moveToNext()) {
                    Contact contact = contacts.get(c.getLong(0));
                    if (contact != null) contact.emails.add(new Email(c.getString(1)));
                }
            }
            return new ArrayList<>(contacts.values());
        }
    }
}
