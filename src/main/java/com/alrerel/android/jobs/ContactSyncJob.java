package com.alrerel.android.jobs;

import android.support.annotation.NonNull;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.contacts.ContactsSyncManager;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.events.ContactSyncProgressEvent;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.request.model.ContactRequest;
import com.alrerel.android.request.model.ContactRequestWrapper;
import com.alrerel.android.response.model.ContactSyncResponseWrapper;
import com.alrerel.android.response.model.ContactsSyncResponse;
import com.alrerel.android.stats.StatsManager;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.birbit.android.jobqueue.RetryConstraint;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Uploads the device's contacts to the server in pages, merges the returned account info into the
 * local contacts and marks each page as synced. onRun chains the steps: prepare requests, then per
 * page call the API, process the response and mark the range of ids; then remove duplicates and
 * finish. Sync stats, a progress event per returned contact and start and end broadcasts report
 * progress. Start and end times are stored in UTC.
 */
public class ContactSyncJob extends AbstractDeviceInitJob {

  private ContactsManager getContactsManager() {
    return ContactsManager.getInstance();
  }

  @Override
  public void onRun() throws Throwable {
    // The start broadcast is sent before any work, so listeners see it even when preparing the
    // requests throws.
    Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.contactSyncStarted());
    PrefHelper.setSyncTime("CONTACTS_SYNC_START_TIME",
        Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
    List<ContactRequest> requests = ContactsSyncManager.getInstance().prepareContactsSyncRequests();

    int count = requests.size();

    StatsManager.getInstance().updateSyncStats("contacts_to_sync", count);

    // Pages hold at most 1000 requests; for example 2500 requests give pages of 1000, 1000 and
    // 500, each sent in its own API call.
    final List<List<ContactRequest>> lists = Lists.partition(requests, 1000);
    for (List<ContactRequest> page : lists) {
      ContactSyncResponseWrapper response = AlrerelApp.getApi().syncContacts(new ContactRequestWrapper(page));
      processResponse(response);
      StatsManager.getInstance().updateSyncStats("contacts_synced", page.size());
      // A page is marked synced only after its response has been processed, so a throw on a later
      // page leaves earlier pages marked.
      updateSyncedState(getPosition(page));
    }
    // Duplicate removal runs once over the whole database after all pages, not per page.
    ContactsManager.fixDuplicates(DBHelper.getWriteableDatabase(), true);
    onDoneSyncing();
    PrefHelper.setSyncTime("CONTACTS_SYNC_END_TIME",
        Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
  }

  private void updateProgress(int cur, int total) {
    EventBus.getDefault().post(new ContactSyncProgressEvent(cur, total));
  }

  private void processResponse(ContactSyncResponseWrapper response) {
    // A null response or one without contacts skips processing, and the page is still marked
    // synced by onRun.
    if (response == null || !response.hasContacts())
      return;

    int count = response.getContacts() != null ? response.getContacts().size() : 0;
    int cur = 0;

    for (ContactsSyncResponse resp : response.getContacts()) {
      // The Alrerel email or phone fills only a missing value; an existing email or phone is kept.
      if (resp.getAlrerel_email() != null && resp.getEmail() == null) {
        resp.setEmail(resp.getAlrerel_email());
      }
      if (resp.getAlrerel_phone() != null && resp.getPhone() == null) {
        resp.setPhone(resp.getAlrerel_phone());
      }
      cur++;
      updateProgress(cur, count);
    }

    // The list passed on has had email and phone filled in by the loop above.
    getContactsManager().updateAlrerelInfo(response.getContacts());
  }

  private void updateSyncedState(ContactPosition pos) {
    getContactsManager().markContactsSynced(pos.start, pos.end);
  }

  /**
   * Sets the synced and job flags, reloads every contact into ContactsController and then
   * broadcasts that contacts were synced.
   */
  private void onDoneSyncing() {
    Timber.d("^^^ Contact syncing is done##############################################");
    PrefHelper.markContactsSynced(true);
    PrefHelper.setContactSyncJob(false);
    ContactsController.instance().setContacts(getContactsManager().getAllContacts());

    Ui.sendBroadcast(AlrerelApp.getContext(),IntentFactory.contactSynced());
  }

  // return RetryConstraint
  @Override
  protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
    // Failures are never retried; the contacts synced flag stays unchanged because onDoneSyncing
    // was not reached.
    return new RetryConstraint(false);
  }


  /**
   * Takes the ids of the first and last request as the range to mark synced; for a page whose
   * requests have ids 5 through 1004 that is start 5, end 1004.
   */
  public static ContactPosition getPosition(List<ContactRequest> contacts) {
    ContactPosition cp = new ContactPosition();
    try {
      cp.start = FluentIterable.from(contacts).first().get().getId();
      cp.end = FluentIterable.from(contacts).last().get().getId();
    } catch (Throwable t) {
      timber.log.Timber.e(t, "No Contacts");
    }

    return cp;
  }

  static class ContactPosition {
    long start = 0;
    long end = 0;
  }
}
