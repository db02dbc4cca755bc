/*
 * Restarts background work when it receives a broadcast. Network-usage tracking registration
 * always starts. Only when an auth token is stored does it also schedule the secret-message
 * removal alarm, start the service binder, set the initial poll alarm and enqueue GCM registration
 * work.
 */
package com.alrerel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.alrerel.android.R;
import com.alrerel.android.components.ServiceBinder;
import com.alrerel.android.gcm.RegisterGcmIntentService;
import com.alrerel.android.networkusage.DailyNetworkUsageTrackerService;
import com.alrerel.android.utils.PollUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.SecretUtils;

public class BootIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DailyNetworkUsageTrackerService.startRegisterAction(context);
        // TextUtils.isEmpty treats a null token as empty, so a missing token also skips everything
        // below.
        if(!TextUtils.isEmpty(PrefHelper.getAuthToken())) {
            SecretUtils.startMessageRemoverAlarm(context);
            (new ServiceBinder(context, null)).start();
            PollUtils.setInitialAlarm(context.getApplicationContext());

            Intent i = new Intent();
            ComponentName comp = new ComponentName(context.getPackageName(), RegisterGcmIntentService.class.getName());
            intent.setComponent(comp);
            // The job id comes from the register_gcm_service integer resource; JobIntentService
            // needs the same id for all work enqueued to one service class.
            JobIntentService.enqueueWork(context, comp, context.getResources().getInteger(R.integer.register_gcm_service), i);
        }

    }
}
