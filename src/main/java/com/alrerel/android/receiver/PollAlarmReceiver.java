/*
 * Alarm-driven check that keeps message fetching alive. If the messenger service is not in the
 * running list and the network is up, it starts both the poll and messenger services. Otherwise it
 * re-arms the polling alarm. It then updates a consecutive-offline counter for a fetch-failed
 * notification. When the screen is off, it also sends a wakeful start to the messenger service.
 * Exceptions from starting a service are logged and swallowed.
 */
package com.alrerel.android.receiver;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.alrerel.android.common.NotificationDisplayManager;
import com.alrerel.android.pubnub.AlrerelMessengerService;
import com.alrerel.android.pubnub.MessagePollService;
import com.alrerel.android.utils.Connectivity;
import com.alrerel.android.utils.PollUtils;

import timber.log.Timber;

public class PollAlarmReceiver extends WakefulBroadcastReceiver {

    /**
     * Static, so the count is shared by every instance and lasts only as long as the process.
     */
    private static int failedCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("#@# Poll Receiver Called....");
        Intent service = new Intent(context, MessagePollService.class);
        boolean isNetworkAvailable = Connectivity.isConnected(context);
        boolean isServiceRunning = isMyServiceRunning(AlrerelMessengerService.class, context);
        Timber.d("Is alrerel service running: " + AlrerelMessengerService.isRunning());
        Timber.d("#@# Service running: " + isServiceRunning +" Network available: " + isNetworkAvailable);
        // When the services are started here, the polling alarm is not re-armed in this call; it
        // is re-armed only when a service is running or there is no network.
        if (!isServiceRunning && isNetworkAvailable) {
            try {
                context.startService(service);
                Timber.d("#@# Starting service:");
                context.getApplicationContext().startService(new Intent(context, AlrerelMessengerService.class));

            }catch (Exception ex){
                Timber.d("#@# Exception Starting service:");
            }
        } else {
            PollUtils.startPollingAlarm(context.getApplicationContext());
        }

        displayFetchFailedNotification(isNetworkAvailable);
        boolean isInteractive = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
        if (!isInteractive) {
            Intent wakefulIntent = new Intent(context, AlrerelMessengerService.class);
            wakefulIntent.setAction("enable_gcm_push_poll_receiver");
            try{
                startWakefulService(context, wakefulIntent);

            }catch (Exception ex){
                Timber.d("#@# Exception Starting service:");

            }
        }
    }

    /**
     * Matches by class name against the ActivityManager's running-service list; since Android 8.0
     * that list holds only the caller's own services.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void displayFetchFailedNotification(boolean isNetworkAvailable) {
        // only shown for the staging and "d" build types
        boolean show = "release".equals("staging")
                || "release".equals("d");

        if(show) {
            Timber.d("Can show fetch failed notif: " + show);
            if (!isNetworkAvailable) failedCount++;
            else failedCount = 0;

            // The notification fires exactly when the count reaches 3. For example, offline three
            // times shows it once, a fourth offline call (count 4) does not show it again, and any
            // online call resets the count to 0.
            if (failedCount == 3)
                NotificationDisplayManager.getInstance().createAndDisplayConnectionFailedNotification();
        }
    }
}
