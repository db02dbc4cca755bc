/*
 * Pages through broadcast senders from the device-init endpoint and saves each page through
 * BroadcastManager. When done, it broadcasts a reload and an unread-count change so that listeners
 * refresh. The paging loop matches the card fetch service: it starts at page 1 with 200 per page
 * and stops once the next page is past ceil(total / per page). A failed request returns before the
 * refresh broadcasts are sent.
 */
package com.alrerel.android.components;

import android.content.Intent;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.broadcasts.BroadcastManager;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.response.model.DeviceInitBroadcastResponse;
import com.alrerel.android.utils.Ui;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import retrofit.RetrofitError;

import timber.log.Timber;

@Deprecated
public class BroadcastSenderFetchService extends WakefulIntentService {

    BroadcastManager mBroadcastManager;

    public BroadcastSenderFetchService() {
        super("BroadcastFetchService");
        mBroadcastManager = BroadcastManager.getInstance();
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        int per_page = 200;
        int total_entries = 200;
        int page = 1;
        do {
            DeviceInitBroadcastResponse response = fetch(page, per_page);
            if (response == null) {
                // An error has occurred.
                return;
            }
            // A failure while saving one page is printed and skipped, so later pages are still
            // fetched.
            try {
                mBroadcastManager.saveBroadcastsDeviceInit(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Paging values are adopted only when the total is larger than one page, as in the
            // card fetch service.
            if (response.getTotalEntries() > (response.getPerPage())) {
                total_entries = response.getTotalEntries();
                per_page = response.getPerPage();
            }
            page = response.getCurrentPage() + 1;
        } while (page <= getLoopCount(total_entries, per_page));
        refreshBroadcasts();
    }

    private int getLoopCount(int total, int per_page) {
        float val = (float) Math.ceil((float) total / (float) per_page);
        return Math.round(val);
    }

    /**
     * Returns null when Retrofit throws, and doWakefulWork treats null as the signal to stop.
     */
    private DeviceInitBroadcastResponse fetch(long currentPage, long per_page) {
        DeviceInitBroadcastResponse response = null;
        try {
            response = AlrerelApp.getApi().fetchBroadcastSenders(currentPage, per_page);
        } catch (RetrofitError re) {
            Timber.e(re, "Exception in fetching broadcasts");
        }
        return response;
    }

    /**
     * Both notices go out after every page is saved, so listeners reload once for the whole batch.
     */
    private void refreshBroadcasts() {
        Ui.sendBroadcast(this, IntentFactory.reloadBroadcasts(null));
        Ui.sendBroadcast(this, IntentFactory.unreadCountChanged());
    }

}
