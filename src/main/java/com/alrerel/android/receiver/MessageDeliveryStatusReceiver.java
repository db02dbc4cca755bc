/*
 * Turns message delivery broadcasts into values on a MessageDeliveryProgress. The constructor
 * registers the receiver through Ui for the saved, sent and failed actions. Each action then sets
 * a fixed progress value. Callers must call unregister with a matching context to stop updates.
 */
package com.alrerel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alrerel.android.ui.MessageDeliveryProgress;
import com.alrerel.android.utils.Ui;

public class MessageDeliveryStatusReceiver extends BroadcastReceiver {

    MessageDeliveryProgress mDeliveryProgress;

    /**
     * Registration happens as soon as the object is built, so a broadcast can reach onReceive
     * before the caller stores the reference.
     */
    public MessageDeliveryStatusReceiver(Context context, MessageDeliveryProgress mDeliveryProgress) {
        this.mDeliveryProgress = mDeliveryProgress;

        IntentFilter filter = new IntentFilter();

        filter.addAction("com.alrerel.action.MESSAGE_SAVED");
        filter.addAction("com.alrerel.action.MESSAGE_SENT");
        filter.addAction("com.alrerel.action.MESSAGE_DELIVERY_FAILED");

        Ui.listenBroadcast(context, this, filter);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // With the constructor's filter, only these three actions arrive, so the action is
        // non-null; any other action changes nothing.
        switch (action) {
            case "com.alrerel.action.MESSAGE_SAVED":
                mDeliveryProgress.setProgress(70);
                break;
            case "com.alrerel.action.MESSAGE_SENT":
                mDeliveryProgress.setProgress(100);
                break;
            case "com.alrerel.action.MESSAGE_DELIVERY_FAILED":
                // -1 marks a failed delivery rather than a percentage.
                mDeliveryProgress.setProgress(-1);
                break;
        }

    }

    public void unregister(Context context) {
        Ui.unlistenBroadcast(context, this);
    }
}
