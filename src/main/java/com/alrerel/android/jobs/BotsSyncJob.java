/*
 * Runs the default bots sync once as an ordered device-init job, guarded by a state string in
 * preferences.
 */
package com.alrerel.android.jobs;

import android.support.annotation.NonNull;

import com.alrerel.android.bots.BotsManager;
import com.alrerel.android.bots.BotsSyncTask;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.birbit.android.jobqueue.RetryConstraint;

import timber.log.Timber;

/**
 * Bots Sync Job. Not retried on failure.
 */
public class BotsSyncJob extends AbstractDeviceInitJob {

  @Override
  public void onRun() throws Throwable {
    super.onRun();
    Timber.d("onRun");

    String state = PrefHelper.getBotsSyncState();
    // Unlike the avatar-only sync, "Done" also blocks a run, so only a null or "Failed" state
    // starts the sync.
    if (state == null || (!state.equals("In process") && !state.equals("Done"))) {
      PrefHelper.setBotsSyncState("In process");
      // Existing default bots are removed before BotsSyncTask fetches them, called with 50.
      BotsManager.getInstance().removeDefaultBots();
      new BotsSyncTask().doSync(50);
    } else {
      LogUtils.crashlyticsLog("DefaultBotsSyncJob is already: " + state);
    }

  }

  // return RetryConstraint
  @Override
  protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
    Timber.d("shouldReRunOnThrowable");
    // Marking "Failed" is what allows a later job to try again, since retries are refused here.
    PrefHelper.setBotsSyncState("Failed");
    return new RetryConstraint(false);
  }
}
