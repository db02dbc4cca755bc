/*
 * Holds an AlrerelContact and an int from value, returned by getAlrerelContact and getFrom; the
 * constructor takes only these two arguments.
 */
package com.alrerel.android.events;

import android.widget.Button;
import android.widget.ProgressBar;

import com.alrerel.android.persist.db.contacts.AlrerelContact;

public class InviteConfirmationEvent {
    private int from;
    private AlrerelContact contact;
    private Button invite;
    private ProgressBar progressBar;

    public InviteConfirmationEvent(AlrerelContact alrerelContact, int from) {
        this.contact = alrerelContact;
        this.from = from;
        this.invite = invite;
        this.progressBar = progressBar;
    }

    /**
     * Returns the contact field, which the constructor fills from its alrerelContact argument.
     */
    public AlrerelContact getAlrerelContact() {
        return contact;
    }

    public int getFrom() {
        return from;
    }
}
