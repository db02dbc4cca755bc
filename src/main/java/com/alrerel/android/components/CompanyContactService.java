/*
 * Syncs a company's contacts page by page, using the paging data passed in the intent extras.
 * Progress goes out as local broadcasts: companyContactSaved after each stored page and
 * companyContactSynced at the end. PrefHelper's company-contacts syncing flag is set while the
 * requests run and cleared when they finish or when nothing needs fetching. The work runs on the
 * IntentService worker thread, so syncCompUsers is called for one page at a time, in order.
 */
package com.alrerel.android.components;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.network.response.AllContactsResponse;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;

import timber.log.Timber;

public class CompanyContactService extends IntentService {

    ContactsController mContactsController;

    /**
     * The last page already stored. It moves to each response's current page as the sync advances.
     */
    int mCurrentPage;

    String mCompanyId;

    public CompanyContactService() {
        super("CompanyContactService");
        mContactsController = ContactsController.instance();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int totalEntries = bundle.getInt("total_entries");
                int perPage = bundle.getInt("per_page");
                mCurrentPage = bundle.getInt("current_page");
                mCompanyId = bundle.getString("company_id");
                // Missing extras read as 0 from getInt, which leads to the no-fetch branch.
                if (totalEntries > 0 && perPage > 0) {
                    // Everything fits in one page and a page has already been loaded, so nothing
                    // is requested.
                    if (totalEntries <= perPage && mCurrentPage != 0) {
                        //No need to make server call just show up stored values
                        disableSwipeRefresh();
                        Ui.sendBroadcast(this, IntentFactory.companyContactSynced());
                    } else {
                        makeServerCall(totalEntries, perPage);
                    }
                } else {
                    // No pagination data available, nothing to fetch
                    disableSwipeRefresh();
                    Ui.sendBroadcast(this, IntentFactory.companyContactSynced());
                }
            }
        }
    }

    private void makeServerCall(int totalEntries, int perPage) {
        PrefHelper.setCompanyContactsSyncing(true);
        // Total pages, rounded up: 450 entries at 200 per page gives 3, so with current page 1,
        // pages 2 and 3 are requested.
        long totalApiCalls = Math.round(Math.ceil((float) totalEntries / perPage));
        for (long i = mCurrentPage + 1; i <= totalApiCalls; i++) {
            Timber.d(">>Sending request for page :" + i);
            // Without a company id no request is made and the loop stops, but companyContactSynced
            // is still sent below.
            if (!TextUtils.isEmpty(mCompanyId)) {
                AllContactsResponse acr = mContactsController.syncCompUsers(Long.parseLong(mCompanyId), i, perPage);
                Timber.d(">>Got response for page :" + i + " Response : " + acr);
                // A null response stops the remaining pages and clears the syncing flag through
                // disableSwipeRefresh.
                if (acr != null) {
                    mCurrentPage = acr.getCurrentPage();
                    ContactsManager.getInstance().createOrUpdateCompanyContacts(acr.getContacts(), true);
                    Ui.sendBroadcast(this, IntentFactory.companyContactSaved());
                } else {
                    disableSwipeRefresh();
                    break;
                }
            } else {
                break;
            }
        }
        // Sent on every exit from the loop, including early breaks, so listeners always get the
        // end-of-sync notice.
        Ui.sendBroadcast(this, IntentFactory.companyContactSynced());
        PrefHelper.setCompanyContactsSyncing(false);
    }

    /**
     * Clears the syncing flag and sends companyContactSaved, the same notice a stored page
     * produces, so listeners stop their refresh state.
     */
    private void disableSwipeRefresh() {
        PrefHelper.setCompanyContactsSyncing(false);
        Ui.sendBroadcast(this, IntentFactory.companyContactSaved());
    }

}
