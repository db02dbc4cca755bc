/*
 * Pins four points of the gauge-to-seconds mapping: position 0, the default position, and
 * positions 5 and 17, which give one minute, five minutes, one hour and one day.
 */
package com.alrerel.android.core.account;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The secret-chat self-destruct timer reads its durations by gauge position. */
public class AlrerelSettingsTest {

    @Test
    public void gaugePositionsGiveSecondsFromOneMinuteToOneDay() {
        assertEquals(60, AlrerelSettings.getTimeAtGaugePosition(0));
        assertEquals(300, AlrerelSettings.getTimeAtGaugePosition(AlrerelSettings.EXPIRATION_TIME_GAUGE_POS_DEFAULT));
        assertEquals(3600, AlrerelSettings.getTimeAtGaugePosition(5));
        assertEquals(86400, AlrerelSettings.getTimeAtGaugePosition(17));
    }
}
