package com.alrerel.android.jobs;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import timber.log.Timber;

/**
 * Base of the app's jobs: logs their life cycle and, unless a job says otherwise, does not retry a
 * job that threw.
 */
public abstract class AbstractJob extends Job {

    protected AbstractJob(Params params) {
        super(params);
    }

    @Override
    public void onAdded() {
        Timber.d("Job added: %s", getClass().getSimpleName());
    }

    @Override
    public void onRun() throws Throwable {
        Timber.d("Job running: %s", getClass().getSimpleName());
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        Timber.d(throwable, "Job cancelled: %s, reason %s", getClass().getSimpleName(), cancelReason);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.CANCEL;
    }
}
