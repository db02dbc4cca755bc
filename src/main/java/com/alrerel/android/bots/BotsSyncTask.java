/*
 * Fetches bots page by page from the server API and stores each bot, its actions and a matching
 * contact, posting progress events and recording a sync state. perform fetches a page by number
 * and size, onPageProcessed stores it, and onUnExpectedError records failure. mFailed persists
 * across pages, so once one bot fails, the state stays "Failed" for the rest of the run.
 */
package com.alrerel.android.bots;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.PaginatedSync;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.events.BotSyncProgressEvent;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.bots.Bot;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.response.model.BotsResponse;
import com.alrerel.android.response.model.PaginatedResponse;
import com.alrerel.android.utils.PrefHelper;
import com.j256.ormlite.dao.Dao;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.List;

import retrofit.RetrofitError;

import timber.log.Timber;

public class BotsSyncTask extends PaginatedSync {
    /**
     * Set when any bot in this sync could not be stored; later pages then keep the state failed.
     */
    private boolean mFailed;

    public BotsSyncTask() {
    }

    /**
     * Unchecked cast: the type the caller expects must be what getBots actually returns.
     */
    @Override
    public <T extends PaginatedResponse> T perform(int pageNo, int maxPerPage) throws RetrofitError {
        return (T)AlrerelApp.getApi().getBots(pageNo, maxPerPage);
    }

    @Override
    public void onBeforeStart(int totalExpected) {
    }

    /**
     * Each bot is saved on its own; an exception on one sets mFailed, skips its progress event and
     * moves on to the next.
     */
    @Override
    public void onPageProcessed(PaginatedResponse response) {
        BotsResponse botsResponse = (BotsResponse)response;
        List<Bot> entries = botsResponse.getBots();
        int currentEntryIndex = 0;
        try {
            int totalRowsUpdated = 0;
            for (Bot entry : entries) {
                try {
                    Dao<Bot, ?> botDao = DBHelper.getDao(Bot.class);
                    // The first write gives the bot a row id; an empty foreign collection is then
                    // attached, the response's actions are added to it and the bot is saved again.
                    Dao.CreateOrUpdateStatus status = botDao.createOrUpdate(entry);
                    botDao.assignEmptyForeignCollection(entry, "botActions");
                    for (Bot.BotAction botAction : entry.getActions()) {
                        entry.setBotActions(botAction);
                    }
                    DBHelper.createOrUpdate(entry);
                    AlrerelContact contact = BotsManager.getInstance().getAlrerelContact(entry);
                    ContactsManager.getInstance().addOrEditContactToDB(contact);
                    // Counts only the rows changed by the first write.
                    int updated = status.getNumLinesChanged();
                    totalRowsUpdated += updated;
                    // Progress is counted per page; for example, the third bot stored from a
                    // 10-bot page posts 3 of 10.
                    updateProgress(++currentEntryIndex, entries.size());
                } catch (Exception e) {
                    e.printStackTrace();
                    mFailed = true;
                }
            }
            // Written after every page, so the stored state reflects the pages processed so far.
            PrefHelper.setBotsSyncState (mFailed ? "Failed" : "Done");
            Timber.d("Total entries: " + entries.size() + " TotalRowsUpdated: " + totalRowsUpdated);
        } catch (Exception e) {
            e.printStackTrace();
            onUnExpectedError(e);
        }

    }

    private void updateProgress(int current, int total) {
        EventBus.getDefault().post(new BotSyncProgressEvent(current, total));
    }

    @Override
    public void onUnExpectedError(Throwable error) {
        Timber.d("DefaultBots sync state failed");
        PrefHelper.setBotsSyncState ("Failed");
    }
}
