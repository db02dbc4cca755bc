/*
 * Read-only authentication result: a device token and an email-confirmed flag, with no setters.
 */
package com.alrerel.android.network.response;

public class AuthResponse {
    private String deviceAuthToken;
    private boolean emailConfirmed;

    public String getDeviceAuthToken() {
        return deviceAuthToken;
    }

    public boolean isEmailConfirmed() {
        return emailConfirmed;
    }
}
