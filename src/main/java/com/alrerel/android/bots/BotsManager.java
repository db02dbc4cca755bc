/*
 * Keeps the local database's bots, their actions and the contacts that mirror them in step with
 * bot data from the server. Callers use the one instance from getInstance: the sync methods only
 * queue background jobs, while the rest read or write through DBHelper and ORMLite builders.
 * enableBot inserts a new bot with its actions and a matching company contact, or, for a known
 * uuid, refreshes it through updateBotDetails, replaces its actions and clears its disabled flag.
 * The bulk removal methods delete actions before their bots, while deleteBotByUuid only disables
 * the bot, soft-deletes its contact and deletes its conversation.
 */
package com.alrerel.android.bots;

import android.content.Context;
import android.text.TextUtils;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.jobs.BotsSyncJob;
import com.alrerel.android.jobs.CompanyBotsSyncJob;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.bots.Bot;
import com.alrerel.android.persist.db.bots.Bot.BotAction;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.pubnub.json.bot.ModelBot;
import com.alrerel.android.pubnub.json.bot.ModelBotActionsAdded;
import com.alrerel.android.pubnub.json.bot.ModelBotActionsRemoved;
import com.alrerel.android.pubnub.json.bot.ModelBotActionsUpdated;
import com.alrerel.android.utils.AlrerelDownloadManager;
import com.alrerel.android.utils.FileUtils;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Utils;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import timber.log.Timber;

/**
 * Singleton with no instance fields; all state it works on lives in the database, plus the static
 * context set by getInstance.
 */
public class BotsManager implements Serializable {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private final static BotsManager botsManager = new BotsManager();
    /**
     * Static and shared by every caller; it is reset from the application on each getInstance
     * call.
     */
    private static Context mContext;

    private BotsManager() {

    }

    /**
     * Refreshes the static context from the application on every call before handing back the
     * shared instance.
     */
    public static BotsManager getInstance() {
        mContext = AlrerelApp.getContext();
        return botsManager;
    }

    /**
     * Only queues the job and returns before any bot is fetched or stored, so callers cannot
     * assume the database has changed yet.
     */
    public void syncCompanyBots() {
        Timber.d("0=> About to start company bot sync job");
        CompanyBotsSyncJob job = new CompanyBotsSyncJob();
        AlrerelApp.getJobManager().addJobInBackground(job);
    }

    /**
     * Same pattern as syncCompanyBots, but queues the default-bot job.
     */
    public void syncDefaultBots() {
        Timber.d("0=> About to start default bot sync job");
        BotsSyncJob defaultBotsJob = new BotsSyncJob();
        AlrerelApp.getJobManager().addJobInBackground(defaultBotsJob);
    }

