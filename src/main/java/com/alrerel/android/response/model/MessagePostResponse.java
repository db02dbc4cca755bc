/*
 * Holds a posted message's uuid and its time token as a string.
 */
package com.alrerel.android.response.model;

public class MessagePostResponse {
    public String uuid;
    public String time_token;
}
