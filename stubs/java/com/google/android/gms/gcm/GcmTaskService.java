// Stand-in for Google Play services' GcmTaskService (not served): no network manager schedules it here, so each
// start of the service runs onRunTask once on a background thread, with the intent's "tag" extra.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String tag = intent != null ? intent.getStringExtra("tag") : null;
        new Thread(() -> {
            onRunTask(new TaskParams(tag));
            stopSelf(startId);
        }, "GcmTaskService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
