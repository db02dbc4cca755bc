/*
 * Wraps a list of contact requests in one Serializable object under the field contacts.
 */
package com.alrerel.android.request.model;

import java.io.Serializable;
import java.util.List;

public class ContactRequestWrapper implements Serializable {

    List<ContactRequest> contacts;

    public ContactRequestWrapper(List<ContactRequest> contacts) {
        this.contacts = contacts;
    }
}
