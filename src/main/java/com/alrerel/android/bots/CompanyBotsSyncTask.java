/*
 * Fetches the company's bots from the API one page at a time, stores each bot and its actions in
 * the local database, turns each bot into a contact, and records the outcome in preferences.
 * perform fetches a page and onPageProcessed stores it, while onBeforeStart broadcasts a start
 * intent. mBotWriteFailed is shared across pages and never reset, so after one bot fails, every
 * later page also records the sync state as "Failed".
 */
package com.alrerel.android.bots;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.common.PaginatedSync;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.events.BotSyncProgressEvent;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.bots.Bot;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.response.model.CompanyBotsResponse;
import com.alrerel.android.response.model.PaginatedResponse;
import com.alrerel.android.utils.Lists;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.j256.ormlite.dao.Dao;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.List;

import retrofit.RetrofitError;

import timber.log.Timber;

/**
 * Sync task to fetch Company bots.
 */
public class CompanyBotsSyncTask extends PaginatedSync {

  String mCompanyId;

  /**
   * Set when any bot in this sync could not be stored.
   */
  private boolean mBotWriteFailed;

  public CompanyBotsSyncTask(String companyId) {
    this.mCompanyId = companyId;
  }

  /**
   * The unchecked cast hands back whatever the API returns, and onPageProcessed then casts it to
   * CompanyBotsResponse.
   */
  @Override public <T extends PaginatedResponse> T perform(int nextPage, int perPage)
      throws RetrofitError {
    return (T) AlrerelApp.getApi().getCompanyBots(nextPage, perPage);
  }

  @Override public void onBeforeStart(int perPage) {
    Ui.sendBroadcast(getContext(), IntentFactory.botSyncStarted());
  }

  /**
   * Errors for a single bot are caught inside the loop, so the other bots on the page are still
   * stored. The contacts gathered for the whole page are then written in one batch.
   */
  @Override public void onPageProcessed(final PaginatedResponse response) {
    CompanyBotsResponse companyBotsResponse = (CompanyBotsResponse) response;
    List<Bot> entries = companyBotsResponse.getBots();
    try {
      List<AlrerelContact> alrerelContactList = Lists.newArrayList();
      int totalRowsUpdated = 0;
      for (Bot entry : entries) {
        try {
          // The first createOrUpdate gives the bot its stored row, so the empty botActions
          // collection assigned next can link the actions added to it before the bot is saved
          // again.
          Dao<Bot, ?> dao = DBHelper.getDao(Bot.class);
          Dao.CreateOrUpdateStatus status = dao.createOrUpdate(entry);
          dao.assignEmptyForeignCollection(entry, "botActions");
          for (Bot.BotAction botAction : entry.getActions()) {
            entry.setBotActions(botAction);
          }
          DBHelper.createOrUpdate(entry);
          AlrerelContact contact = BotsManager.getInstance().getAlrerelContact(entry);
          alrerelContactList.add(contact);
          // Only the first save's changed-row count is summed, and the total is used only for the
          // log line.
          int updated = status.getNumLinesChanged();
          totalRowsUpdated += updated;
        } catch (Exception e) {
          mBotWriteFailed = true;
          e.printStackTrace();
        }
      }
      int processed = ContactsManager.getInstance().createOrUpdateCompanyContacts(alrerelContactList, false);
      // Both flags are set after every page only while no bot in this sync has failed; otherwise,
      // or if an earlier step threw, the sync state is recorded as failed.
      if (mBotWriteFailed) {
        PrefHelper.setCompanyBotsSyncState("Failed");
      } else {
        PrefHelper.setCompanyBotsSyncState("Done");
        PrefHelper.setBotsResyncForBotTypeDone("Done");
      }
      Timber.d("Total entries: " + entries.size() + " TotalRowsUpdated: " + totalRowsUpdated);
      Timber.d("Total bots added to contact database: " + processed);
    } catch (Exception e) {
      e.printStackTrace();
      onUnExpectedError(e);
    }
  }

  /**
   * Posts page progress on the default EventBus for subscribers.
   */
  private void updateProgress(int currentPage, int totalPages) {
    EventBus.getDefault().post(new BotSyncProgressEvent(currentPage, totalPages));
  }

  /**
   * Records the failed sync state in preferences so it can be read after the task ends.
   */
  @Override public void onUnExpectedError(final Throwable throwable) {
    Timber.d("CompanyBots sync state failed");
    PrefHelper.setCompanyBotsSyncState("Failed");
  }
}
