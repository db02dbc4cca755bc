/*
 * Sends one contact delete request to the server as a persisted job that needs network, and then
 * broadcasts locally that contacts were synced. Failures are retried unless the server answered
 * with a 4xx status.
 */
package com.alrerel.android.jobs;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.request.model.DeleteContactRequest;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.io.Serializable;

import retrofit.RetrofitError;

public class DeleteContactSyncJob extends AbstractJob implements Serializable {

  public static final int PRIORITY = 1;
  /**
   * Kept as a field so the request is still there when the persisted job runs later.
   */
  private DeleteContactRequest deleteContactRequest;

  public DeleteContactSyncJob(DeleteContactRequest deleteContactRequest) {
    super(new Params(PRIORITY).requireNetwork().persist());
    this.deleteContactRequest = deleteContactRequest;
  }

  @Override
  public void onRun() throws Throwable {
    super.onRun();
    AlrerelApp.getApi().deleteContactSync(deleteContactRequest);
    // The broadcast goes out only after the API call returns without throwing.
    sendBroadCastToLoader();
  }

  private void sendBroadCastToLoader() {
    Context context = AlrerelApp.getContext();
    LocalBroadcastManager.getInstance(context).sendBroadcast(IntentFactory.contactSynced());
  }

  // return RetryConstraint
  @Override
  protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
    // Retry is the default, so any error other than a 4xx server response is retried.
    RetryConstraint retryConstraint = new RetryConstraint(true);
    if (throwable instanceof RetrofitError) {
      RetrofitError re = (RetrofitError) throwable;
      // A RetrofitError with no response, such as a network failure, keeps the retry.
      if (re.getResponse() != null) {
        int status = re.getResponse().getStatus();
        // For example status 404 gives no retry and 503 gives a retry; 400 and 499 both count as
        // 4xx.
        retryConstraint.setRetry(!(status >= 400 && status <= 499)); // no retry on 4xx
      }
    }
    return retryConstraint;
  }
}
