package com.alrerel.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The host's part, not the app's: the device's address book for tests. Robolectric has no contacts
 * provider, so this one stands in for ContactsContract's authority, backed by an in-memory table
 * of data rows that holds just what the app queries (data rows of e-mails and phones, contact ids
 * by lookup key) and tells observers of Contacts.CONTENT_URI of changes, as the system does.
 */
public class AddressBook extends ContentProvider {
    private SQLiteDatabase mDb;

    /** Registers an empty address book on this device; returns it. */
    public static AddressBook install() {
        return Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY).get();
    }

    /** Adds (or, for a known contact id, gives another address to) a contact, as the contacts app saves it. */
    public AddressBook add(long contactId, String name, String address) {
        ContentValues v = new ContentValues();
        v.put("contact_id", contactId);
        v.put("raw_contact_id", contactId);
        v.put("lookup", "key" + contactId);
        v.put("display_name", name);
        v.put("mimetype", address.contains("@") ? "vnd.android.cursor.item/email_v2" : "vnd.android.cursor.item/phone_v2");
        v.put("data1", address);
        v.put("version", "1");
        getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        return this;
    }

    /** Renames a contact, as an edit in the contacts app does. */
    public void rename(long contactId, String name) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        getContext().getContentResolver().update(ContactsContract.Data.CONTENT_URI, v, "contact_id=?",
                new String[]{String.valueOf(contactId)});
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER, lookup TEXT,"
                + " display_name TEXT, mimetype TEXT, data1 TEXT, photo_thumb_uri TEXT, version TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.getPathSegments().contains("lookup")) {
            return mDb.rawQuery("SELECT DISTINCT contact_id AS _id FROM data WHERE lookup=?", new String[]{uri.getLastPathSegment()});
        }
        return mDb.query("data", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert("data", null, values);
        changed();
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = mDb.update("data", values, selection, args);
        changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = mDb.delete("data", selection, args);
        changed();
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }
}
