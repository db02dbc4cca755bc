/*
 * Request body holding only an email address, serialized under the email key.
 */
package com.alrerel.android.request.model;

import com.google.gson.annotations.SerializedName;

public class EmailPinRequest {

    @SerializedName("email")
    String email;

    public EmailPinRequest (String email) {
        this.email = email;
    }
}
