/*
 * Request body for deleting address-book contacts, serialized as a list under ab_uuids.
 */
package com.alrerel.android.request.model;

import com.alrerel.android.utils.Lists;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class DeleteContactRequest implements Serializable {

    @SerializedName("ab_uuids")
    private List<DeleteContact> contacts;

    public DeleteContactRequest(List<DeleteContact> contacts) {
        this.contacts = contacts;
    }

    /**
     * Wraps a single contact in a one-element list through the project's Lists helper, so both
     * constructors send the same shape.
     */
    public DeleteContactRequest(DeleteContact contact) {
        this(Lists.newArrayList(contact));
    }

    public List<DeleteContact> getContacts() {
        return contacts;
    }

    public void setContacts(List<DeleteContact> contacts) {
        this.contacts = contacts;
    }
}
