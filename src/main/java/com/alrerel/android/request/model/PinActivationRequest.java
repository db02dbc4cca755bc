/*
 * Request body pairing a phone number with an activation code under the keys phone and
 * activation_code; both values are stored as given.
 */
package com.alrerel.android.request.model;

import com.google.gson.annotations.SerializedName;

public class PinActivationRequest {

    @SerializedName("phone")
    private String phone;


    @SerializedName("activation_code")
    private String activationCode;

    public PinActivationRequest(String phone, String activationCode) {
        this.phone = phone;
        this.activationCode = activationCode;

    }
}
