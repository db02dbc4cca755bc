/*
 * Removes expired secret messages while the receiver is registered. It registers itself for the
 * per-minute time tick and a custom removal action, and stops the alarm for as long as it stays
 * registered. Each event deletes expired messages and broadcasts the removal. unregister hands the
 * job back to the alarm.
 */
package com.alrerel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.utils.SecretUtils;
import com.alrerel.android.utils.Ui;

import timber.log.Timber;

public class SecretMessageRemover extends BroadcastReceiver {
    /**
     * Kept so unregister uses the same context that registered this receiver.
     */
    private Context mContext;
    
    public SecretMessageRemover(Context context) {
        mContext = context;

        IntentFilter filter = new IntentFilter();
        // ACTION_TIME_TICK fires once a minute and is delivered only to receivers registered at
        // runtime, as this one is.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction("com.alrerel.action.REMOVE_SECRET_MESSAGES");

        context.registerReceiver(this, filter);
        SecretUtils.stopMessageRemoverAlarm(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.e("007 Secret Remover got called => %s", intent.getAction());
        ConversationManager.getInstance().deleteExpiredSecretMessages();
        Ui.sendBroadcast(context, IntentFactory.messageRemoved());
    }

    public void unregister() {
        try {
            mContext.unregisterReceiver(this);
        } catch (Throwable t) {
            Timber.e(t, "Failure while unregistering time_tick receiver");
        } finally {
            // In finally, so the alarm restarts even when unregistering throws, for example when
            // the receiver was already unregistered.
            SecretUtils.startMessageRemoverAlarm(mContext);
        }
    }
}
