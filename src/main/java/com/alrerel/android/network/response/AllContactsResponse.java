/*
 * Paginated response whose contact list is read from the JSON key "entries" rather than a key
 * matching the field name; paging data comes from PaginatedResponse.
 */
package com.alrerel.android.network.response;

import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.response.model.PaginatedResponse;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AllContactsResponse extends PaginatedResponse {

    @SerializedName("entries")
    private ArrayList<AlrerelContact> contacts;

    public ArrayList<AlrerelContact> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<AlrerelContact> contacts) {
        this.contacts = contacts;
    }
}
