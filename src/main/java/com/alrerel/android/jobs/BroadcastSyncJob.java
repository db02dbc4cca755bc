package com.alrerel.android.jobs;

import com.alrerel.android.broadcasts.BroadcastSyncTask;
import com.alrerel.android.utils.PrefHelper;

import timber.log.Timber;

/**
 * Runs the broadcast sync from the time token held by MessageHistorySyncJob, with a preference
 * flag set to true while the task is working.
 */
public class BroadcastSyncJob extends MessageHistorySyncJob {

  public BroadcastSyncJob(Long timeToken) {
    super(timeToken);
  }

  /**
   * Unlike the other jobs here, this does not call super.onRun().
   */
  @Override
  public void onRun() throws Throwable {
    Timber.d("0=> About to Run Broadcast Sync Task");
    PrefHelper.setBroadcastSyncJob(true);
    new BroadcastSyncTask(mTimeToken).doSync(200);
    PrefHelper.setBroadcastSyncJob(false);
  }
}
