package com.alrerel.android.calendar;

import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.persist.db.contacts.AlrerelContact;

import org.parceler.Parcel;

/**
 * A guest of a calendar event. status is the calendar's attendee status; the presence shown next
 * to a guest is that of the Alrerel contact with the same e-mail.
 */
@Parcel
public class Attendee {
    String name;
    String email;
    String status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * "1" online, "2" offline, or null when no contact has this e-mail.
     */
    public String getPresence() {
        AlrerelContact contact = email == null ? null : ContactsManager.getInstance().getContactByEmail(email.toLowerCase());
        return contact == null ? null : contact.getStatus();
    }
}
