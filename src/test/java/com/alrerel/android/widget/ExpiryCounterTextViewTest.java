/*
 * Drives the countdown on Robolectric's main looper: idle() runs only what is due now, and idleFor
 * moves the clock forward. The view must show 3 seconds left at first, show 0 after four seconds,
 * and send the removal broadcast only after two more seconds.
 */
package com.alrerel.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A secret message's countdown: when it runs out, open secret chats are told to remove expired messages. */
@RunWith(RobolectricTestRunner.class)
public class ExpiryCounterTextViewTest {

    @Test
    public void countsDownToTheExpiry_thenAsksForTheRemovalOnceTwoSecondsPassWithoutAnother() {
        Application app = RuntimeEnvironment.getApplication();
        ExpiryCounterTextView counter = new ExpiryCounterTextView(app);
        counter.setExpiryDate(System.currentTimeMillis() + 3500);
        shadowOf(Looper.getMainLooper()).idle();
        // With 3.5 s left the shown value is 3, so the remaining seconds are cut down, not
        // rounded.
        assertEquals("Expires in  0: 0: 3", counter.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Expires in  0: 0: 0", counter.getText().toString());
        assertFalse(removalAsked(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(removalAsked(app));
    }

    /**
     * Scans every broadcast the application has sent so far for the removal action, whichever
     * receiver, if any, got it.
     */
    private static boolean removalAsked(Application app) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.alrerel.action.REMOVE_SECRET_MESSAGES".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
