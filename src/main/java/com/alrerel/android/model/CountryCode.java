package com.alrerel.android.model;

/**
 * A country and its dialling prefix without the plus, e.g. ("India", "91").
 */
public class CountryCode {

    private final String mCountryName;
    private final String mCountryCode;

    public CountryCode(String countryName, String countryCode) {
        mCountryName = countryName;
        mCountryCode = countryCode;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public String getCountryCode() {
        return mCountryCode;
    }
}
