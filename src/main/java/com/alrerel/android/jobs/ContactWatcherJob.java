package com.alrerel.android.jobs;

import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.contacts.DeviceContactsWatcher;
import com.alrerel.android.utils.PrefHelper;
import com.birbit.android.jobqueue.Params;

import timber.log.Timber;

/**
 * Finds changes in the device's contacts and, if every contact is then synced, sets the same flags
 * as ContactSyncJob's finish step.
 */
public class ContactWatcherJob extends AbstractJob {

  public static final int PRIORITY = 1;

  public ContactWatcherJob() {
    // Plain Params: no network needed, not persisted and not in the DEVICE-INIT group, so it is
    // not ordered behind the device-init jobs.
    super(new Params(PRIORITY));
  }

  @Override
  public void onRun() throws Throwable {
    Timber.d("### New Contact :: Starting Contact Watcher Process");
    DeviceContactsWatcher deviceContactsWatcher = new DeviceContactsWatcher();
    deviceContactsWatcher.identifyDelta();
    // The synced flags are only ever set here, never cleared.
    if (ContactsManager.getInstance().areContactsSynced()) {
      Timber.d("^^^ Contact syncing is done##############################################");
      PrefHelper.markContactsSynced(true);
      PrefHelper.setContactSyncJob(false);
    }
  }
}
