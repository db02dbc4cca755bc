/*
 * Gson model whose only field is the boolean under the JSON key success.
 */
package com.alrerel.android.response.model;

import com.google.gson.annotations.SerializedName;

public class SuccessResponse {
    @SerializedName("success")
    private boolean mSuccess;

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        this.mSuccess = success;
    }
}
