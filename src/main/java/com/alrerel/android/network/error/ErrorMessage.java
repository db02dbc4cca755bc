package com.alrerel.android.network.error;

/**
 * One entry of a response's "error" list.
 */
public class ErrorMessage {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
