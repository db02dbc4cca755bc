/*
 * Pages through the broadcast cards for the uuid in the intent, saving each page through
 * BroadcastManager and marking that uuid's cards as fetched after the last page. The work runs on
 * the WakefulIntentService worker thread. A failed request returns early, so the cards are not
 * marked fetched.
 */
package com.alrerel.android.components;

import android.content.Intent;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.broadcasts.BroadcastManager;
import com.alrerel.android.response.model.BroadcastCardResponse;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import retrofit.RetrofitError;

import timber.log.Timber;

public class BroadcastCardFetchService extends WakefulIntentService {

    BroadcastManager mBroadcastManager;

    public BroadcastCardFetchService() {
        super("BroadcastCardFetchService");
        mBroadcastManager = BroadcastManager.getInstance();
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        int per_page = 200;
        int total_entries = 200;
        String uuid = intent.getStringExtra("uuid");
        int page = 1;
        do {
            BroadcastCardResponse response = fetch(uuid, page, per_page);
            if (response == null) {
                // An error has occurred.
                return;
            }
            mBroadcastManager.saveBroadcastCards(response);
            // Paging values are taken from a response only when it reports more entries than fit
            // on one page. Otherwise the starting 200/200 stays, which gives a single page.
            if (response.getTotalEntries() > (response.getPerPage())) {
                total_entries = response.getTotalEntries();
                per_page = response.getPerPage();
            }
            // The next page follows the page number the server reports, not a local counter.
            page = response.getCurrentPage() + 1;
        } while (page <= getLoopCount(total_entries, per_page));
        mBroadcastManager.setCardsFetched(uuid);
    }

    /**
     * Pages needed, rounded up: 450 entries at 200 per page gives ceil(2.25) = 3.
     */
    private int getLoopCount(int total, int per_page) {
        float val = (float) Math.ceil((float) total / (float) per_page);
        return Math.round(val);
    }

    private BroadcastCardResponse fetch(String uuid, long currentPage, long per_page) {
        BroadcastCardResponse response = null;
        try {
            response = AlrerelApp.getApi().fetchBroadcastCards(uuid, currentPage, per_page);
        } catch (RetrofitError re) {
            Timber.e(re, "Exception in fetching broadcast cards");
        }
        return response;
    }

}
