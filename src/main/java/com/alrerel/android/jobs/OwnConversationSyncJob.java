/*
 * Runs OwnConversationsSyncTask with a page size of 50 and records progress in a preference
 * string: "In process" before the task, "Done" only if it returns normally, and "Failed" from
 * shouldReRunOnThrowable, which never retries. Unlike GroupAdminSyncJob it does not skip a run
 * when the state already reads "In process".
 */
package com.alrerel.android.jobs;

import android.support.annotation.NonNull;

import com.alrerel.android.conversations.OwnConversationsSyncTask;
import com.alrerel.android.utils.PrefHelper;
import com.birbit.android.jobqueue.RetryConstraint;

import timber.log.Timber;

public class OwnConversationSyncJob extends AbstractDeviceInitJob {

    @Override
    public void onRun() throws Throwable {
        super.onRun();
        Timber.d("onRun");
        PrefHelper.setOwnConversationsSyncState("In process");
        OwnConversationsSyncTask ownConversationsSyncTask = new OwnConversationsSyncTask();
        ownConversationsSyncTask.doSync(50);
        PrefHelper.setOwnConversationsSyncState("Done");
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        Timber.d("shouldReRunOnThrowable");
        PrefHelper.setOwnConversationsSyncState("Failed");
        return new RetryConstraint(false);
    }
}
