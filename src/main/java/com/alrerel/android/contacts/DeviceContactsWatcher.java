/*
 * Finds contacts on the device that have no equal row in the local database, stores those whose
 * raw contact id is not yet known, and queues one server job to send them. identifyDelta reads
 * both lists through ContactsManager and takes the set difference. For each differing contact it
 * looks for a stored row with the same raw contact id, and only contacts with no such row are
 * written and queued. The in-memory address-book list in ContactsController is then reloaded, and
 * any Throwable from these steps is logged and swallowed.
 */
package com.alrerel.android.contacts;

import android.content.Context;
import android.os.Build;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.jobs.NewContactSyncJob;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.request.model.ContactRequest;
import com.alrerel.android.utils.Utils;
import com.birbit.android.jobqueue.JobManager;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;

import timber.log.Timber;

public class DeviceContactsWatcher {

    public DeviceContactsWatcher() {
        Timber.d("Build Version: " + Build.VERSION.SDK_INT);
    }

    Context mContext = AlrerelApp.getContext();

    /**
     * Entry point
     */
    public void identifyDelta() {

        try {

            ContactsManager manager = ContactsManager.getInstance();

            final List<AlrerelContact> deviceContacts = manager.fetchContactsFromDevice();
            final List<AlrerelContact> localContacts = manager.fetchContactsFromDB();


            // Both lists are copied into hash sets so the difference below is taken by value
            // equality rather than by list position.
            HashSet<AlrerelContact> lhsContacts = new HashSet<>(deviceContacts);
            HashSet<AlrerelContact> rhsContacts = new HashSet<>(localContacts);
            HashSet<AlrerelContact> changedContacts = Sets.newHashSet();

            // Set membership uses AlrerelContact's equals and hashCode, so every device contact
            // without an equal local row ends up here.
            Sets.difference(lhsContacts, rhsContacts).copyInto(changedContacts);

            final List<AlrerelContact> newOrUpdatedContacts = Lists.newArrayList();
            Iterables.addAll(newOrUpdatedContacts, changedContacts);

            List<AlrerelContact> syncAddList = Lists.newArrayList();
            List<AlrerelContact> syncEditList = Lists.newArrayList();

            for (AlrerelContact contact : newOrUpdatedContacts) {

                // A differing contact that already has a row with this raw contact id is not
                // written again here; only unknown raw ids count as new.
                AlrerelContact contactByIdAndType = manager.getContactByRawContactId(contact.getRawContactId());

                if (contactByIdAndType == null) {

                    // The synced flag and a fresh GUID are set before the write so the stored row
                    // carries them and can be found again by that GUID.
                    contact.setSynced(true);
                    contact.setUuid(Utils.generateGUID());

                    manager.addOrEditContactToDB(contact);

                    // Re-reading by GUID yields the contact as the database stored it; if the read
                    // returns null, that contact is stored but not sent.
                    AlrerelContact newContact = manager.getContactByUuid(contact.getUuid());

                    if (newContact != null) {
                        syncAddList.add(newContact);
                    }

                }
            }

            // A job is queued only when at least one new contact was stored.
            if (!syncAddList.isEmpty()) {
                syncNewContact(syncAddList);
            }


            // This reload also runs when nothing changed, but it is skipped if any earlier step
            // threw.
            ContactsController.instance().loadContactsFromDB();

        } catch (Throwable t) {
            // Catching Throwable keeps any failure, including database or job-queue errors, from
            // leaving identifyDelta.
            Timber.e(t, "### Something broke...");
            t.printStackTrace();
        }
    }

    /**
     * Add contact to Remote Server
     */
    private void syncNewContact(List<AlrerelContact> contacts) {

        Timber.d("### Adding new contacts");

        // Each contact becomes one ContactRequest, in the order of the list passed in.
        List<ContactRequest> syncableList = Lists.newArrayList();


        for (AlrerelContact contact : contacts) {
            syncableList.add(ContactRequest.create(contact));
        }

        Timber.d("### Syncable list length: %s", syncableList.size());

        JobManager jobManager = AlrerelApp.getJobManager();
        // The whole batch goes into a single NewContactSyncJob instead of one job per contact.
        jobManager.addJob(new NewContactSyncJob(syncableList, NewContactSyncJob.Criteria.SINGLE, 0L, 0L));
    }

}
