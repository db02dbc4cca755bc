/*
 * Request body for a phone number with its country code, time zone offset, locale and optional
 * custom string properties, all serialized under the snake_case keys in the annotations.
 */
package com.alrerel.android.request.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class SignUpPhoneRequest {

    @SerializedName("phone")
    private String phone;

    @SerializedName("country_code")
    private String countryCode;

    @SerializedName("time_zone_offset")
    private float timeZoneOffset;

    @SerializedName("locale")
    private String locale;

    @SerializedName("custom_properties")
    private Map<String, String> customProperties;


    /**
     * customProperties stays null here, so with default Gson settings custom_properties is left
     * out of the JSON.
     */
    public SignUpPhoneRequest(String phone, String countryCode, float timeZoneOffset,
                              String locale) {

        this.phone = phone;
        this.countryCode = countryCode;
        this.timeZoneOffset = timeZoneOffset;
        this.locale = locale;
    }

    /**
     * Same as the four-argument constructor but also sets the custom property map.
     */
    public SignUpPhoneRequest(String phone, String countryCode, float timeZoneOffset,
                              String locale, Map<String, String> customProperties) {

        this.phone = phone;
        this.countryCode = countryCode;
        this.timeZoneOffset = timeZoneOffset;
        this.locale = locale;
        this.customProperties = customProperties;
    }
}
