/*
 * Runs the avatar-only contacts sync as an ordered device-init job, using a state string in
 * preferences so two runs don't overlap.
 */
package com.alrerel.android.jobs;

import android.support.annotation.NonNull;

import com.alrerel.android.contacts.AvatarOnlyContactsSyncTask;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.birbit.android.jobqueue.RetryConstraint;

import timber.log.Timber;

/**
 * AvatarOnly Contacts Sync Job. Syncs with the current limit count, unless a sync is already running.
 */
public class AvatarOnlyContactsSyncJob extends AbstractDeviceInitJob {


  @Override
  public void onRun() throws Throwable {
    super.onRun();
    Timber.d("onRun");

    String state = PrefHelper.getAvatarOnlyContactsSyncState();
    // The state is set to "In process" before the task and to "Done" after it; null, "Done" or
    // "Failed" all let a new run start, so this sync can be repeated.
    if (state == null || !state.equals("In process")) {
      PrefHelper.setAvatarOnlyContactsSyncState("In process");
      new AvatarOnlyContactsSyncTask().doSync(50);
      PrefHelper.setAvatarOnlyContactsSyncState("Done");
    } else {
      LogUtils.crashlyticsLog("AvatarOnlyContactsSyncJob is already running: " + state);
    }

  }

  // return RetryConstraint
  @Override
  protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
    Timber.d("shouldReRunOnThrowable");
    // A throw leaves the state at "Failed" instead of "In process", which lets a later job run;
    // the job itself is not rerun.
    PrefHelper.setAvatarOnlyContactsSyncState("Failed");
    return new RetryConstraint(false);
  }
}
