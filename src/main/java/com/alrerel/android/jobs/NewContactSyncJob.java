/*
 * Sends a batch of contact requests to the server's contact sync call and applies the reply
 * through ContactsManager, in one of two modes chosen at construction. ALL marks the id range
 * startId to endId as synced, updates the all-synced preferences once every contact is synced, and
 * sends a local contactSynced broadcast. SINGLE logs request and reply to FileLogger, marks each
 * sent uuid synced in one batch, reloads contacts in the background and sets the
 * unsynced-triggered preference. Both modes end with a duplicate fix on the writable database, and
 * failures are retried except for 4xx replies.
 */
package com.alrerel.android.jobs;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import bolts.Continuation;
import bolts.Task;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.request.model.ContactRequest;
import com.alrerel.android.request.model.ContactRequestWrapper;
import com.alrerel.android.response.model.ContactSyncResponseWrapper;
import com.alrerel.android.response.model.ContactsSyncResponse;
import com.alrerel.android.utils.FileLogger;
import com.alrerel.android.utils.Lists;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;

import timber.log.Timber;

public class NewContactSyncJob extends AbstractJob {
    public enum Criteria {SINGLE, ALL};

    /**
     * The empty list is replaced by the constructor's copy, so later changes to the caller's list
     * do not reach the job.
     */
    private List<ContactRequest> mContactRquestList = Lists.newArrayList();
    private Criteria mSyncType;

    public static final int PRIORITY = 1;
    private ContactsManager mContactsManager;
    /**
     * Id range used only in ALL mode, passed as is to markContactsSynced.
     */
    private long startId = 0;
    private long endId = 0;

    public NewContactSyncJob(List<ContactRequest> contactRequestList, Criteria syncType, long startId, long endId) {
        super(new Params(PRIORITY).requireNetwork().persist());
        mContactRquestList = new ArrayList<>(contactRequestList);
        this.startId = startId;
        this.endId = endId;
        mSyncType = syncType;
        mContactsManager = ContactsManager.getInstance();
    }

