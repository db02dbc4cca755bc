/*
 * Starts and stops one repeating broadcast to SecretMessageAlarmReceiver, identified by
 * REQUEST_CODE and an Intent for that receiver; both methods must build the same pair so that stop
 * finds what start scheduled.
 */
package com.alrerel.android.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.alrerel.android.receiver.SecretMessageAlarmReceiver;

/**
 * The minute alarm that removes expired secret messages while no secret chat is open (an open one
 * listens to TIME_TICK instead).
 */
public class SecretUtils {

    private static final int REQUEST_CODE = 2991;
    private static final long INTERVAL = 60 * 1000L;

    public static void startMessageRemoverAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_CODE,
                new Intent(context, SecretMessageAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // An elapsed-realtime wakeup alarm that first fires one minute from now, then every
        // minute; scheduling again with an equal PendingIntent replaces the earlier alarm.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, pi);
    }

    public static void stopMessageRemoverAlarm(Context context) {
        // FLAG_NO_CREATE returns null when nothing was scheduled, so stopping never creates a
        // PendingIntent just to cancel it.
        PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_CODE,
                new Intent(context, SecretMessageAlarmReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            // Cancelling the PendingIntent as well makes a later FLAG_NO_CREATE lookup return
            // null.
            pi.cancel();
        }
    }
}
