/*
 * Error payload whose JSON key "error" holds an array of code-and-message pairs.
 */
package com.alrerel.android.network.response;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {

    @SerializedName("error")
    ApiError[] errors;

    /**
     * Returns an empty array instead of null, so callers can loop without a null check.
     */
    public ApiError[] getErrors() {
        return errors == null ? new ApiError[0] : errors;
    }

    public static class ApiError {

        int code;
        String message;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

}
