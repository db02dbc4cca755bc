/*
 * Fetches broadcast senders page by page, counts each page's senders in sync stats, posts a
 * progress event and saves the page through BroadcastManager. When onComplete runs, it broadcasts
 * intents to reload broadcasts and refresh unread counts. A failed save is only logged, so later
 * pages and the completion broadcasts still go ahead.
 */
package com.alrerel.android.broadcasts;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.common.PaginatedSync;
import com.alrerel.android.events.BroadcastSyncProgressEvent;
import com.alrerel.android.response.model.DeviceInitBroadcastResponse;
import com.alrerel.android.response.model.PaginatedResponse;
import com.alrerel.android.stats.StatsManager;
import com.alrerel.android.utils.Ui;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;

import timber.log.Timber;

/**
 * Sync device init broadcasts.
 */
public class BroadcastSyncTask extends PaginatedSync {

  BroadcastManager mBroadcastManager = BroadcastManager.getInstance();

  Long mTimeToken;

  public BroadcastSyncTask(Long timeToken) {
    this.mTimeToken = timeToken;
  }

  @Override public <T extends PaginatedResponse> T perform(int nextPage, int perPage)
      throws RetrofitError {
    return (T) AlrerelApp.getApi().fetchBroadcastSenders(nextPage, perPage);
  }

  @Override public void onBeforeStart(int perPage) {
  }

  @Override public void onPageProcessed(final PaginatedResponse response) {
    DeviceInitBroadcastResponse data = (DeviceInitBroadcastResponse) response;
    StatsManager.getInstance().updateSyncStats("broadcasts_to_sync", data.getSenders().size());
    // The current value is always sent as 0 and the total as the response's total entry count.
    EventBus.getDefault().post(new BroadcastSyncProgressEvent(0, data.getTotalEntries()));
    try {
      mBroadcastManager.saveBroadcastsDeviceInit(data);
    } catch (Throwable t) {
      Timber.e(t, "Failed while saving broadcasts, page no: %s", response.getCurrentPage());
    }
  }

  @Override public void onComplete(int currentPage, int totalPages) {
    Ui.sendBroadcast(getContext(), IntentFactory.reloadBroadcasts(null));
    Ui.sendBroadcast(getContext(), IntentFactory.unreadCountChanged());
  }
}
