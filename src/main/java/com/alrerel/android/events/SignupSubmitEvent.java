package com.alrerel.android.events;

/**
 * The phone sign-up form was submitted with this number and country code.
 */
public class SignupSubmitEvent {
    private final String mPhoneNumber;
    private final String mCountryCode;

    public SignupSubmitEvent(String phoneNumber, String countryCode) {
        mPhoneNumber = phoneNumber;
        mCountryCode = countryCode;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getCountryCode() {
        return mCountryCode;
    }
}
