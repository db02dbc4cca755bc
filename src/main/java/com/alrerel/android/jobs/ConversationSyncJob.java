/*
 * Loads conversations and messages during device initialization, as an ordered device-init job.
 * Initialization is marked pending while it runs and complete after it, and each completion
 * reloads the contacts from the database.
 */
package com.alrerel.android.jobs;

import android.support.annotation.NonNull;

import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.conversations.ConversationSyncTask;
import com.alrerel.android.network.response.model.DeviceState;
import com.alrerel.android.utils.PrefHelper;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Conversation and Messages Job. Not retried on failure; device initialization is left pending.
 */
public class ConversationSyncJob extends AbstractDeviceInitJob {

  @Override
  public void onRun() throws Throwable {
    // With no conversations reported in the device state there is nothing to fetch, so
    // initialization is marked complete at once.
    if (!isSyncRequired()) {
      markComplete();
    } else {
      PrefHelper.setConversationSyncJob(true);
      PrefHelper.setSyncTime("CONVERSATION_SYNC_START_TIME",
          Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
      // Pending is set before the task, so a throw leaves initialization active and not complete.
      markPending();

      new ConversationSyncTask(false).doSync(100);

      // Completion comes before the end time and the job flag, so contacts are reloaded before the
      // flag is cleared.
      markComplete();

      PrefHelper.setSyncTime("CONVERSATION_SYNC_END_TIME",
          Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
      PrefHelper.setConversationSyncJob(false);
    }

  }

  private boolean isSyncRequired() {
    DeviceState ds = PrefHelper.getDeviceState();
    // Reads the conversation count from the device state in preferences; zero or less means no
    // sync.
    return ds.getConversationCount() > 0;
  }

  private void markPending() {
    PrefHelper.setDeviceInitalizationActive(true);
    PrefHelper.setDeviceInitalizationStatus(false);
  }

  private void markComplete() {
    PrefHelper.setDeviceInitalizationActive(false);
    PrefHelper.setDeviceInitalizationStatus(true);

    // Refresh Contacts state
    ContactsController.instance().loadContactsFromDBBlocking();
    ContactsController.instance().loadCompanyContactsFromDBBlocking();
  }

  // return RetryConstraint
  @Override
  protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
    // On failure initialization is set back to pending and the job is not rerun.
    markPending();
    return new RetryConstraint(false);
  }
}
