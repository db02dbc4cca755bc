/*
 * Holds the array from the invitations key; the getter and setter pass the same array reference
 * without copying.
 */
package com.alrerel.android.response.model;

import com.google.gson.annotations.SerializedName;

public class Invitations {

    @SerializedName("invitations")
    private InvitationResponse[] responseArray;

    public InvitationResponse[] getResponseArray() {
        return responseArray;
    }

    public void setResponseArray(InvitationResponse[] responseArray) {
        this.responseArray = responseArray;
    }
}
