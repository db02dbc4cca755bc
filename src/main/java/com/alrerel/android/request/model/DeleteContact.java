package com.alrerel.android.request.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The address-book uuid of a contact removed from the device.
 */
public class DeleteContact implements Serializable {

    @SerializedName("ab_uuid")
    private String mAbUuid;

    public DeleteContact(String abUuid) {
        mAbUuid = abUuid;
    }
}
