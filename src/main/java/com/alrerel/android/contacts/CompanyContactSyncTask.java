/*
 * Downloads one company's users page by page and stores them as company contacts. onBeforeStart
 * sets a syncing preference and broadcasts a start intent, onPageProcessed stores each page and
 * reports progress, and onComplete clears the preference and broadcasts the end. The notify flag
 * given to the constructor decides whether the "contact saved" broadcast is sent after every page
 * or once at the end.
 */
package com.alrerel.android.contacts;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.common.PaginatedSync;
import com.alrerel.android.events.CompanySyncProgressEvent;
import com.alrerel.android.network.response.AllContactsResponse;
import com.alrerel.android.response.model.PaginatedResponse;
import com.alrerel.android.stats.StatsManager;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;

import timber.log.Timber;

public class CompanyContactSyncTask extends PaginatedSync {

    private long mCompanyId;
    /**
     * True sends the saved broadcast after each page; false sends it once from onComplete.
     */
    private boolean mNotifyOnPageProcessed;

    public CompanyContactSyncTask(long companyId, boolean notifyOnPageProcessed) {
        mCompanyId = companyId;
        mNotifyOnPageProcessed = notifyOnPageProcessed;
    }

    @Override
    public <T extends PaginatedResponse> T perform(int page, int perPage) throws RetrofitError {
        return (T) AlrerelApp.getApi().syncCompanyUsers(mCompanyId, page, perPage);
    }

    @Override
    public void onBeforeStart(int perPage) {
        PrefHelper.setCompanyContactsSyncing(true);
        Ui.sendBroadcast(getContext(), IntentFactory.companySyncStarted());
    }

    @Override
    public void onPageProcessed(PaginatedResponse response) {
        AllContactsResponse data = (AllContactsResponse) response;

        // The received count is recorded before storing, and the count actually processed is
        // recorded after, so the two stats can differ when a page fails partway.
        StatsManager.getInstance().updateSyncStats("company_contacts_to_sync", data.getContacts().size());

        try {
            int processed = ContactsManager.getInstance().createOrUpdateCompanyContacts(data.getContacts(), true);
            StatsManager.getInstance().updateSyncStats("company_contacts_synced", processed);
            // The event carries this page's size and the server's total, so listeners can show
            // progress, e.g. 100 of 450.
            EventBus.getDefault().post(new CompanySyncProgressEvent(data.getContacts().size(), data.getTotalEntries()));
        } catch (Throwable t) {
            Timber.e(t, "Error while processing company contacts");
        }
        if (mNotifyOnPageProcessed) {
            Ui.sendBroadcast(getContext(), IntentFactory.companyContactSaved());
        }
    }

    @Override
    public void onComplete(int page, int total) {
        PrefHelper.setCompanyContactsSyncing(false);
        // Together with the check in onPageProcessed, exactly one path sends the saved broadcast
        // for a given flag value.
        if (!mNotifyOnPageProcessed) {
            Ui.sendBroadcast(getContext(), IntentFactory.companyContactSaved());
        }
        Ui.sendBroadcast(getContext(), IntentFactory.companyContactSynced());
    }
}
