/*
 * Records this app's cumulative sent and received byte counters as a daily baseline, and schedules
 * itself to refresh that baseline each day. startRegisterAction starts the service with the
 * register action. The handler looks up an existing alarm PendingIntent and, only if none exists,
 * schedules a repeating alarm that restarts this service with the calculate action, then takes a
 * baseline at once. Each calculate run reads TrafficStats for the app's UID and writes both values
 * through PrefHelper.
 */
package com.alrerel.android.networkusage;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.utils.PrefHelper;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DailyNetworkUsageTrackerService extends IntentService {

    private static final String ACTION_REGISTER_RECEIVER = "com.alrerel.android.networkusage.action.register";
    private static final String ACTION_CALCULATE_NETWORK_USED = "com.alrerel.android.networkusage.action.BAZ";

    /**
     * Request code shared by the FLAG_NO_CREATE lookup and the FLAG_UPDATE_CURRENT creation in
     * handleRegisterReceiverAction; both must use the same code and intent action so the lookup
     * finds the alarm that was registered earlier.
     */
    private static final int RC_DAILY_RECEIVER = 1092;

    public DailyNetworkUsageTrackerService() {
        super("DailyNetworkUsageTrackerService");
    }

    public static void startRegisterAction(Context context) {
        Intent intent = new Intent(context, DailyNetworkUsageTrackerService.class);
        intent.setAction(ACTION_REGISTER_RECEIVER);
        context.startService(intent);
    }

    public static void startCalculateAction(Context context, String param1, String param2) {
        Intent intent = new Intent(context, DailyNetworkUsageTrackerService.class);
        intent.setAction(ACTION_CALCULATE_NETWORK_USED);
        context.startService(intent);
    }

    /**
     * IntentService delivers each intent here one at a time on its worker thread, so the register
     * and calculate actions never run at the same time within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            switch (action) {
                case ACTION_REGISTER_RECEIVER:
                    handleRegisterReceiverAction();
                    break;
                case ACTION_CALCULATE_NETWORK_USED:
                    calculateNetworkUsedDaily();
                    break;
            }
        }
    }

    /**
     * Stores the UID's total transmitted and received byte counts as they stand now, which later
     * readings can compare against to get one day's usage.
     */
    private void calculateNetworkUsedDaily() {

        // If the package is not found in the installed list, this is -1 and is passed straight to
        // TrafficStats.
        int appId = getApplicationUID();
        long totalNetworkUsed = TrafficStats.getUidTxBytes(appId);
        long totalNetworkReceived = TrafficStats.getUidRxBytes(appId);
        PrefHelper.setNetworkSentTillYesterday(totalNetworkUsed);
        PrefHelper.setNetworkReceivedTillYesterday(totalNetworkReceived);
    }

    /**
     * Finds the app's UID by scanning every installed application for the one whose package name
     * equals this app's own, stopping at the first match.
     */
    public static int getApplicationUID() {
        List<ApplicationInfo> packages = AlrerelApp.getContext().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        int UID = -1;
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(AlrerelApp.getContext().getPackageName())) {
                UID = packageInfo.uid;
                break;
            }
        }
        return UID;
    }

    private void handleRegisterReceiverAction() {
        Intent intent = new Intent(this, DailyNetworkUsageTrackerService.class);
        intent.setAction(ACTION_CALCULATE_NETWORK_USED);
        // Only schedule the daily alarm if it is not already registered
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), RC_DAILY_RECEIVER, intent, PendingIntent.FLAG_NO_CREATE);
        // A null result from the FLAG_NO_CREATE lookup means no matching alarm is registered yet;
        // when one exists, nothing is scheduled and no baseline is taken.
        if (pendingIntent == null) {
            PendingIntent calculateNetworkUsedIntent = PendingIntent.getService(getApplicationContext(), RC_DAILY_RECEIVER, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Setting hour, minute and second to zero in UTC moves the time back to today's UTC
            // midnight; for example, 15:30 UTC becomes 00:00 UTC today, and adding INTERVAL_DAY
            // below gives 00:00 UTC tomorrow as the first trigger.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.set(Calendar.MINUTE, 00);
            calendar.set(Calendar.HOUR_OF_DAY, 00);
            calendar.set(Calendar.SECOND, 00);
            AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // RTC alarms do not wake the device, and inexact repeating lets the system shift the
            // delivery time, so each run lands near midnight UTC rather than exactly on it.
            manager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, calculateNetworkUsedIntent);
            // Takes the first baseline right away so that values exist before the first alarm
            // fires.
            calculateNetworkUsedDaily();
        }
    }
}
