/*
 * Holds a single success flag from the success key; it reads false when the key is missing.
 */
package com.alrerel.android.response.model;

import com.google.gson.annotations.SerializedName;

public class ConversationUnMuteResponse {
    @SerializedName("success")
    private boolean mSuccess;

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        this.mSuccess = success;
    }

}
