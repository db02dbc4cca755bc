/*
 * Reads the device calendar provider for event instances from now through 30 days ahead, ordered
 * by start time, and turns each row into an AlrerelCalendar. getCalendarListing is the entry
 * point. getAllInstances queries Instances, then runs a second query on Attendees for each
 * instance's event id and attaches the attendees. The provider queries need calendar read
 * permission.
 */
package com.alrerel.android.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.alrerel.android.utils.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import timber.log.Timber;

public class CalendarManager {
    Context mContext;
    ArrayList<Long> calendarIds = Lists.newArrayList();

    public CalendarManager(Context context) {
        // The application context is kept so the manager does not hold on to a shorter-lived
        // context.
        this.mContext = context.getApplicationContext();
    }

    /**
     * getAllInstances reads columns by these positions, so reordering this array changes which
     * value lands in which field.
     */
    public static final String[] INSTANCE_PROJECTION = new String[]{
            CalendarContract.Instances.EVENT_ID,      // 0
            CalendarContract.Instances.TITLE,         // 1
            CalendarContract.Instances.EVENT_LOCATION,// 2
            CalendarContract.Instances.DESCRIPTION,  // 3
            CalendarContract.Instances.ORGANIZER,     // 4
            CalendarContract.Instances.BEGIN,     // 5
            CalendarContract.Instances.END,    // 6
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME//7
    };
    /**
     * Positions read are 0 for name, 1 for email and 2 for status.
     */
    public static final String[] ATTENDEES_PROJECTION = new String[]{
            CalendarContract.Attendees.ATTENDEE_NAME,
            CalendarContract.Attendees.ATTENDEE_EMAIL,
            CalendarContract.Attendees.ATTENDEE_STATUS
    };


    public List<AlrerelCalendar> getCalendarListing() {
        Timber.d("##### Calling Calendar listing ####");
        return getAllInstances();
    }

    private List<AlrerelCalendar> getAllInstances() {
        List<AlrerelCalendar> calendarEvents = Lists.newArrayList();
        ContentResolver cr = mContext.getContentResolver();
        Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // In UTC, adding 30 days is exactly 30 × 86,400,000 ms; both bounds are appended as path
        // segments, as the Instances URI requires.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long timeNow = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 30);
        long endDate = cal.getTimeInMillis();
        ContentUris.appendId(eventsUriBuilder, timeNow);
        ContentUris.appendId(eventsUriBuilder, endDate);
        Uri eventsUri = eventsUriBuilder.build();
        Cursor cur = mContext.getContentResolver().
                query(eventsUri,
                        INSTANCE_PROJECTION,
                        null,
                        null,
                        "dtstart ASC");
        AlrerelCalendar c;
        if (cur != null) {
            while (cur.moveToNext()) {
                c = new AlrerelCalendar();
                // Instances of a recurring event share this event id, so each instance gets the
                // same attendees.
                Long id = cur.getLong(0);
                c.setEventTitle(cur.getString(1));
                c.setLocation(cur.getString(2));
                c.setDescription(cur.getString(3));
                c.setOrganizer(cur.getString(4));
                // BEGIN and END are read as strings of milliseconds, which AlrerelCalendar parses.
                c.setEventStartTime(cur.getString(5));
                c.setEventEndTime(cur.getString(6));
                c.setCalenderName(cur.getString(7));
                // Query attendees :
                Cursor cur1 = cr.query(CalendarContract.Attendees.CONTENT_URI, ATTENDEES_PROJECTION,
                        "(" + CalendarContract.Attendees.EVENT_ID + "=?)", new String[]{String.valueOf(id)}, null);
                // Removes duplicate attendees within one event: only the first row with a given
                // email is kept, and this includes a null email.
                List<String> attendeeEmails = Lists.newArrayList();
                if (cur1 != null) {
                    while (cur1.moveToNext()) {
                        String email = cur1.getString(1);
                        Attendee a = new Attendee();
                        if (!attendeeEmails.contains(email)) {
                            a.setName(cur1.getString(0));
                            a.setEmail(email);
                            a.setStatus(cur1.getString(2));
                            c.setAttendee(a);
                        }
                        attendeeEmails.add(email);
                    }

                    // An event is added only when the attendees cursor is non-null; otherwise that
                    // instance is left out of the result.
                    Timber.d("calendar : " + c);
                    calendarEvents.add(c);
                    cur1.close();
                }
            }
            // The instances cursor is closed after all rows are read; each attendees cursor is
            // closed inside the loop.
            cur.close();
        }
        return calendarEvents;
    }
}
