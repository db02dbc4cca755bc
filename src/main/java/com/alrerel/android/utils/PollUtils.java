/*
 * Schedules and cancels repeating wake-up alarms: a daily alarm, a ten-minute polling alarm and a
 * two-minute heartbeat. The daily and polling alarms deliver the same PollAlarmReceiver intent
 * under different request codes, so they are separate PendingIntents that can be found and
 * cancelled on their own. Before scheduling, each method looks for an existing PendingIntent with
 * FLAG_NO_CREATE, which yields null when none exists. The daily and heartbeat alarms are set only
 * when absent, while polling is rescheduled on every call.
 */
package com.alrerel.android.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alrerel.android.receiver.GcmHeartbeatAlarmReceiver;
import com.alrerel.android.receiver.PollAlarmReceiver;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class PollUtils {

	public static final long UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(10);

	/**
	 * Reusing one request code for two alarms with the same intent would make them share a single
	 * PendingIntent, so keep these three codes distinct.
	 */
	public static final int PI_REQUEST_CODE_BEGIN = 2987;
	public static final int PI_REQUEST_CODE_POLL = 2989;
	public static final int GCM_HEARTBEAT_REQUEST_CODE = 2990;

	/**
	 * Schedules a daily alarm starting at 09:00 UTC, unless one is already scheduled.
	 * @param context
	 */
	public static void setInitialAlarm(Context context) {
		AlarmManager am = (AlarmManager) Utils.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = getScheduledIntentIfExists(context,PI_REQUEST_CODE_BEGIN);
		if (pi == null) {
			pi = PendingIntent.getBroadcast(context,PI_REQUEST_CODE_BEGIN,getAlarmReceiverIntent(context),PendingIntent.FLAG_UPDATE_CURRENT);
			// The start is 09:00 UTC today, which may already be past; AlarmManager then fires at
			// once and repeats daily from there.
			am.setRepeating(AlarmManager.RTC_WAKEUP, getStartTime().getTime(), AlarmManager.INTERVAL_DAY, pi);
		}
	}

	public static void startPollingAlarm(Context context) {
		AlarmManager am = (AlarmManager) Utils.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = getScheduledIntentIfExists(context,PI_REQUEST_CODE_POLL);
		if(pi!=null) {
			// The old polling alarm is cancelled, and FLAG_CANCEL_CURRENT replaces its
			// PendingIntent, so every call restarts the period; e.g. a call at 12:00 gives a first
			// poll at 12:10.
			am.cancel(pi);
		}
		pi = PendingIntent.getBroadcast(context,PI_REQUEST_CODE_POLL,getAlarmReceiverIntent(context),PendingIntent.FLAG_CANCEL_CURRENT);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + UPDATE_INTERVAL, UPDATE_INTERVAL, pi);
	}

	public static PendingIntent getScheduledIntentIfExists(Context context,int reqCode) {
		Intent targetIntent = getAlarmReceiverIntent(context);
		// Returns null when no matching PendingIntent exists; FLAG_NO_CREATE means this lookup
		// never creates one.
		return PendingIntent.getBroadcast(context,reqCode,targetIntent,PendingIntent.FLAG_NO_CREATE);
	}

	private static Intent getAlarmReceiverIntent(Context c) {
		return new Intent(c, PollAlarmReceiver.class);
	}

	public static void stopPollingAlarm(Context context) {
		PendingIntent pi = getScheduledIntentIfExists(context,PI_REQUEST_CODE_POLL);
		if(pi!=null) {
			// Once cancelled, the PendingIntent is no longer found by getScheduledIntentIfExists,
			// so the next startPollingAlarm builds a fresh one.
			pi.cancel();
		}
	}

	public static boolean isInBusinessHour() {
		return true;
	}

	/**
	 * Returns today's date in UTC with the time set to exactly 09:00:00.000.
	 */
	private static Date getStartTime() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.set(Calendar.HOUR_OF_DAY, 9);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}



	private static Date getEndTime() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.set(Calendar.HOUR_OF_DAY, 18);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	public static void setGCMHeartbeatAlarm(Context c) {
		Intent intent = new Intent(c, GcmHeartbeatAlarmReceiver.class);
		PendingIntent heartbeatIntent = PendingIntent.getBroadcast(c, GCM_HEARTBEAT_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE);
		if (heartbeatIntent == null) {
			// Create an alarm only if not already set so that the trigger time is not delayed further during every app resume
			AlarmManager alarmMgr = (AlarmManager) Utils.getSystemService(Context.ALARM_SERVICE);
			PendingIntent alarmIntent = PendingIntent.getBroadcast(c, GCM_HEARTBEAT_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// The first trigger is the current moment, then the alarm repeats every 120000 ms,
			// which is two minutes.
			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
					Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis(),
					120000L, alarmIntent);
		}
	}


	public static void removeGCMHeartbeatAlarm(Context c) {
		Intent intent = new Intent(c, GcmHeartbeatAlarmReceiver.class);
		PendingIntent heartbeatPI = PendingIntent.getBroadcast(c, GCM_HEARTBEAT_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE);
		if(heartbeatPI!=null) {
			// As in stopPollingAlarm, the PendingIntent is cancelled only when the lookup finds
			// one.
			heartbeatPI.cancel();
		}
	}

}
