/*
 * Holds one shared contact for Gson to convert to and from JSON. Each field carries a
 * SerializedName, so the JSON keys stay snake_case while the Java names do not. Values are set
 * only by the constructor; there are no setters, so Gson writes the fields directly when reading.
 */
package com.alrerel.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A shared contact, stored as JSON in the attachment info. The keys are the ones the outgoing
 * message's "contacts" list uses.
 */
public class ContactAttachmentData {

    @SerializedName("first_name")
    private String mFirstName;
    @SerializedName("last_name")
    private String mLastName;
    @SerializedName("layer_id")
    private String mLayerId;
    @SerializedName("emails")
    private List<String> mEmails;
    @SerializedName("phones")
    private List<String> mPhones;
    @SerializedName("position")
    private String mPosition;

    /**
     * The two lists are stored as given, not copied, so later changes made by the caller show
     * through getEmails and getPhones.
     */
    public ContactAttachmentData(String firstName, String lastName, String layerId, List<String> emails,
                                 List<String> phones, String position) {
        mFirstName = firstName;
        mLastName = lastName;
        mLayerId = layerId;
        mEmails = emails;
        mPhones = phones;
        mPosition = position;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getLayerId() {
        return mLayerId;
    }

    public List<String> getEmails() {
        return mEmails;
    }

    public List<String> getPhones() {
        return mPhones;
    }

    public String getPosition() {
        return mPosition;
    }
}
