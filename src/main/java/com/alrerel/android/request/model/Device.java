/*
 * Captures the app version, internal build, default locale, UTC offset, stored push registration
 * token and time zone name when constructed, and serializes them under the snake_case keys in the
 * annotations.
 */
package com.alrerel.android.request.model;

import com.alrerel.android.utils.PrefHelper;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Device {

    @SerializedName("internal_build")
    int internalBuild;

    @SerializedName("current_version")
    String currentVersion;

    @SerializedName("locale")
    String locale;

    @SerializedName("utc_offset")
    int utcOffset;

    @SerializedName("device_token")
    String device_token;

    @SerializedName("time_zone")
    String timeZone;

    public Device(String currentVersion, int internalBuild) {
        this.currentVersion = currentVersion;
        this.internalBuild = internalBuild;

        locale = Locale.getDefault().toString();

        Calendar mCalendar = Calendar.getInstance(TimeZone.getDefault());
        TimeZone mTimeZone = mCalendar.getTimeZone();
        // getRawOffset is in milliseconds and ignores daylight saving, so UTC+05:30 gives 19800000
        // / 1000 = 19800 seconds.
        utcOffset = mTimeZone.getRawOffset() / 1000;  // UTC offset in seconds

        device_token = PrefHelper.getGCMRegistrationId();
        // getDisplayName() uses the default locale and gives the long standard-time name, not the
        // daylight one.
        timeZone =  mTimeZone.getDisplayName();
    }

}
