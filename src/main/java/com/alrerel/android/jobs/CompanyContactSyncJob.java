package com.alrerel.android.jobs;

import android.text.TextUtils;

import com.alrerel.android.contacts.CompanyContactSyncTask;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.utils.PrefHelper;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Syncs the current user's company contacts as an ordered device-init job, recording UTC start and
 * end times in preferences.
 */
public class CompanyContactSyncJob extends AbstractDeviceInitJob {

  @Override
  public void onRun() throws Throwable {
    // Runs only for a user with an email and a company id, and only when no company sync is
    // flagged as running.
    if (canSyncCompanyContacts()) {
      PrefHelper.setCompanyContactSyncJob(true);
      // The finally clears the running flag even when the task throws, so the next job is not
      // blocked; the end time is written only on success.
      try {
        // The company's users are fetched page by page between the start and end times (UTC).
        PrefHelper.setSyncTime("COMPANY_CONTACTS_SYNC_START_TIME",
            Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
        new CompanyContactSyncTask(getCompanyId(), true).doSync(100);
        PrefHelper.setSyncTime("COMPANY_CONTACTS_SYNC_END_TIME",
            Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
      } finally {
        PrefHelper.setCompanyContactSyncJob(false);
      }
    }
  }

  private AlrerelContact getSelf() {
    return ProfileManager.getInstance().getCurrentUserForMessaging(false);
  }

  /**
   * The company id is stored as a String; canSyncCompanyContacts has already checked it is not
   * empty before this parses it.
   */
  private long getCompanyId() {
    return Long.parseLong(getSelf().getCompanyId());
  }

  private boolean canSyncCompanyContacts() {
    AlrerelContact self = getSelf();
    boolean contactSyncing = PrefHelper.isCompanyContactsSyncing();
    String email = self.getFirstEmail();
    String companyId = self.getCompanyId();

    // All three checks must pass; for example an empty email skips the sync even when a company id
    // is set.
    return !TextUtils.isEmpty(email) && !contactSyncing && !TextUtils.isEmpty(companyId);
  }
}
