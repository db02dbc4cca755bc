/*
 * Receives GCM broadcasts and queues each one as job work for GCMIntentService, under a job id
 * read from resources. The intent is pointed at the service before it is queued, and the broadcast
 * result is then set to OK.
 */
package com.alrerel.android.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.alrerel.android.R;

import timber.log.Timber;

public class GCMBroadCastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {
        Timber.d("GcmBrodcastReceiver", "gcm received");
        // Retargeting the intent at the service component makes the queued work run there.
        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        intent.setComponent(comp);
        String gcmStringId = intent.getStringExtra("registration_id");
        if(gcmStringId!=null) {
            intent.putExtra("registration_id", gcmStringId);
        }

        // JobIntentService expects the same job id on every enqueue for one service class, so the
        // id comes from a single resource.
        JobIntentService.enqueueWork(context,comp,context.getResources().getInteger(R.integer.handle_gcm_notif),intent);
        this.setResultCode(Activity.RESULT_OK);
    }
}
