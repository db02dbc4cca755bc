/*
 * Watches the device contact list and keeps the app's stored contacts and server sync in step with
 * it. The constructor sets a strategy that registers this observer on the contacts URI. Each
 * change with a non-empty URI is debounced per URI for 5000 ms before a ContactWatcherJob is
 * queued. refreshContacts compares device contacts with stored ones, renames changed contacts and
 * their conversations, stores new contacts, and queues new and update sync jobs. The static
 * helpers build request lists and hand them to the job manager.
 */
package com.alrerel.android.contacts;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.jobs.ContactWatcherJob;
import com.alrerel.android.jobs.DeleteContactSyncJob;
import com.alrerel.android.jobs.NewContactSyncJob;
import com.alrerel.android.jobs.UpdateContactSyncJob;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.request.model.ContactRequest;
import com.alrerel.android.request.model.ContactRequestWrapper;
import com.alrerel.android.request.model.DeleteContact;
import com.alrerel.android.request.model.DeleteContactRequest;
import com.alrerel.android.utils.AppUtils;
import com.alrerel.android.utils.DebounceExecutor;
import com.alrerel.android.utils.DebouncerStore;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Utils;
import com.birbit.android.jobqueue.JobManager;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import timber.log.Timber;

public class DeviceContactsObserver extends ContentObserver {

    private Context mContext;
    private ContactChangeDetectorStrategy mStrategy;

    /**
     * Keyed by URI string, so each URI gets its own debouncer across repeated changes.
     */
    private DebouncerStore<String> mStore = new DebouncerStore<>();

    /**
     * Strategy whose three methods all do nothing.
     */
    class ContactChangeDetector implements ContactChangeDetectorStrategy {

        @Override
        public void startWatching() {
            // no op
        }

        @Override
        public void onChange(Uri uri) {
            // no op
        }

        @Override
        public void stopWatching() {
            // no-op
        }
    }

    /**
     * Strategy that registers the outer observer with the content resolver and can run the same
     * diff-and-store pass as refreshContacts. That pass queues only new contacts, never updates.
     */
    class ContactChangeDetectorJellyBean implements ContactChangeDetectorStrategy {

        DeviceContactsObserver mObserver;

        ContactChangeDetectorJellyBean(DeviceContactsObserver observer) {
            mObserver = observer;
            Timber.e("Jelly bean change detector initialized...");
        }

        @Override
        public void startWatching() {
            Timber.e("Start watching called...");
            // False for notifyForDescendants means changes reported only on child URIs of
            // Contacts.CONTENT_URI are not delivered.
            mContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                    false, mObserver);
        }

