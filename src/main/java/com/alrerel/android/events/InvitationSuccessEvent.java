/*
 * Success result of an invitation, carrying the AlrerelContact concerned and an int from value
 * that is passed through unchanged, both set in the constructor.
 */
package com.alrerel.android.events;

import com.alrerel.android.persist.db.contacts.AlrerelContact;

public class InvitationSuccessEvent {
    private AlrerelContact mAlrerelContact;
    private int from;

    public InvitationSuccessEvent(AlrerelContact alrerelContact, int from) {
        mAlrerelContact = alrerelContact;
        this.from = from;
    }

    public AlrerelContact getAlrerelContact() {
        return mAlrerelContact;
    }

    public int getFrom() {
        return from;
    }
}
