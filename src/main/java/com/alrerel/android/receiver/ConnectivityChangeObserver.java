/*
 * Reacts to connectivity broadcasts by starting or stopping the message services. When online, it
 * clears two connection notifications and starts both services if the messenger service is not in
 * the system's running list and account setup is done. When offline, it stops only the poll
 * service. Independently of connectivity, a screen-off device gets a wakeful start of the
 * messenger service with the poll-receiver action.
 */
package com.alrerel.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.alrerel.android.common.NotificationDisplayManager;
import com.alrerel.android.pubnub.AlrerelMessengerService;
import com.alrerel.android.pubnub.MessagePollService;
import com.alrerel.android.utils.Connectivity;
import com.alrerel.android.utils.PrefHelper;

import timber.log.Timber;

public class ConnectivityChangeObserver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, MessagePollService.class);
        Timber.d("#@# net connected: %s and Service Running %s %s", Connectivity.isConnected(context),
                AlrerelMessengerService.isRunning(), isAccountSetupDone());

        // Uses the system's running-service list; AlrerelMessengerService.isRunning() is only
        // logged above.
        boolean isServiceRunning = PollAlarmReceiver.isMyServiceRunning(AlrerelMessengerService.class, context);
        if (Connectivity.isConnected(context)) {
            // These two notifications are cleared on every connected broadcast, even when the
            // services are already running.
            NotificationDisplayManager.getInstance().cancel(
                    2111101280,
                    2111101279);
            // Both conditions are needed: with an auth token but no GCM registration id, for
            // example, nothing starts.
            if (!isServiceRunning && isAccountSetupDone()) {
                context.startService(service);
                context.getApplicationContext().startService(new Intent(context, AlrerelMessengerService.class));
                Timber.d("#@# Starting service: ");
            }
        } else {
            // Only MessagePollService is stopped here; AlrerelMessengerService keeps running while
            // offline.
            context.stopService(service);
        }
        boolean isInteractive = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
        if (!isInteractive) {
            Intent wakefulIntent = new Intent(context, AlrerelMessengerService.class);
            wakefulIntent.setAction("enable_gcm_push_poll_receiver");
            // startWakefulService holds a wake lock that is released only when the receiving
            // service calls completeWakefulIntent with this intent.
            startWakefulService(context, wakefulIntent);
        }
    }

    /**
     * True only when both the auth token and the GCM registration id are non-empty; a null value
     * counts as empty.
     */
    public static boolean isAccountSetupDone() {
        return !(TextUtils.isEmpty(PrefHelper.getAuthToken()) || TextUtils.isEmpty(PrefHelper.getGCMRegistrationId()));
    }
}
