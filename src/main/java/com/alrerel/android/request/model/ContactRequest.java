package com.alrerel.android.request.model;

import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.google.common.base.MoreObjects;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One address-book contact sent for matching. The server answers with the same ab_uuid, which is
 * how each result finds its contact again; id is the local row id and is not sent.
 */
public class ContactRequest implements Serializable {

    private transient long id;
    @SerializedName("ab_uuid")
    private String uuid;
    private String firstName;
    private String lastName;
    private List<String> emails;
    private List<String> phones;

    public static ContactRequest create(AlrerelContact contact) {
        ContactRequest request = new ContactRequest();
        contact.teleportEmailAndPhones(); // a contact read back from the DB holds its addresses in rows
        request.id = contact.getId();
        request.uuid = contact.getUuid();
        request.firstName = contact.getFirstName();
        request.lastName = contact.getLastName();
        request.emails = new ArrayList<>(contact.getEmails());
        request.phones = new ArrayList<>(contact.getPhoneNos());
        return request;
    }

    public long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("uuid", uuid).add("firstName", firstName)
                .add("lastName", lastName).add("emails", emails).add("phones", phones).toString();
    }
}
