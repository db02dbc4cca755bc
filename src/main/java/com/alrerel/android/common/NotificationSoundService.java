/*
 * Plays the default notification sound once for each piece of work this JobIntentService handles,
 * ignoring the contents of the Intent it receives.
 */
package com.alrerel.android.common;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

public class NotificationSoundService extends JobIntentService {
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(this, soundUri);
        ringtone.play();
    }
}
