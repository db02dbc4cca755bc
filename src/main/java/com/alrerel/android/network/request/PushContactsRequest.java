/*
 * Request body holding a list of PushContactRequest entries; the list is null until setContacts is
 * called.
 */
package com.alrerel.android.network.request;

import java.util.List;

public class PushContactsRequest {

    private List<PushContactRequest> contacts;

    public List<PushContactRequest> getContacts() {
        return contacts;
    }

    public void setContacts(List<PushContactRequest> contacts) {
        this.contacts = contacts;
    }

}