    /**
     * Returns null for a null or empty id, when no row matches, or when the lookup throws
     * SQLException, so callers must handle null.
     */
    public Bot getBotByLayerId(String layerId) {
        Bot bot = null;

        try {
            if (!TextUtils.isEmpty(layerId)) {
                bot = DBHelper.getByFieldValue("layer_id", layerId, Bot.class);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bot;
    }

    /**
     * Same null rules as getBotByLayerId, keyed on the uuid column instead.
     */
    public Bot getBotByUuid(String uuid) {
        Bot bot = null;

        try {
            if (!TextUtils.isEmpty(uuid)) {
                bot = DBHelper.getByFieldValue("uuid", uuid, Bot.class);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bot;
    }

    /**
     * On SQLException returns a new empty list rather than null, so callers can iterate without a
     * null check.
     */
    public List<BotAction> getAllBotActions() {
        List<BotAction> botActions;
        try {
            botActions = DBHelper.getAll(BotAction.class);
        } catch (SQLException e) {
            e.printStackTrace();
            botActions = Lists.newArrayList();
        }
        return botActions;
    }

    /**
     * Actions are matched on the bot_id column, which holds the bot row's database id, not its
     * uuid; an error yields an empty list.
     */
    public List<Bot.BotAction> getBotActionsByBotId(long botId) {
        List<Bot.BotAction> botActions;
        try {
            botActions = DBHelper.getAllByFieldValue("bot_id", botId, BotAction.class);
        } catch (SQLException e) {
            e.printStackTrace();
            botActions = Lists.newArrayList();
        }
        return botActions;
    }

    /**
     * A null bot or a null uuid is ignored silently, and every exception is printed and swallowed,
     * so the caller gets no failure signal.
     */
    public void enableBot(ModelBot bot) {
        if (bot != null) {
            Timber.d("Updating the bot : " + bot.getUuid() + " with new name : " + bot.getDisplayName()
                    + " and description " + bot.getDescription());
            if (bot.getUuid() != null) {
                try {
                    Dao<Bot, ?> botDao = DBHelper.getDao(Bot.class);

                    Bot botDB = DBHelper.getByFieldValue("uuid", bot.getUuid(), Bot.class);

                    // No row has this uuid, so a fresh Bot is built from the model and stored.
                    if (botDB == null) {
                        Bot botNew = getBot(bot);
                        // Writing the row first gives the bot its generated id; the empty ORMLite
                        // foreign collection attached next is what the actions are then added to.
                        botDao.createOrUpdate(botNew);
                        botDao.assignEmptyForeignCollection(botNew, "botActions");

                        // A failure while adding actions is only logged; the bot row stays, and
                        // the contact below is still created.
                        try {
                            addActionsToBot(bot.getActions(), botNew);
                            DBHelper.createOrUpdate(botNew);
                        } catch (SQLException e) {
                            Timber.e("All the bot actions are not added");
                        }

                        // The new bot also becomes a company contact, passed as a one-element list
                        // because the contacts method takes a list.
                        List<AlrerelContact> alrerelContactList = Lists.newArrayList();
                        AlrerelContact newContact = getAlrerelContact(bot);
                        alrerelContactList.add(newContact);
                        ContactsManager.getInstance().createOrUpdateCompanyContacts(alrerelContactList, false);
                    } else {
                        updateBotDetails(bot);
                        removeAllBotActionsByBotId(botDB.getId());
                        addActionsToBot(bot);
                        // Clears disabled with a direct column update keyed on uuid, which revives
                        // a bot that deleteBotByUuid disabled without reloading the row.
                        UpdateBuilder<?, ?> builder = botDao.updateBuilder();
                        builder.updateColumnValue("disabled", false);
                        builder.where().eq("uuid", bot.getUuid());
                        builder.update();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks the bot up by alrerel_id; any exception is printed and swallowed, and the method then
     * returns null.
     */
    public String getBotUuid(String botAlrerelId) {
        String botUuid = null;
        try {
            Bot bot = DBHelper.getByFieldValue("alrerel_id", botAlrerelId, Bot.class);
            botUuid = bot.getUuid();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return botUuid;
    }

    /**
     * Overwrites the stored bot's columns from the model in one UPDATE keyed on uuid. When the
     * avatar timestamp differs from the contact's data version, it drops the cached avatar files
     * and the stored image path. It then copies the model into the contact, saves it and renames
     * its conversation. A null bot or uuid does nothing.
     */
    public void updateBotDetails(ModelBot bot) {
        if (bot != null) {
            Timber.d("Updating the existing bot : " + bot.getUuid() + " with new name : " + bot.getDisplayName()
                    + " and description " + bot.getDescription());
            if (bot.getUuid() != null) {
                try {
                    Dao botDao = DBHelper.getDao(Bot.class);
                    UpdateBuilder<?, ?> builder = botDao.updateBuilder();
                    // Free-text values are wrapped in SelectArg so ORMLite binds them as
                    // parameters instead of inlining them, which stops quotes in names or
                    // descriptions from breaking the statement.
                    builder.updateColumnValue("display_name", new SelectArg(bot.getDisplayName()));
                    builder.updateColumnValue("first_name", new SelectArg(bot.getFirstName()));
                    builder.updateColumnValue("last_name", new SelectArg(bot.getLastName()));
                    builder.updateColumnValue("description", new SelectArg(bot.getDescription()));
                    builder.updateColumnValue("avatar", bot.isAvatar());
                    builder.updateColumnValue("avatar_updated_at", bot.getAvatarUpdatedAt());
                    builder.updateColumnValue("alrerel_id", bot.getAlrerelId());
                    builder.updateColumnValue("company_id", bot.getCompanyId());
                    builder.updateColumnValue("type", bot.getType());
                    builder.updateColumnValue("bot_type", bot.getBotType());
                    builder.updateColumnValue("showcase_image", bot.hasShowcaseImage());
                    builder.updateColumnValue("showcase_image_updated_at", bot.getShowcaseImageUpdatedAt());
                    builder.updateColumnValue("layer_id", bot.getLayerId());
                    builder.updateColumnValue("menu", new SelectArg(bot.getMenu()));
                    builder.updateColumnValue("default_input", new SelectArg(bot.getDefaultInput()));
                    builder.where().eq("uuid", bot.getUuid());
                    // The logged SQL shows ? placeholders where the SelectArg values are bound.
                    Timber.d("Updating the bot: " + builder.prepareStatementString());
                    int updated = builder.update();
                    Timber.d(bot.getDisplayName() + " Bot updated: " + updated);

                    // The contact is found by layer id, so the avatar and contact updates below
                    // only reach a contact that shares the bot's layer id.
                    AlrerelContact contact = ContactsManager.getInstance().getContactByLayerId(bot.getLayerId());
                    Timber.d("Found contact: " + contact);
                    // The model timestamp is turned into text the same way getAlrerelContact
                    // stores it as the data version, so like is compared with like; for example,
                    // 1600 is passed as "1600".
                    if (Utils.shouldUpdateAvatar("" + bot.getAvatarUpdatedAt(), contact.getDataVersion())) {
                        // The cached bot image is named after the uuid; for example, uuid abc
                        // gives profile_bot_abc.jpg in the .cache directory. Deleting a file that
                        // is not there just returns false.
                        String filePath = FileUtils.getDirectory(".cache") + File.separator + "profile_bot_" + bot.getUuid() + ".jpg";
                        File file = new File(filePath);
                        file.delete();

                        // reset clears the earlier column values and where clause, so this second
                        // update sets only avatar_image_path.
                        builder.reset();
                        builder.updateColumnValue("avatar_image_path", null);
                        builder.where().eq("uuid", bot.getUuid());
                        Timber.d("Updating the bot: " + builder.prepareStatementString());
                        updated = builder.update();
                        Timber.d(bot.getDisplayName() + " Bot updated avatar path: " + updated);

                        // The contact's own photo file is deleted and its photo uri cleared, so
                        // the contact no longer points at a removed file.
                        if (!TextUtils.isEmpty(contact.getPhotoUri())) {
                            File contactFile = new File(contact.getPhotoUri());
                            contactFile.delete();
                        }
                        contact.setPhotoUri(null);
                        AlrerelDownloadManager.instance().deleteAlrerelContactCachedFile(contact.getAlrerelId());
                    }

                    // Runs whether or not the avatar changed; the data version copied here becomes
                    // the baseline for the next avatar comparison.
                    copyAlrerelContact(contact, bot);
                    AlrerelContact updatedContact = ContactsManager.getInstance().addOrEditContactToDB(contact);
                    Timber.d("Updated contact: " + updatedContact);
                    //Update conversation
                    ContactsManager.getInstance().updateConversationName(updatedContact);
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles an actions-added event: only the event's bot, with its uuid and action list, is
     * used.
     */
    public void addActionToBot(ModelBotActionsAdded modelBotActionsAdded) {
        addActionsToBot(modelBotActionsAdded.getBot());
    }

    /**
     * An unknown uuid is ignored, and a null or empty action list is only logged. Existing actions
     * are kept, and the new ones are added beside them.
     */
    private void addActionsToBot(ModelBot bot) {
        try {
            Bot botNew = DBHelper.getByFieldValue("uuid", bot.getUuid(), Bot.class);
            Timber.d("addActionToBot: found in db " + botNew);
            if (botNew != null) {
                List<BotAction> botActions = bot.getActions();

                if (botActions != null && !botActions.isEmpty()) {
                    addActionsToBot(botActions, botNew);
                    try {
                        // Saves the bot row after the actions are attached; a failure goes to the
                        // crash log instead of being thrown.
                        int updated = DBHelper.update(botNew);
                        Timber.d("addActionToBot: updated " + updated);
                    } catch (SQLException e) {
                        LogUtils.crashlyticsLog("SQLEXCEPTION", "Add Actions To Bot");
                        LogUtils.crashlyticsLog(e);
                    }
                } else {
                    Timber.e("No actions found");
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds each action through setBotActions in list order; both callers pass a bot that is
     * already stored in the database.
     */
    private void addActionsToBot(List<BotAction> botActions, Bot botNew) {
        for (BotAction ba: botActions) {
            Timber.e("actions found " + ba.name);
            botNew.setBotActions(ba);
        }
    }

    /**
     * Deletes by action uuid only; the event's bot is used just to reach its action list.
     */
    public void removeBotAction(ModelBotActionsRemoved modelBotActionsRemoved) {
        removeAllBotActions(modelBotActionsRemoved.getBot().getActions());
    }

    /**
     * Deletes every action row whose uuid matches. A failed delete is sent to the crash log and
     * the loop goes on, so the count covers only successful deletions. A null or empty list does
     * nothing.
     */
    public void removeAllBotActions(List<BotAction> botActions) {
        try {
            if (botActions != null && !(botActions.isEmpty())) {
                int deleted = 0;
                Timber.d("Total actions to be removed: " + botActions.size());
                for (Bot.BotAction botAction : botActions) {
                    try {
                        deleted += DBHelper.deleteByFieldValue("uuid", botAction.uuid, BotAction.class);
                    } catch (SQLException e) {
                        LogUtils.crashlyticsLog("SQLEXCEPTION", "Remove Actions To Bot");
                        LogUtils.crashlyticsLog(e);
                    }
                }
                Timber.d("Removed actions: " + deleted);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every action whose bot_id equals the row id; deleting zero rows is not an error.
     */
    public void removeAllBotActionsByBotId(long botId) {
        try {
            int deletedBotActions = DBHelper.deleteByFieldValue("bot_id", botId, BotAction.class);
            Timber.d("removeAllBotActionsByBotId: deleted: " + deletedBotActions);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Actions are matched by uuid, and any not yet stored are skipped, not created. Each stored
     * action has its fields overwritten through setBotAction and is saved, and a failure on one
     * does not stop the rest.
     */
    public void updateBotAction(ModelBotActionsUpdated modelBotActionsUpdated) {
        try {
            List<Bot.BotAction> botActions = modelBotActionsUpdated.getBot().getActions();

            if (botActions != null && !botActions.isEmpty()) {
                int updated = 0;
                Timber.d("Total actions to be updated: " + botActions.size());

                for (BotAction botAction : botActions) {
                    try {
                        BotAction storedAction = DBHelper.getByFieldValue("uuid", botAction.uuid, BotAction.class);
                        if (storedAction == null) {
                            continue;
                        }
                        storedAction = setBotAction(storedAction, botAction);
                        updated = DBHelper.update(storedAction);
                    } catch (SQLException e) {
                        LogUtils.crashlyticsLog("SQLEXCEPTION", "Update Actions To Bot");
                        LogUtils.crashlyticsLog(e);
                    }
                }
                Timber.d("Updated actions: " + updated);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Soft delete: the bot row stays with disabled set, so enableBot can revive it. Its contact is
     * marked soft deleted, and its conversation, found by contact uuid and layer id, is deleted.
     */
    public void deleteBotByUuid(String uuid) {
        try {
            Bot bot = DBHelper.getByFieldValue("uuid", uuid, Bot.class);

            if (bot != null) {
                bot.setDisabled(true);
                int updated = DBHelper.update(bot);
                // The layer id ties the bot to its contact and, together with the contact uuid, to
                // its conversation.
                String layer_id = bot.getLayerId();
                Timber.d("Deleting contacts and conversation by layer_id: " + layer_id);
                AlrerelContact contact = ContactsManager.getInstance().getContactByLayerId(layer_id);
                contact.setSoftDeleted(true);
                DBHelper.update(contact);

                String contact_uuid = contact.getUuid();
                Conversation conv = ConversationManager.getInstance().getConversation(contact_uuid, layer_id);
                if (conv != null) {
                    ConversationManager.getInstance().deleteConversation(conv.getId(), null);
                }
                Timber.d("deleteBotByUuid, Updated: " + updated);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Company bots are those with a nonzero company_id. Their actions are deleted first, bot by
     * bot, and then all the bots in one DELETE, so no action is left pointing at a removed bot.
     */
    public void removeAllCompanyBots() {
        try {
            Dao<Bot, ?> dao = DBHelper.getDao(Bot.class);
            QueryBuilder<Bot, ?> queryBuilder = dao.queryBuilder();
            Where<Bot, ?> bots = queryBuilder.where();
            bots.ne("company_id", 0);
            PreparedQuery<Bot> preparedQuery = queryBuilder.prepare();
            List<Bot> botList = dao.query(preparedQuery);
            int deleted = 0;
            for (Bot bot : botList) {
                deleted += DBHelper.deleteByFieldValue("bot_id", bot.getId(), Bot.BotAction.class);
            }

            Timber.d("BotActions for CompanyBots deleted: " + deleted);

            // Applies the same condition as the query above, this time to a delete statement.
            DeleteBuilder<Bot, ?> deleteBuilder = dao.deleteBuilder();
            Where<Bot, ?> deleteWhere = deleteBuilder.where();
            deleteWhere.ne("company_id", 0);
            deleteBuilder.prepare();
            int noOfRows = deleteBuilder.delete();
            Timber.d("removeAllCompanyBots deleted: " + noOfRows);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Empties both tables, actions first; if deleting actions throws, the bots table is left
     * untouched.
     */
    public void removeAllBots() {
        try {
            int deletedActions = DBHelper.deleteAll(BotAction.class);
            int deletedBots = DBHelper.deleteAll(Bot.class);

            Timber.d("BotActions removed " + deletedActions);
            Timber.d("Bots removed " + deletedBots);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Default bots are those with company_id 0, the opposite set to removeAllCompanyBots, and they
     * are removed in the same order: actions, then bots.
     */
    public void removeDefaultBots() {
        try {
            Dao<Bot, ?> dao = DBHelper.getDao(Bot.class);

            QueryBuilder<Bot, ?> queryBuilder = dao.queryBuilder();
            Where<Bot, ?> where = queryBuilder.where();
            where.eq("company_id", 0);
            PreparedQuery<Bot> preparedQuery = queryBuilder.prepare();

            List<Bot> resultBots = dao.query(preparedQuery);
            int deleted = 0;

            for(Bot resBot : resultBots) {
                deleted += DBHelper.deleteByFieldValue("bot_id", resBot.getId(), BotAction.class);
            }

            Timber.d("BotActions for default bots deleted: " + deleted);

            DeleteBuilder<Bot, ?> deleteBuilder = dao.deleteBuilder();
            Where<Bot, ?> deleteWhere = deleteBuilder.where();
            deleteWhere.eq("company_id", 0);
            deleteBuilder.prepare();
            int noOfRows = deleteBuilder.delete();
            Timber.d("removeDefaultBots deleted: " + noOfRows);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a stored Bot to a new, unsaved contact that shares its uuid. The avatar timestamp
     * becomes the data version in text form, for example 1600 becomes "1600", which
     * updateBotDetails later compares against.
     */
    public AlrerelContact getAlrerelContact(Bot bot) {
        AlrerelContact contact = new AlrerelContact();
        contact.setUuid(bot.getUuid());
        contact.setAvatar(bot.getIsAvatarPresent());
        contact.setDisplayName(bot.getDisplayName());
        contact.setFirstName(bot.getFirstName());
        contact.setLastName(bot.getLastName());
        contact.setLayerId(bot.getLayerId());
        contact.setAlrerelId(bot.getAlrerelId());
        contact.setDataVersion(String.valueOf(bot.getAvatarUpdatedAt()));
        contact.setPhone(bot.getPhone());
        contact.setCompanyId(bot.getCompanyId());
        contact.setType(bot.getType());
        contact.setBotType(bot.getBot_type());
        contact.setPosition(bot.getPosition());
        return contact;
    }

    /**
     * Same mapping as the Bot overload, but from the server model, whose getters differ (isAvatar,
     * getBotType).
     */
    public AlrerelContact getAlrerelContact(ModelBot bot) {
        AlrerelContact contact = new AlrerelContact();
        contact.setUuid(bot.getUuid());
        contact.setAvatar(bot.isAvatar());
        contact.setDisplayName(bot.getDisplayName());
        contact.setFirstName(bot.getFirstName());
        contact.setLastName(bot.getLastName());
        contact.setLayerId(bot.getLayerId());
        contact.setAlrerelId(bot.getAlrerelId());
        contact.setDataVersion(String.valueOf(bot.getAvatarUpdatedAt()));
        contact.setPhone(bot.getPhone());
        contact.setCompanyId(bot.getCompanyId());
        contact.setType(bot.getType());
        contact.setBotType(bot.getBotType());
        contact.setPosition(bot.getPosition());
        return contact;
    }

    /**
     * Builds an unsaved Bot from the model. It has no row id and no actions until enableBot stores
     * it.
     */
    public Bot getBot(ModelBot bot) {
        Bot newBot = new Bot();
        newBot.setAlrerelId(bot.getAlrerelId());
        newBot.setDisplayName(bot.getDisplayName());
        newBot.setDescription(bot.getDescription());
        newBot.setLayerId(bot.getLayerId());
        newBot.setAvatarUpdatedAt(bot.getAvatarUpdatedAt());
        newBot.setFirstName(bot.getFirstName());
        newBot.setLastName(bot.getLastName());
        newBot.setIsAvatarPresent(bot.isAvatar());
        newBot.setPhone(bot.getPhone());
        newBot.setUuid(bot.getUuid());
        newBot.setCompanyId(bot.getCompanyId());
        newBot.setType(bot.getType());
        newBot.setShowcaseImage(bot.hasShowcaseImage());
        newBot.setShowcaseImageUpdatedAt(bot.getShowcaseImageUpdatedAt());
        newBot.setOrder(bot.getOrder());
        newBot.setPosition(bot.getPosition());
        newBot.setMenu(bot.getMenu());
        newBot.setDefaultInput(bot.getDefaultInput());
        newBot.setBot_type(bot.getBotType());
        return newBot;
    }

    /**
     * Copies six fields onto the stored action in place and returns that same object, so its other
     * fields, including its row id, are kept for the update.
     */
    public Bot.BotAction setBotAction(BotAction storedAction, BotAction botAction) {
        storedAction.link_type = botAction.link_type;
        storedAction.link = botAction.link;
        storedAction.description = botAction.description;
        storedAction.name = botAction.name;
        storedAction.uuid = botAction.uuid;
        storedAction.auth = botAction.auth;
        return storedAction;
    }

    /**
     * Changes and returns the given contact. Unlike getAlrerelContact, it leaves the uuid and
     * photo uri as they are, so the contact keeps its identity and any photo uri already cleared.
     */
    public AlrerelContact copyAlrerelContact(AlrerelContact contact, ModelBot bot) {
        contact.setAvatar(bot.isAvatar());
        contact.setDisplayName(bot.getDisplayName());
        contact.setFirstName(bot.getFirstName());
        contact.setLastName(bot.getLastName());
        contact.setLayerId(bot.getLayerId());
        contact.setAlrerelId(bot.getAlrerelId());
        contact.setDataVersion(String.valueOf(bot.getAvatarUpdatedAt()));
        contact.setPhone(bot.getPhone());
        contact.setCompanyId(bot.getCompanyId());
        contact.setType(bot.getType());
        contact.setPosition(bot.getPosition());
        contact.setBotType(bot.getBotType());
        return contact;
    }

}
