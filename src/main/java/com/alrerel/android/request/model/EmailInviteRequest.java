/*
 * Holds a single email address as a request body, stored unchanged.
 */
package com.alrerel.android.request.model;

public class EmailInviteRequest {

    String email;

    public EmailInviteRequest(String eml) {
        email = eml;
    }
}
