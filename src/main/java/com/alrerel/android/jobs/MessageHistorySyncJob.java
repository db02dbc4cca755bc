/*
 * Runs MessageHistorySyncTask once with the time token given at construction and a page size of
 * 1000; any throwable ends the job without a retry, and onRun does not call the superclass onRun.
 */
package com.alrerel.android.jobs;

import android.support.annotation.NonNull;

import com.alrerel.android.conversations.MessageHistorySyncTask;
import com.birbit.android.jobqueue.RetryConstraint;

import timber.log.Timber;

public class MessageHistorySyncJob extends AbstractDeviceInitJob {

    protected Long mTimeToken;

    public MessageHistorySyncJob(Long timeToken) {
        mTimeToken = timeToken;
    }

    @Override
    public void onRun() throws Throwable {

        Timber.d("0=> About to Run Sync Task");

        MessageHistorySyncTask mTask = new MessageHistorySyncTask(mTimeToken);
        mTask.doSync(1000);

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        return new RetryConstraint(false);
    }
}
