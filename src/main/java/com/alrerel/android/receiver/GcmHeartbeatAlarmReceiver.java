/*
 * Sends two heartbeat broadcasts built by IntentFactory through the application context whenever
 * it fires. No wake lock is taken, because startWakefulService is never called.
 */
package com.alrerel.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.alrerel.android.common.IntentFactory;

public class GcmHeartbeatAlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.getApplicationContext().sendBroadcast(IntentFactory.gTalkHeartbeat());
        context.getApplicationContext().sendBroadcast(IntentFactory.mcsHeartBeat());
    }
}
