/*
 * Persists the progress of a message history restore in a private preferences file: start and
 * completion timestamps for two separate restore kinds (conversations and BC), plus one status
 * code. Each time setter stamps the current moment itself instead of taking a value, and every
 * write uses commit, so the value is on disk before the call returns.
 */
package com.alrerel.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrerel.android.AlrerelApp;

import java.util.Calendar;
import java.util.TimeZone;

public class MessageHistorySyncPreferences {
	private static final String KEY_CONV_RESTORE_COMPLETED_AT = "key_conv_restore_completed_at";
    private static final String KEY_CONV_RESTORED_STARTED_AT = "key_conv_restore_started_at";
	private static final String KEY_BC_RESTORED_STARTED_AT = "key_bc_restore_started_at";
	private static final String KEY_BC_RESTORE_COMPLETED_AT = "key_bc_restore_completed_at";
	private static final String KEY_STATUS = "key_status";
	/**
	 * These are the status codes kept under KEY_STATUS; setStatus stores any int it is given and
	 * does not check that it is one of these four.
	 */
	public static final int STATUS_NEVER_STARTED = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_PAUSED = 3;
	public static final int STATUS_COMPLETE = 4;
	private SharedPreferences preferences;

	public MessageHistorySyncPreferences() {
		preferences =  AlrerelApp.getContext().getSharedPreferences("message_history_prefs",Context.MODE_PRIVATE);
	}

	public void setConvStartTime() {
		SharedPreferences.Editor editor = preferences.edit();
		// getTimeInMillis gives epoch milliseconds, which do not depend on the calendar's time
		// zone, so the stored value equals System.currentTimeMillis at that moment.
		editor.putLong(KEY_CONV_RESTORED_STARTED_AT, Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
		editor.commit();
	}

	public void setConvCompleteTime() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(KEY_CONV_RESTORE_COMPLETED_AT, Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
		editor.commit();
	}

	public long getConvStartTime() {
		// Returns 0 when no conversation restore start has been stamped; each of the other three
		// time getters uses the same 0 default.
		return preferences.getLong(KEY_CONV_RESTORED_STARTED_AT, 0);
	}

	public long getConvEndTime() {
		return preferences.getLong(KEY_CONV_RESTORE_COMPLETED_AT, 0);
	}

	public void setBCStartTime() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(KEY_BC_RESTORED_STARTED_AT, Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
		editor.commit();
	}

	public void setBCEndTime() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(KEY_BC_RESTORE_COMPLETED_AT, Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
		editor.commit();
	}

	public long getBCStartTime() {
		return preferences.getLong(KEY_BC_RESTORED_STARTED_AT, 0);
	}

	public long getBCEndTime() {
		return preferences.getLong(KEY_BC_RESTORE_COMPLETED_AT, 0);
	}

	public void setStatus(int status) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(KEY_STATUS, status);
		editor.commit();
	}

	public int getStatus() {
		// Before any setStatus call this reports STATUS_NEVER_STARTED rather than 0.
		return preferences.getInt(KEY_STATUS, STATUS_NEVER_STARTED);
	}

}
