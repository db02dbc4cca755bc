package com.alrerel.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

/**
 * The host's part, not the app's: the device's calendar for tests. Robolectric has no calendar
 * provider, so this one stands in for CalendarContract's authority, backed by an in-memory table of
 * events and one of their attendees, and answers just what the app queries: the instances within a
 * time window (instances/when/begin/end) and the attendees of an event.
 */
public class DeviceCalendar extends ContentProvider {
    private SQLiteDatabase mDb;

    /** Registers an empty calendar on this device; returns it. */
    public static DeviceCalendar install() {
        return Robolectric.buildContentProvider(DeviceCalendar.class).create(CalendarContract.AUTHORITY).get();
    }

    /** Adds an event of an hour in the calendar "Work", as the calendar app saves it. */
    public DeviceCalendar event(long id, String title, long begin, String organizer, String notes) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("title", title);
        v.put("dtstart", begin);
        v.put("dtend", begin + 3600000L);
        v.put("organizer", organizer);
        v.put("description", notes);
        v.put("calendar_displayName", "Work");
        mDb.insert("events", null, v);
        return this;
    }

    /** Invites a guest to an event. */
    public DeviceCalendar guest(long eventId, String name, String email) {
        ContentValues v = new ContentValues();
        v.put("event_id", eventId);
        v.put("attendeeName", name);
        v.put("attendeeEmail", email);
        v.put("attendeeStatus", "1");
        mDb.insert("attendees", null, v);
        return this;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, title TEXT, eventLocation TEXT, description TEXT,"
                + " organizer TEXT, dtstart INTEGER, dtend INTEGER, calendar_displayName TEXT)");
        mDb.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeName TEXT,"
                + " attendeeEmail TEXT, attendeeStatus TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if ("instances".equals(uri.getPathSegments().get(0))) {
            // an event's instance within the window [begin, end] of the uri
            return mDb.query("(SELECT _id AS event_id, title, eventLocation, description, organizer, dtstart,"
                    + " dtstart AS begin, dtend AS end, calendar_displayName FROM events)", projection,
                    "begin <= ? AND end >= ?", new String[]{uri.getPathSegments().get(3), uri.getPathSegments().get(2)},
                    null, null, sortOrder);
        }
        return mDb.query("attendees", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
