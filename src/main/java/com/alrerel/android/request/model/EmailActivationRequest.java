/*
 * Request body pairing an email address with an activation code, under the keys email and
 * activation_code.
 */
package com.alrerel.android.request.model;

import com.google.gson.annotations.SerializedName;

public class EmailActivationRequest {

    @SerializedName("email")
    private String email;

    @SerializedName("activation_code")
    private String activationCode;

    public EmailActivationRequest(String email, String activationCode) {
        this.email = email;
        this.activationCode = activationCode;
    }
}
