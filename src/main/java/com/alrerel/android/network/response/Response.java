/*
 * Base response holding an HTTP status code and a list of error messages; success means exactly
 * 200, so a 201 or 204 counts as failure.
 */
package com.alrerel.android.network.response;

import com.alrerel.android.network.error.ErrorMessage;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class Response {

    private int responseCode;
    private ArrayList<ErrorMessage> error;

    /**
     * On failure only the first error is reported, and the list must hold at least one entry or
     * get(0) fails.
     */
    public String getErrorMessage() {
        return isSuccessfull() ? null : error.get(0).getMessage();
    }

    public int getErrorCode() {
        return !isSuccessfull() ? error.get(0).getCode() : 0;
    }

    public boolean isSuccessfull() {
        return responseCode == HttpURLConnection.HTTP_OK;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