    @Override
    public void onRun() throws Throwable {
        super.onRun();
        FileLogger.getInstance().logLine("New Contact Sync Job", "Request Size: " + mContactRquestList.size());
        // A null mode makes this switch throw NullPointerException, which shouldReRunOnThrowable
        // retries since it is not a RetrofitError.
        switch(mSyncType) {
            case ALL:
                Timber.d("^^^ Contact Sync starts");
                ContactSyncResponseWrapper contactResponse = null;
                contactResponse = AlrerelApp.getApi().syncContacts(new ContactRequestWrapper(mContactRquestList));
                // A null or empty reply skips the update, yet the id range is still marked synced
                // below.
                if (contactResponse != null && contactResponse.hasContacts()) {
                    mContactsManager.updateAlrerelInfo(contactResponse.getContacts());
                }
                updateSyncedInDb();
                sendBroadCastToLoader();
                Timber.d("^^^ syncing done !");
                break;
            case SINGLE:
                Timber.d("^^^ Contact Sync starts SINGLE");
                if ((mContactRquestList != null) && (mContactRquestList.size() > 0)) {
                    FileLogger.getInstance().logLine(">>> Request >>>", "");
                    for (ContactRequest r : mContactRquestList) {
                        FileLogger.getInstance().logLine("Contact", r.toString());
                    }

                    ContactSyncResponseWrapper singleResponse = AlrerelApp.getApi().syncContacts(new ContactRequestWrapper(mContactRquestList));

                    if (singleResponse != null && singleResponse.hasContacts()) {
                        FileLogger.getInstance().logLine(">>> Response >>>", "");
                        for (ContactsSyncResponse r : singleResponse.getContacts()) {
                            FileLogger.getInstance().logLine("Contact", r.toString());
                        }


                        FileLogger.getInstance().logLine("New Contact Sync Job", "Response Size: " + singleResponse.getContacts().size());
                        mContactsManager.updateAlrerelInfo(singleResponse.getContacts());
                    }
                    FileLogger.getInstance().logLine("New Contact Sync Job", "Syncing Done");
                    // Each sent uuid is marked synced whether or not the reply listed it; a
                    // SQLException is only printed, so the reload and the preference update still
                    // run.
                    try {
                        final Dao contactDao = DBHelper.getDao(new AlrerelContact());
                        contactDao.callBatchTasks(new Callable<Object>() {
                            @Override
                            public Object call() throws Exception {
                                for (ContactRequest contactRequest : mContactRquestList) {
                                    contactDao.updateRaw("update alrerel_contacts SET synced=1 WHERE uuid =?", contactRequest.getUuid());
                                }
                                return null;
                            }
                        });
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // Starts the reload and returns at once; onRun does not wait for it to finish.
                    reloadContactsAndNotifyUi();
                    PrefHelper.setUnsyncedContactsTriggered();
                }
                break;
        }

        // Runs in both modes, and also when SINGLE had an empty list and sent nothing.
        ContactsManager.fixDuplicates(DBHelper.getWriteableDatabase(), true);
    }


    private void checkForAvatar(List<ContactsSyncResponse> contacts) {
        for (ContactsSyncResponse response : contacts) {
            if (response.isAvatar()) {
                //TODO load avatar
                loadAvatar(response.getAlrerelId());
            }
        }
    }

    private void loadAvatar(String alrerelId) {
    }

    /**
     * Builds one request per contact read from the database, or returns an empty list once the
     * contacts-synced preference is set; it uses neither the job's list nor its mode.
     */
    public List<ContactRequest> getAllSyncRequest() {
        List<ContactRequest> contactRequests = Lists.newArrayList();
        if (!PrefHelper.isContactsSynced()) {
            List<AlrerelContact> allAlrerelContacts = mContactsManager.fetchContactsFromDB();
            List<ContactRequest> allContactRequests = Lists.newArrayList();
            for (AlrerelContact alrerelContact : allAlrerelContacts) {
                ContactRequest request = ContactRequest.create(alrerelContact);
                allContactRequests.add(request);
            }
            Timber.d("size of contact request" + allContactRequests.size());
            contactRequests = allContactRequests;
        }
        return contactRequests;
    }

    /**
     * Marks the id range first, then asks the manager whether every contact is synced; only then
     * does it set the synced preference, clear the sync-job flag and hand the full list to
     * ContactsController.
     */
    private void updateSyncedInDb() {
        Timber.d("^^^ start size------>" + startId);
        Timber.d("^^^ end size------>" +endId);
        mContactsManager.markContactsSynced(startId, endId);

        if (mContactsManager.areContactsSynced()) {
            Timber.d("^^^ Contact syncing is done##############################################");

            PrefHelper.markContactsSynced(true);

            PrefHelper.setContactSyncJob(false);
            List<AlrerelContact> contacts =  mContactsManager.getAllContacts();
            ContactsController.instance().setContacts(contacts);
        }
    }

    /**
     * LocalBroadcastManager delivers the intent only inside this app's process.
     */
    private void sendBroadCastToLoader() {
        Context context = AlrerelApp.getContext();
        LocalBroadcastManager.getInstance(context).sendBroadcast(IntentFactory.contactSynced());
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        // Starts from retry and narrows it only for a RetrofitError that carries a response: 404
        // is neither below 400 nor above 499, so it is not retried, while a 500 or a network error
        // with no response is retried.
        RetryConstraint retryConstraint = new RetryConstraint(true);
        if (throwable instanceof RetrofitError) {
            RetrofitError re = (RetrofitError) throwable;
            // client errors (4xx) are not retried
            if (re.getResponse() != null) {
                int status = re.getResponse().getStatus();
                retryConstraint.setRetry(status < 400 || status > 499);
            }
        }
        return retryConstraint;
    }


    protected void reloadContactsAndNotifyUi() {

        // Company contacts load in the background; continueWith runs the contact load even if that
        // first step failed, and onSuccess sends contactJoined only if the contact load succeeded.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return ContactsController.instance().loadCompanyContactsFromDB();
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                return ContactsController.instance().loadContactsFromDB();
            }
        }).onSuccess(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.contactJoined());
                return null;
            }
        });
    }

}
