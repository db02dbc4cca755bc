/*
 * Lists the expiration choices in seconds, from 1 minute to 24 hours, and maps a gauge position to
 * its duration.
 */
package com.alrerel.android.core.account;

public class AlrerelSettings {

    private static final int HOUR = 60 * 60;
    private static final int MINUTE = 60;

    /**
     * Position 1 selects MINUTE * 5, 300 seconds.
     */
    public static int EXPIRATION_TIME_GAUGE_POS_DEFAULT = 1;

    public static final int[] EXPIRATION_GAUGE_VALUES = {
            MINUTE,
            MINUTE * 5,
            MINUTE * 15,
            MINUTE * 30,
            MINUTE * 45,
            HOUR,
            HOUR * 2,
            HOUR * 3,
            HOUR * 4,
            HOUR * 5,
            HOUR * 6,
            HOUR * 7,
            HOUR * 8,
            HOUR * 9,
            HOUR * 10,
            HOUR * 11,
            HOUR * 12,
            HOUR * 24,
    };

    public static int getTimeAtGaugePosition(int position) {
        // Valid positions are 0 to 17; anything else throws ArrayIndexOutOfBoundsException.
        return EXPIRATION_GAUGE_VALUES[position];
    }

}
