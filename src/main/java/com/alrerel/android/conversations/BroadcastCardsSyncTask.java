/*
 * Downloads broadcast cards page by page after a given card uuid, saves each page through
 * BroadcastManager and keeps a running count of the cards received. doSync loops until the next
 * page number passes the page count derived from the total and per-page values. doSyncWithCount
 * returns that count afterwards, and a listener set through setListener receives it once the loop
 * ends, but not when a fetch yields null.
 */
package com.alrerel.android.conversations;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.broadcasts.BroadcastManager;
import com.alrerel.android.response.model.BroadcastCardResponse;

import retrofit.RetrofitError;

public class BroadcastCardsSyncTask {
    
    private BroadcastManager mBroadcastManager;
    /**
     * Never reset, so the count keeps growing across repeated syncs on the same instance.
     */
    private int itemCount = 0;
    private ItemCountListener listener;
    
    public BroadcastCardsSyncTask() {
        mBroadcastManager = BroadcastManager.getInstance();
    }

    public int doSyncWithCount(String lastCardUuid) throws Exception {
        doSync(lastCardUuid);
        return itemCount;
    }

    public void doSync(String lastCardUuid) throws Exception {
        int page = 1;
        // With the 200/200 defaults the loop runs exactly one page unless the server reports more
        // entries than fit on a page.
        int total = 200;
        int perPage = 200;
        
        BroadcastManager.getInstance();

        do {
            BroadcastCardResponse response = fetch(lastCardUuid, page, perPage);
            // A null page ends the sync early, skipping the listener callback.
            if (response == null)
                return;
            itemCount += response.getCards().size();
            mBroadcastManager.saveBroadcastCards(response);
            if (response.getTotalEntries() > response.getPerPage()) {
                total = response.getTotalEntries();
                perPage = response.getPerPage();
            }
            // The next page follows the server's current page, not a local counter.
            page = response.getCurrentPage() + 1;
        } while (page <= getLoopCount(total, perPage));
        if (listener != null) {
            listener.gotItems(itemCount);
        }
        
    }

    private int getLoopCount(int total, int perPage) {
        // Ceiling division, e.g. total 450 and perPage 200 give 2.25, rounded up to 3 pages.
        float f = (float) Math.ceil((float) total / (float) perPage);
        return Math.round(f);
    }

    private BroadcastCardResponse fetch(String lastCardUuid, long page, long limit) throws Exception {

        try {
            // Any Retrofit failure reaches callers as a plain Exception.
            return AlrerelApp.getApi().fetchBroadcastCards(lastCardUuid,  page,  limit);

        } catch (RetrofitError e) {
            throw new Exception("Some exception");
        }

    }

    public void setListener(ItemCountListener listener) {
        this.listener = listener;
    }
    
    public interface ItemCountListener {
        void gotItems(int items);
    }

}
