/*
 * Request body for phone verification; Gson writes it as an object with phone and token keys.
 */
package com.alrerel.android.model;

import com.google.gson.annotations.SerializedName;

public class PhoneVerificationRequest {

    @SerializedName("phone")
    private String phone;

    @SerializedName("token")
    private String token;

    public PhoneVerificationRequest(String phone, String token) {
        this.phone = phone;
        this.token = token;
    }
}
