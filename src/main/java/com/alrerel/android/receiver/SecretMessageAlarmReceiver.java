/*
 * On each alarm, deletes expired secret messages, announces the removal through a Ui broadcast,
 * and then completes the wakeful intent.
 */
package com.alrerel.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.utils.Ui;

import timber.log.Timber;

public class SecretMessageAlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.e("==> Removing messages from Alarm");
        ConversationManager.getInstance().deleteExpiredSecretMessages();
        Ui.sendBroadcast(context, IntentFactory.messageRemoved());
        // This releases a wake lock only if the intent came through startWakefulService; otherwise
        // the call returns false and does nothing.
        completeWakefulIntent(intent);
    }
}
