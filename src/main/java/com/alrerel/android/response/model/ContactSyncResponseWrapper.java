package com.alrerel.android.response.model;

import java.util.List;

/**
 * Wrapper class for contact sync Response.
 * This will hold the contact sync list for a single page.
 */
public class ContactSyncResponseWrapper {


    /**
     * Holds one page of sync results exactly as given to the constructor.
     */
    List<ContactsSyncResponse> contacts;

    public ContactSyncResponseWrapper(List<ContactsSyncResponse> contactsSyncResponses) {
        contacts = contactsSyncResponses;
    }

    public List<ContactsSyncResponse> getContacts() {
        return contacts;
    }

    /**
     * False for both null and empty lists, so callers need no separate null check.
     */
    public boolean hasContacts() {
        return contacts == null || contacts.isEmpty() ? false : true;
    }
}
