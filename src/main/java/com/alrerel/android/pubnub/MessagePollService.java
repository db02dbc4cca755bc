package com.alrerel.android.pubnub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

import de.greenrobot.event.EventBus;
import timber.log.Timber;

/**
 * Started with the messenger service after a poll alarm or a reconnect. It keeps the process
 * alive while the messenger service retries failed transactions and stops itself once every
 * transaction it saw start has reported done.
 */
public class MessagePollService extends Service {

    private final Set<Long> mPending = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("#@# Poll service started");
        return START_NOT_STICKY;
    }

    public void onEvent(ProcessingEvent event) {
        Timber.d("#@# %s %s done: %s", event.type, event.id, event.done);
        synchronized (mPending) {
            if (event.done) {
                mPending.remove(event.id);
                if (mPending.isEmpty()) {
                    stopSelf();
                }
            } else {
                mPending.add(event.id);
            }
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Progress of one failed transaction being retried: posted with done false when it starts and
     * with done true when it is finished.
     */
    public static class ProcessingEvent {
        public final String type;
        public final long id;
        public final boolean done;

        public ProcessingEvent(String type, long id, boolean done) {
            this.type = type;
            this.id = id;
            this.done = done;
        }
    }
}