        @Override
        public void onChange(Uri uri) {
            // A null URI does nothing.
            if (uri != null) {
                Timber.d("URI received on change: %s %s %s", uri.getAuthority(), uri.getHost(), uri.getPath());
                Timber.e("URI onChange: ", uri);
                try {
                    ContactsManager manager = ContactsManager.getInstance();
                    List<AlrerelContact> deviceContacts = manager.fetchContactsFromDevice();
                    List<AlrerelContact> localContacts = manager.fetchContactsFromDB();

                    Timber.d("Size ==> local: %d, device: %d", localContacts.size(), deviceContacts.size());

                    // The difference keeps device contacts with no equal stored record, so what
                    // counts as changed rests on AlrerelContact equals and hashCode.
                    HashSet<AlrerelContact> lhsContacts = Sets.newHashSet(deviceContacts);
                    HashSet<AlrerelContact> rhsContacts = Sets.newHashSet(localContacts);

                    HashSet<AlrerelContact> changedContacts = Sets.newHashSet();
                    // Sets.difference returns a live view, so it is copied into a separate set
                    // before iteration.
                    Sets.difference(lhsContacts, rhsContacts).copyInto(changedContacts);

                    List<AlrerelContact> newOrUpdatedContacts = Lists.newArrayList();

                    Iterables.addAll(newOrUpdatedContacts, changedContacts);

                    Timber.e("New/Updated size: %s", newOrUpdatedContacts.size());

                    List<AlrerelContact> syncAddList = Lists.newArrayList();
                    List<AlrerelContact> syncUpdateList = Lists.newArrayList();

                    // Traverse through all the changed contacts.
                    for (AlrerelContact contact : newOrUpdatedContacts) {
                        Timber.e(contact.toDeviceContactString());
                        Timber.e(contact.toLocalContactString());
                        // Matching uses the raw contact id, not equality, so a changed device
                        // contact is linked back to its stored record.
                        AlrerelContact existingContact = manager.getContactByRawContactId(contact.getRawContactId());
                        // if the contact already exists, then update the name.
                        if (existingContact != null && !existingContact.getDisplayName().equals(contact.getDisplayName())) {
                            existingContact.setDisplayName(contact.getDisplayName());
                            manager.addOrEditContactToDB(existingContact);
                            // The one-to-one conversation found by layer id with secret false gets
                            // the new name too, so the chat title follows the contact.
                            Conversation conv = ConversationManager.getInstance()
                                    .getConversationByLayerIdAndSecret(existingContact.getLayerId(), false);
                            if (conv != null) {
                                conv.setConvName(contact.getDisplayName()); // update the conv name also
                                DBHelper.update(conv);
                            }
                        } else if (existingContact == null) { // if the contact does not exist, add it to the DB

                            // add to DB first
                            contact.setUuid(Utils.generateGUID());
                            manager.addOrEditContactToDB(contact);

                            // get the same contact again ... to retrieve the stored record.
                            AlrerelContact newContact = manager.getContactByUuid(contact.getUuid());

                            // add it to sync queue
                            syncAddList.add(newContact);
                        }
                    }

                    // Only newly stored contacts are queued here; renamed ones stay local.
                    if (!syncAddList.isEmpty()) {
                        syncNewContact(syncAddList);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        @Override
        public void stopWatching() {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
        }
    }

    /**
     * Whatever the SDK level, mStrategy always ends as a ContactChangeDetectorJellyBean bound to
     * this observer, because the last assignment is unconditional.
     */
    public DeviceContactsObserver(Context context, Handler handler) {
        super(handler);
        mContext = context;
        Timber.d("Build Version: " + Build.VERSION.SDK_INT);
        if (AppUtils.hasJellyBeanMR2()) {
            mStrategy = new ContactChangeDetectorJellyBean(this);
        } else if(AppUtils.hasJellyBean()) {
            mStrategy = new ContactChangeDetectorJellyBean(this);
        }
        mStrategy = new ContactChangeDetectorJellyBean(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        // Passing null means the two-argument version ignores the change, so only callbacks that
        // deliver a URI trigger work.
        onChange(selfChange, null);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        if (uri != null && !TextUtils.isEmpty(uri.toString())) {
            if (mStrategy != null) {
                DebounceExecutor executor = mStore.registerOrGetDebouncer(uri.toString());
                // Changes to the same URI share one debouncer with a 5000 ms window. The queued
                // ContactWatcherJob runs in the job manager, not on this observer's handler.
                executor.debounce(5000L, new Runnable() {
                    @Override
                    public void run() {
                        AlrerelApp.getJobManager().addJobInBackground(new ContactWatcherJob());
                    }
                });
            }
        }
    }

    /**
     * Refreshes contacts while flagging that duplicate contacts are being fixed.
     */
    @Deprecated
    public static void fixDuplicateContacts() {
        // refreshContacts catches every Throwable, so the flag is always reset and the fixed flag
        // set, even when the refresh fails.
        PrefHelper.setFixingDuplicates(true);
        ContactsManager.getInstance();

        refreshContacts();
        PrefHelper.setFixingDuplicates(false);
        PrefHelper.setFixedDuplicateContacts(true);
    }

    /**
     * Marks duplicate contacts as fixed.
     */
    public static void fixDuplicateContactsNew() {
        // Sets the same flags as fixDuplicateContacts without a refresh between them, so the
        // in-progress flag is true only briefly.
        PrefHelper.setFixingDuplicates(true);
        ContactsManager.getInstance();

        PrefHelper.setFixingDuplicates(false);
        PrefHelper.setFixedDuplicateContacts(true);
    }

    /**
     * The same diff-and-store pass as the JellyBean onChange, run on demand; renamed contacts are
     * also sent to the server. All errors are caught and printed.
     */
    public static void refreshContacts() {
        try {
        ContactsManager manager = ContactsManager.getInstance();
        List<AlrerelContact> deviceContacts = manager.fetchContactsFromDevice();
        List<AlrerelContact> localContacts = manager.fetchContactsFromDB();

        Timber.d("Size ==> local: %d, device: %d", localContacts.size(), deviceContacts.size());

        HashSet<AlrerelContact> lhsContacts = Sets.newHashSet(deviceContacts);
        HashSet<AlrerelContact> rhsContacts = Sets.newHashSet(localContacts);

        HashSet<AlrerelContact> changedContacts = Sets.newHashSet();
        Sets.difference(lhsContacts, rhsContacts).copyInto(changedContacts);

        List<AlrerelContact> newOrUpdatedContacts = Lists.newArrayList();

        Iterables.addAll(newOrUpdatedContacts, changedContacts);

        Timber.e("New/Updated size: %s", newOrUpdatedContacts.size());

        List<AlrerelContact> syncAddList = Lists.newArrayList();
        List<AlrerelContact> syncUpdateList = Lists.newArrayList();

        // Traverse through all the changed contacts.
        for (AlrerelContact contact : newOrUpdatedContacts) {
            AlrerelContact existingContact = manager.getContactByRawContactId(contact.getRawContactId());
            // if the contact already exists, then update the name.
            if (existingContact != null && !existingContact.getDisplayName().equals(contact.getDisplayName())) {
                existingContact.setDisplayName(contact.getDisplayName());
                manager.addOrEditContactToDB(existingContact);
                // Renamed contacts are also collected here for an update job, unlike in the
                // JellyBean strategy.
                syncUpdateList.add(existingContact);
                Conversation conv = ConversationManager.getInstance()
                        .getConversationByLayerIdAndSecret(existingContact.getLayerId(), false);
                if (conv != null) {
                    conv.setConvName(contact.getDisplayName()); // update the conv name also
                    DBHelper.update(conv);
                }
            } else if (existingContact == null) { // if the contact does not exist, add it to the DB

                // add to DB first
                contact.setUuid(Utils.generateGUID());
                manager.addOrEditContactToDB(contact);

                // get the same contact again ... to retrieve the stored record.
                AlrerelContact newContact = manager.getContactByUuid(contact.getUuid());

                // add it to sync queue
                syncAddList.add(newContact);
            }
        }

        // The job for new contacts is queued before the update job.
        if (!syncAddList.isEmpty()) {
            syncNewContact(syncAddList);
        }
        if (!syncUpdateList.isEmpty()) {
            syncUpdatedContact(syncUpdateList);
        }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void start() {
        if (mStrategy != null) {
            mStrategy.startWatching();
        }
    }

    public void stop() {
        if (mStrategy != null) {
            mStrategy.stopWatching();
        }
    }

    /**
     * Null contacts are skipped. The job uses Criteria.SINGLE with start and end ids of 0, unlike
     * the id ranges set by ContactsSyncManager. addJob inserts the job on the calling thread
     * rather than in the background.
     */
    private static void syncNewContact(List<AlrerelContact> alrerelContacts) {
        List<ContactRequest> syncableList = Lists.newArrayList();
        for (AlrerelContact contact : alrerelContacts) {
            if (contact != null) {
                syncableList.add(ContactRequest.create(contact));
            }
        }

        JobManager jobManager = AlrerelApp.getJobManager();
        jobManager.addJob(new NewContactSyncJob(syncableList, NewContactSyncJob.Criteria.SINGLE, 0, 0));
    }

    /**
     * Returns true only when at least one contact with synced false was found and queued; a query
     * error is printed and gives false.
     */
    public static boolean syncUnsyncedContacts() {
        boolean isSyncing = false;
        try {
            List<AlrerelContact> unSyncedContacts = DBHelper.getAllByFieldValue("synced", false, AlrerelContact.class);
            if (unSyncedContacts != null && !unSyncedContacts.isEmpty()) {
                syncNewContact(unSyncedContacts);
                isSyncing = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return isSyncing;
    }

    /**
     * No null check here; every contact is turned into a request and sent together in one wrapper
     * job.
     */
    private static void syncUpdatedContact(List<AlrerelContact> alrerelContacts) {
        List<ContactRequest> syncableList = Lists.newArrayList();
        for (AlrerelContact contact : alrerelContacts) {
            syncableList.add(ContactRequest.create(contact));
        }

        JobManager jobManager = AlrerelApp.getJobManager();
        jobManager.addJob(new UpdateContactSyncJob(new ContactRequestWrapper(syncableList)));
    }



    /**
     * Builds one DeleteContact per contact from its uuid alone and queues them all as a single
     * delete job.
     */
    private void syncDeleteContact(List<AlrerelContact> alrerelContacts) {
        List<DeleteContact> deletableList = Lists.newArrayList();
        for (AlrerelContact contact : alrerelContacts) {
            DeleteContact dc = new DeleteContact(contact.getUuid());
            deletableList.add(dc);
        }

        DeleteContactRequest request = new DeleteContactRequest(deletableList);

        JobManager jobManager = AlrerelApp.getJobManager();
        jobManager.addJob(new DeleteContactSyncJob(request));
    }

    /**
     * startWatching and stopWatching are paired with registering and unregistering, and start and
     * stop of the observer forward to them.
     */
    public interface ContactChangeDetectorStrategy {

        void startWatching();

        void onChange(Uri uri);

        void stopWatching();
    }
}
