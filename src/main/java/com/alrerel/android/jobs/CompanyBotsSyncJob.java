/*
 * Runs the company bots sync once as an ordered device-init job, only when a company id is stored,
 * guarded by a state string in preferences.
 */
package com.alrerel.android.jobs;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alrerel.android.bots.BotsManager;
import com.alrerel.android.bots.CompanyBotsSyncTask;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.birbit.android.jobqueue.RetryConstraint;

import timber.log.Timber;

/**
 * Company Bots Sync Job. Not retried on failure.
 */
public class CompanyBotsSyncJob extends AbstractDeviceInitJob {

  @Override
  public void onRun() throws Throwable {
    super.onRun();
    Timber.d("onRun");

    String state = PrefHelper.getCompanyBotsSyncState();
    // As for default bots, "In process" and "Done" block a run; null or "Failed" lets it start.
    if (state == null || (!state.equals("In process") && !state.equals("Done"))) {
      String companyId = PrefHelper.getCompanyId();
      // Without a company id the state is left as it was, so a later job can still run once an id
      // is stored.
      if (!TextUtils.isEmpty(companyId)) {
        PrefHelper.setCompanyBotsSyncState("In process");
        // All company bots are removed before CompanyBotsSyncTask fetches them, called with 50.
        BotsManager.getInstance().removeAllCompanyBots();
        new CompanyBotsSyncTask(companyId).doSync(50);
      } else {
        LogUtils.crashlyticsLog("CompanyBotsSyncJob is exited. Company Id does not exist");
      }
    } else {
      LogUtils.crashlyticsLog("CompanyBotsSyncJob is already: " + state);
    }

  }

  // return RetryConstraint
  @Override
  protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
    Timber.d("shouldReRunOnThrowable");
    // "Failed" reopens the guard for a later job; this job is not retried.
    PrefHelper.setCompanyBotsSyncState("Failed");
    return new RetryConstraint(false);
  }
}
