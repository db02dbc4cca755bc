/*
 * Response subclass adding a contact list, so the status and error accessors of Response apply to
 * it; the list is null until set.
 */
package com.alrerel.android.network.response;

import com.alrerel.android.persist.db.contacts.AlrerelContact;

import java.util.List;

public class PushContactResponse extends Response {

    private List<AlrerelContact> contacts;

    public List<AlrerelContact> getContacts() {
        return contacts;
    }

    public void setContacts(List<AlrerelContact> contacts) {
        this.contacts = contacts;
    }
}
