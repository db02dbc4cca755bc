/*
 * Bundles an inviting flag, the AlrerelContact concerned and an int from value, all set together
 * in the constructor and exposed only through getters.
 */
package com.alrerel.android.events;

import com.alrerel.android.persist.db.contacts.AlrerelContact;

public class ContactInviteEvent {
    private boolean isContactInviting;
    private AlrerelContact alrerelContact;
    /**
     * Passed through unchanged; nothing here checks its range.
     */
    private int from;

    public ContactInviteEvent(boolean isContactInviting, AlrerelContact alrerelContact, int from) {
        this.isContactInviting = isContactInviting;
        this.alrerelContact = alrerelContact;
        this.from = from;
    }

    public boolean isContactInviting() {
        return isContactInviting;
    }

    public AlrerelContact getAlrerelContact() {
        return alrerelContact;
    }

    public int getFrom() {
        return from;
    }
}
