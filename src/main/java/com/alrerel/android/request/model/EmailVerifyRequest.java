/*
 * Request body with an email, a time zone offset, a locale and an optional map of custom string
 * properties; getEmail reads the address back.
 */
package com.alrerel.android.request.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class EmailVerifyRequest {
    @SerializedName("email")
    private String email;

    @SerializedName("time_zone_offset")
    private float timeZoneOffset;

    @SerializedName("locale")
    private String locale;

    @SerializedName("custom_properties")
    private Map<String, String> customProperties;

    /**
     * Leaves customProperties null, and Gson omits null fields unless it is set to serialize
     * nulls, so custom_properties is then absent.
     */
    public EmailVerifyRequest(String email, float timeZoneOffset, String locale) {
        this.email = email;
        this.timeZoneOffset = timeZoneOffset;
        this.locale = locale;
    }

    public EmailVerifyRequest(String email, float timeZoneOffset, String locale, Map<String, String> customProperties) {
        this.email = email;
        this.timeZoneOffset = timeZoneOffset;
        this.locale = locale;
        this.customProperties = customProperties;
    }

    public String getEmail() {
        return email;
    }
}
