/*
 * Single shared helper that turns stored contacts into ContactRequest objects and queues
 * NewContactSyncJob background jobs to send them. Contacts read from the database are sorted by
 * ascending id first, and the request list is split into batches of at most 1000, each becoming
 * one job that records the first and last request id in its batch. saveContacts copies contacts
 * into the device database once, guarded by a preference. getInstance refreshes a static context
 * on every call.
 */
package com.alrerel.android.contacts;

import android.content.Context;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.jobs.NewContactSyncJob;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.request.model.ContactRequest;
import com.alrerel.android.utils.FileLogger;
import com.alrerel.android.utils.PrefHelper;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.List;

import javax.annotation.Nullable;

import timber.log.Timber;

public class ContactsSyncManager {

    /**
     * Created eagerly when the class loads, so every getInstance call returns the same object.
     */
    private static final ContactsSyncManager contactsSyncManager = new ContactsSyncManager();
    private ContactsManager mContactsManager;
    private static Context mContext;

    private ContactsSyncManager() {
        mContactsManager = ContactsManager.getInstance();
    }

    public static ContactsSyncManager getInstance() {
        // The static context is overwritten on each call rather than set once.
        mContext = AlrerelApp.getContext();
        return contactsSyncManager;
    }

    /**
     * Acts only while the preference reports contacts not yet stored; an exception while storing
     * is printed and the method returns normally.
     */
    public static void saveContacts() {
        Timber.e("^^^ is contacts stored in db---------->" + PrefHelper.isContactStoredInDb());
        if (!PrefHelper.isContactStoredInDb()) {
            List<AlrerelContact> alrerelContacts = ContactsManager.getInstance().getAllContacts();
            Timber.d("^^^ size of contacts stroing in db--->" + alrerelContacts.size());
            try {
                ContactsManager.getInstance().storeContactsToDeviceDB(alrerelContacts);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Timber.d("^^^ saving contacts in db");
        }
    }

    /**
     * Sort key used with Ordering.natural(), giving ascending contact ids.
     */
    private static final Function<AlrerelContact, Long> SORT_BY_ID = new Function<AlrerelContact, Long>() {
        @Nullable
        @Override
        public Long apply(AlrerelContact input) {
            return input.getId();
        }
    };

    /**
     * Runs saveContacts before reading, so contacts stored during this call are included in the
     * requests.
     */
    public List<ContactRequest> prepareContactsSyncRequests() {
        saveContacts();
        List<AlrerelContact> contacts = mContactsManager.getRawContactsFromDBForContactSync(null);
        // sortedCopy returns a new list and leaves the fetched one unchanged.
        contacts = Ordering.natural().onResultOf(SORT_BY_ID).sortedCopy(contacts);
        List<ContactRequest> contactRequestList = Lists.newArrayList();
        if (!contacts.isEmpty()) {
            for (AlrerelContact alrerelContact : contacts) {
                contactRequestList.add(ContactRequest.create(alrerelContact));
            }
            // This transform replaces the list built just above: null contacts are skipped, null
            // requests are filtered out, and the result is an immutable list. With no contacts,
            // the empty mutable list is returned instead.
            contactRequestList = FluentIterable
                    .from(contacts)
                    .transform(new Function<AlrerelContact, ContactRequest>() {
                        @Nullable
                        @Override
                        public ContactRequest apply(@Nullable AlrerelContact input) {
                            ContactRequest cr = null;
                            if (input != null) {
                                cr = ContactRequest.create(input);
                            }
                            return cr;
                        }
                    })
                    .filter(Predicates.notNull())
                    .toList();
        }
        return contactRequestList;
    }

    public void getContactsFromDbAndSync() {
        List<AlrerelContact> allAlrerelContacts = mContactsManager.fetchContactsFromDB();
        allAlrerelContacts = Ordering.natural().onResultOf(SORT_BY_ID).sortedCopy(allAlrerelContacts);
        List<ContactRequest> contactRequestList = Lists.newArrayList();
        Timber.d("All contacts size-->" + allAlrerelContacts.size());
        // With nothing stored, contacts are marked synced and no job is queued.
        if (allAlrerelContacts.isEmpty()) {
            PrefHelper.markContactsSynced(true);
        } else {
            FileLogger.getInstance().logLine("Starting", "All Contacts Size: " + allAlrerelContacts.size());
            for (AlrerelContact alrerelContact : allAlrerelContacts) {
                contactRequestList.add(ContactRequest.create(alrerelContact));
            }
            FileLogger.getInstance().logLine("Created Request", "No of contacts: " + contactRequestList.size());
            startContactSyncJob(contactRequestList);
        }
    }

    /**
     * Unlike getContactsFromDbAndSync, this neither sorts by id nor checks for an empty list. With
     * zero contacts the job flag is still set, but the partition is empty and no job is queued.
     */
    public void getUnSyncedContactsFromDbAndSync() {
        List<AlrerelContact> allAlrerelContacts = mContactsManager.fetchUnSyncedContactsFromDB();
        FileLogger.getInstance().logLine("Starting - Unsynced", "All Unsynced Size: " + allAlrerelContacts.size());
        List<ContactRequest> contactRequestList = Lists.newArrayList();
        Timber.d("^^^ All unsynced contacts size-->" + allAlrerelContacts.size());
        FileLogger.getInstance().logLine("Created Request - Unsynced", "No of contacts: " + contactRequestList.size());
        for (AlrerelContact alrerelContact : allAlrerelContacts) {
            contactRequestList.add(ContactRequest.create(alrerelContact));
        }
        startContactSyncJob(contactRequestList);
    }

    /**
     * The flag is set before any job is queued. Lists.partition makes consecutive batches of 1000,
     * so 2500 requests give jobs of 1000, 1000 and 500.
     */
    private void startContactSyncJob(List<ContactRequest> requestList) {
        Timber.d("^^^ startContactSyncJob :: In here Count: %s", requestList.size());
        PrefHelper.setContactSyncJob(true);
        for (List<ContactRequest> list : Lists.partition(requestList, 1000)) {
            Timber.d("^^^ Marking Sync Job: batch size: %s", list.size());
            startBackGroundJob(list);
        }
    }

    /**
     * Lists.partition never yields an empty batch, so index 0 and the last index both exist. For a
     * batch of 1000, size is 999 and endId comes from the request at index 999. The ids mark a
     * range only when the list was sorted by id first.
     */
    private void startBackGroundJob(List<ContactRequest> firstFewSync) {
        Timber.d("^^^ Marking Starting background job...");
        long startId = firstFewSync.get(0).getId();
        int size = firstFewSync.size() - 1;
        long endId = firstFewSync.get(size).getId();
        NewContactSyncJob job = new NewContactSyncJob(firstFewSync, NewContactSyncJob.Criteria.ALL, startId, endId);
        AlrerelApp.getJobManager().addJobInBackground(job);
    }
}
