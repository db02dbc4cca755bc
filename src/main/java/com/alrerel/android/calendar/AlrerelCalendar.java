/*
 * Holds one calendar event instance for display: title, place, organizer, attendees and
 * preformatted time strings. Start and end times arrive as millisecond strings. setEventStartTime
 * also fills startTime ("hh:mm a") and displayDate ("EEEE, MMM dd"). getEventMembers rebuilds its
 * text from the attendees on every call through getAttendeesAsString, which can rename attendees
 * in place. The @Parcel annotation pairs it with AlrerelCalendar$$Parcelable, which copies these
 * fields directly.
 */
package com.alrerel.android.calendar;

import android.text.TextUtils;

import com.alrerel.android.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.parceler.Parcel;

@Parcel
public class AlrerelCalendar {
    protected String notes;
    /**
     * Starts as an empty set so setAttendee can add without a null check; setAttendees can replace
     * it, and a null set then makes setAttendee throw.
     */
    Set<Attendee> attendees = new HashSet<Attendee>();
    protected String description;
    protected String location;
    protected Date eventEndTime;
    protected Date eventStartTime;
    protected String startTime;
    protected String eventTitle;
    protected String organizer;
    protected String eventMembers;
    protected String calenderName;
    protected String invitationFrom;
    protected String calendarAcc;
    protected String displayDate;

    /**
     * set the eventStartTime
     *
     * @param eventStartTime : the ms given as string to be converted as date
     */
    public void setEventStartTime(String eventStartTime) {
        // A null argument leaves every time field unchanged; a non-numeric string throws
        // NumberFormatException from Long.parseLong.
        if (eventStartTime != null) {
            String EVENT_DATE_TIME = "EEEE, MMM dd yyyy hh:mm:ss a";
            SimpleDateFormat formatter = new SimpleDateFormat(EVENT_DATE_TIME);

            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(Long.parseLong(eventStartTime));

            // Formats the instant in the formatter's default zone and parses it back in the same
            // zone, so the result keeps the instant but drops milliseconds, e.g. "1500000000123"
            // becomes the Date for 1500000000000.
            String dateNow = formatter.format(c.getTimeInMillis());
            try {
                this.eventStartTime = formatter.parse(dateNow);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Only the start time feeds the preformatted strings; the end time has none.
            setStartTime(this.eventStartTime);
            setDisplayDate(this.eventStartTime);

        }
    }

    public Date getEventEndTime() {
        return eventEndTime;
    }

    /**
     * Same millisecond-string conversion as setEventStartTime, but it sets no display strings.
     */
    public void setEventEndTime(String eventEndTime) {
        if (eventEndTime != null) {
            String EVENT_DATE_TIME = "EEEE, MMM dd yyyy hh:mm:ss a";
            SimpleDateFormat formatter = new SimpleDateFormat(EVENT_DATE_TIME);
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(Long.parseLong(eventEndTime));

            String dateNow = formatter.format(c.getTimeInMillis());
            try {
                this.eventEndTime = formatter.parse(dateNow);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public String getCalendarAcc() {
        return calendarAcc;
    }

    public void setCalendarAcc(String calendarAcc) {
        this.calendarAcc = calendarAcc;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getInvitationFrom() {
        return invitationFrom;
    }

    public void setInvitationFrom(String invitationFrom) {
        this.invitationFrom = invitationFrom;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public Set<Attendee> getAttendees() {
        return attendees;
    }

    public void setAttendees(Set<Attendee> attendees) {
        this.attendees = attendees;
    }

    public void setAttendee(Attendee attendee) {
        this.attendees.add(attendee);
    }

    public String getEventMembers() {
        // Recomputed on each read, so a value passed to setEventMembers is replaced by the
        // attendee list.
        this.eventMembers = getAttendeesAsString();
        return eventMembers;
    }

    public void setEventMembers(String eventMembers) {
        this.eventMembers = eventMembers;
    }

    public String getStartTime() {
        return startTime;
    }

    /**
     * Sets the start time from the <code>Date</code>
     *
     * @param startTime : Date object
     */
    public void setStartTime(Date startTime) {
        // 12-hour clock in the default zone, e.g. 14:05 becomes "02:05 PM".
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        this.startTime = sdf.format(startTime);
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    public Date getEventStartTime() {
        return eventStartTime;
    }

    public String getDisplayDate() {
        return displayDate;
    }

    /**
     * Sets the date to display in the calendar view
     *
     * @param date : Date
     */
    public void setDisplayDate(Date date) {
        // Day name, month and day, e.g. "Friday, Jul 14".
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM dd");
        displayDate = sdf.format(date);
    }

    public String getCalenderName() {
        return calenderName;
    }

    public void setCalenderName(String calenderName) {
        this.calenderName = calenderName;
    }

    /**
     * return attendees as string ,each name separated by comma
     */
    public String getAttendeesAsString() {
        // The separator is empty before the first name and ", " before each later one, so
        // attendees Ann and Bob give "Ann, Bob"; the order follows HashSet iteration.
        StringBuffer sb = new StringBuffer();
        String prefix = "";
        for (Attendee a : this.attendees) {
            sb.append(prefix);
            prefix = ", ";
            String name = a.getName();
            String email = a.getEmail();
            // An empty name is filled from a valid email, otherwise from the organizer; with a
            // null email the name stays as it was.
            if (TextUtils.isEmpty(name)) {
                if (email != null) {
                    if (Utils.isValidEmail(email)) {
                        a.setName(getNameFromEmail(email));
                    } else if (!TextUtils.isEmpty(this.organizer)) {
                        a.setName(this.organizer);
                    }
                }
            } else {
                // A name that is itself an email address is replaced by the user part derived from
                // it.
                if (Utils.isValidEmail(name)) {
                    a.setName(getNameFromEmail(name));
                }
            }
            sb.append(a.getName());
        }
        return sb.toString();
    }

    /**
     * Get  the Name by removing the email extension and prefix
     *
     * @param email : email string
     * @return name : extracted name from the email
     */
    private String getNameFromEmail(String email) {
        // Requires Utils.getUserNameFromEmail to return at least one character, because
        // substring(0, 1) throws on an empty string.
        String name = Utils.getUserNameFromEmail(email);
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    @Override
    public String toString() {
        // The dates print through Date.toString, not the preformatted strings.
        return "Title : " + this.eventTitle + " | Description : " + this.description
                + " | location : "
                + this.location + " | organizer : " + this.organizer
                + " | start : " + this.eventStartTime + " | end : " + this.eventEndTime;
    }
}
