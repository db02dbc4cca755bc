/*
 * Runs GroupAdminSyncTask with a page size of 500, using a preference string to guard against
 * overlapping runs. A run that finds "In process" logs and returns; otherwise it sets "In
 * process", syncs and logs the state afterwards. Any throwable sets "Failed", which lets the next
 * run through, and is never retried.
 */
package com.alrerel.android.jobs;

import android.support.annotation.NonNull;

import com.alrerel.android.conversations.GroupAdminSyncTask;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.birbit.android.jobqueue.RetryConstraint;

import timber.log.Timber;

public class GroupAdminSyncJob extends AbstractDeviceInitJob {

    @Override
    public void onRun() throws Throwable {
        super.onRun();
        Timber.d("onRun");
        String groupAdminSyncState = PrefHelper.getGroupAdminSyncState();
        if (groupAdminSyncState != null && groupAdminSyncState.equals("In process")){
            LogUtils.crashlyticsLog("GroupAdminSyncJob is already running: " + groupAdminSyncState);
            return;
        }
        PrefHelper.setGroupAdminSyncState("In process");
        GroupAdminSyncTask groupAdminSyncTask = new GroupAdminSyncTask();
        // On success this job writes no new state, so the log below and the next run's guard see
        // whatever state the task leaves.
        groupAdminSyncTask.doSync(500);
        LogUtils.crashlyticsLog("GroupAdminSyncJob is completed: " + PrefHelper.getGroupAdminSyncState());
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        Timber.d("shouldReRunOnThrowable");
        PrefHelper.setGroupAdminSyncState("Failed");
        return new RetryConstraint(false);
    }
}
