/*
 * When the system reports a new time zone, it stores that zone on the app and applies it to the
 * shared date formatters in place. It then posts a sticky event so subscribers can refresh.
 */
package com.alrerel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.events.conversation.TimeZoneChangedEvent;
import com.alrerel.android.utils.Constants;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.attachments.CardAttachmentView;

import de.greenrobot.event.EventBus;

import java.util.TimeZone;

public class TimeZoneChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // "time-zone" is the extra key that the time-zone-changed broadcast uses for the new zone
        // id.
        String newTimeZone = intent.getStringExtra("time-zone");
        if (newTimeZone != null) {
            AlrerelApp.setUserTimeZone(TimeZone.getTimeZone(newTimeZone));
            Constants.TIME_FORMAT.setTimeZone(AlrerelApp.getUserTimeZone());
            // Utils.format can be null, so it is updated only when present; the other two
            // formatters are used without a check.
            if(Utils.format != null)
            Utils.format.setTimeZone(AlrerelApp.getUserTimeZone());
            CardAttachmentView.dateFormat.setTimeZone(AlrerelApp.getUserTimeZone());

            // A sticky post keeps the event, so subscribers that register later still receive the
            // latest change.
            EventBus.getDefault().postSticky(new TimeZoneChangedEvent());
        }

    }

}
