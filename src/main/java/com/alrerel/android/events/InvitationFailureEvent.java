/*
 * Failure result of an invitation, carrying the AlrerelContact concerned and an int from value
 * that is passed through unchanged, both set in the constructor.
 */
package com.alrerel.android.events;

import com.alrerel.android.persist.db.contacts.AlrerelContact;

public class InvitationFailureEvent {
    private AlrerelContact mAlrerelContact;
    private int from;
    public InvitationFailureEvent(AlrerelContact alrerelContact, int from) {
        this.mAlrerelContact = alrerelContact;
        this.from = from;
    }

    public AlrerelContact getAlrerelContact() {
        return mAlrerelContact;
    }

    public int getFrom() {
        return from;
    }
}
