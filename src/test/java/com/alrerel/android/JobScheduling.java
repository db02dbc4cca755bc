package com.alrerel.android;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The system's job scheduler for the app's JobIntentService work: Robolectric's keeps the jobs but drops
 * their work, which this shadow keeps for run(). Use it with @Config(shadows = JobScheduling.class).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobScheduling extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<Object[]> sWork = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        sWork.add(new Object[]{job.getService(), work.getIntent()});
        return super.enqueue(job, work);
    }

    @Resetter
    public static void reset() {
        sWork.clear();
    }

    /** Hands each enqueued work to its service, as the system does, then runs the main looper. */
    @SuppressWarnings("unchecked")
    public static void run(Device d) throws Exception {
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        while (!sWork.isEmpty()) {
            Object[] work = sWork.remove(0);
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(((ComponentName) work[0]).getClassName());
            handle.invoke(Robolectric.buildService(type).create().get(), work[1]);
        }
        d.idle();
    }
}
