package com.alrerel.android.broadcasts;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.broadcasts.BroadcastCard;
import com.alrerel.android.persist.db.broadcasts.BroadcastCardAttachment;
import com.alrerel.android.persist.db.broadcasts.BroadcastReplyToUser;
import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.pubnub.json.ModelBroadcast;
import com.alrerel.android.response.model.BroadcastCardResponse;
import com.alrerel.android.response.model.DeviceInitBroadcastResponse;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import bolts.Task;
import timber.log.Timber;

/**
 * Stores broadcast senders and their cards, with card attachments and reply-to users.
 */
public class BroadcastManager {

    private static BroadcastManager sInstance;

    public static synchronized BroadcastManager getInstance() {
        if (sInstance == null) {
            sInstance = new BroadcastManager();
        }
        return sInstance;
    }

    public BroadcastCard saveBroadcast(ModelBroadcast broadcast) {
        BroadcastCard card = saveCard(broadcast.getCard(), null);
        ConversationManager.getInstance().updateTabCount();
        return card;
    }

    public void saveBroadcastCards(BroadcastCardResponse response) {
        if (response.getCards() != null) {
            for (ModelBroadcast.Card card : response.getCards()) {
                saveCard(card, null);
            }
        }
        ConversationManager.getInstance().updateTabCount();
    }

    /**
     * Marks the sender's cards fetched, so that they are requested once, and has the lists reload.
     */
    public void setCardsFetched(String senderUuid) {
        try {
            BroadcastSender sender = DBHelper.getByFieldValue(BroadcastSender.Columns.UUID, senderUuid, BroadcastSender.class);
            if (sender != null) {
                sender.setCardsFetched(true);
                DBHelper.update(sender);
                Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.reloadBroadcasts(sender.getId()));
                Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.unreadCountChanged());
            }
        } catch (SQLException e) {
            Timber.e(e, "Unable to mark the cards of %s fetched", senderUuid);
        }
    }

    /**
     * Stores every sender of the page and its most recent card.
     */
    public void saveBroadcastsDeviceInit(DeviceInitBroadcastResponse response) {
        for (DeviceInitBroadcastResponse.Sender s : response.getSenders()) {
            String name = s.displayName != null ? s.displayName : s.firstName + " " + s.lastName;
            BroadcastSender sender = saveSender(s.uuid, name, s.avatar, 0, s.id);
            if (sender != null && s.card != null) {
                saveCard(s.card, sender);
            }
        }
        ConversationManager.getInstance().updateTabCount();
    }

    private BroadcastSender saveSender(String uuid, String name, boolean avatar, long avatarUpdatedAt, long alrerelId) {
        try {
            BroadcastSender sender = DBHelper.getByFieldValue(BroadcastSender.Columns.UUID, uuid, BroadcastSender.class);
            if (sender == null) {
                sender = new BroadcastSender(uuid, name, avatar, avatarUpdatedAt, PrefHelper.getCompanyId(), alrerelId);
                DBHelper.create(sender);
            } else {
                sender.setDisplayName(name);
                sender.setAvatarPresent(avatar);
                sender.setAvatarUpdatedAt(avatarUpdatedAt);
                sender.setAlrerelId(alrerelId);
                sender.setDeleted(false);
                sender.setUpdatedAt(new Date());
                DBHelper.update(sender);
            }
            return sender;
        } catch (SQLException e) {
            Timber.e(e, "Unable to save broadcast sender %s", uuid);
            return null;
        }
    }

    /**
     * Creates or updates the card by uuid and replaces its attachments and reply-to users. The
     * sender's last card and unread count follow the card.
     */
    private synchronized BroadcastCard saveCard(ModelBroadcast.Card c, BroadcastSender sender) {
        try {
            if (sender == null) {
                ModelBroadcast.Card.Sender s = c.getSender();
                sender = saveSender(s.uuid, s.displayName, s.avatar, s.avatarUpdatedAt, s.id);
            }
            BroadcastCard card = DBHelper.getByFieldValue(BroadcastCard.Columns.UUID, c.getUuid(), BroadcastCard.class);
            if (card == null) {
                card = new BroadcastCard(sender, c.uuid, c.headline, c.body, c.type, c.showcaseFile,
                        c.acknowledged, c.resultVisible, c.showcaseFileUpdatedAt, c.expiresIn);
            } else {
                List<Long> ids = Lists.newArrayList(card.getId());
                BroadcastCardAttachment.deleteAttachmentsForCards(ids);
                BroadcastReplyToUser.deleteReplyUsersForCards(ids);
                card.setSender(sender);
                card.setHeadline(c.headline);
                card.setBody(c.body);
                card.setType(c.type);
                card.setShowcaseFilePresent(c.showcaseFile);
                card.setShowcaseFileUpdatedAt(c.showcaseFileUpdatedAt);
                card.setResultVisible(c.resultVisible);
                card.setAcknowledged(card.isAcknowledged() || c.acknowledged);
                card.setExpiresIn(c.expiresIn);
            }
            if (c.createdAt > 0) {
                card.setCreatedAt(new Date((long) (c.createdAt * 1000)));
            }
            if (c.expiresAt > 0) {
                card.setmExpiresAt(new Date((long) (c.expiresAt * 1000)));
            }
            card.setUpdatedAt(new Date());
            DBHelper.createOrUpdate(card);

            if (c.attachments != null) {
                for (ModelBroadcast.Card.Attachment a : c.attachments) {
                    DBHelper.create(new BroadcastCardAttachment(card, a.uuid, a.name, a.contentType, a.url,
                            a.attachmentType, a.fileType, a.size, a.description, a.preview));
                }
            }
            if (c.replyTo != null && !c.replyTo.isEmpty()) {
                List<AlrerelContact> contacts = ContactsManager.getInstance().findOrCreateReplyToContacts(c.replyTo);
                for (int i = 0; i < c.replyTo.size(); i++) {
                    ModelBroadcast.Card.ReplyTo r = c.replyTo.get(i);
                    BroadcastReplyToUser user = new BroadcastReplyToUser(card, r.firstName, r.lastName, r.layerId,
                            r.email, r.phone, r.position, r.alrerelId, r.avatar, r.avatarUpdatedAt);
                    user.setAlrerelContact(contacts.get(i));
                    DBHelper.create(user);
                }
            }

            if (sender.getLastCardUuid() == null || !card.getCreatedAt().before(sender.getLastCardTime())) {
                sender.setLastCardTime(card.getCreatedAt());
                sender.setLastCardHeadline(card.getHeadline());
                sender.setLastCardUuid(card.getUuid());
            }
            sender.setUnreadCardCount(countUnreadCards(sender.getId()));
            DBHelper.update(sender);
            return card;
        } catch (SQLException e) {
            Timber.e(e, "Unable to save broadcast card %s", c.getUuid());
            return null;
        }
    }

    private int countUnreadCards(long senderId) throws SQLException {
        return (int) DBHelper.getDao(BroadcastCard.class).queryBuilder().where()
                .eq(BroadcastCard.Columns.BROADCAST_SENDER_ID, senderId)
                .and().eq(BroadcastCard.Columns.ACKNOWLEDGED, false)
                .and().eq(BroadcastCard.Columns.DELETED, false).countOf();
    }

    /**
     * Marks the cards read and refreshes the sender's unread count and the tab counts.
     */
    public synchronized void markAsRead(List<String> cardUuids, long senderId) {
        try {
            UpdateBuilder<BroadcastCard, ?> ub = DBHelper.getDao(BroadcastCard.class).updateBuilder();
            ub.updateColumnValue(BroadcastCard.Columns.ACKNOWLEDGED, true);
            ub.where().in(BroadcastCard.Columns.UUID, cardUuids);
            ub.update();
            BroadcastSender sender = DBHelper.getById(senderId, BroadcastSender.class);
            if (sender != null) {
                sender.setUnreadCardCount(countUnreadCards(senderId));
                DBHelper.update(sender);
            }
        } catch (SQLException e) {
            Timber.e(e, "Unable to mark cards read");
        }
        ConversationManager.getInstance().updateTabCount();
        Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.unreadCountChanged());
    }

    public void removeReplyToUser(long alrerelId) {
        try {
            DBHelper.deleteByFieldValue(BroadcastReplyToUser.Columns.ALREREL_ID, alrerelId, BroadcastReplyToUser.class);
        } catch (SQLException e) {
            Timber.e(e, "Unable to remove reply-to user %s", alrerelId);
        }
    }

    /**
     * Writes a changed card, card attachment or sender in the background. A card read meanwhile
     * stays read, and a sender keeps the unread count of its stored cards.
     */
    public <T> void updateAsync(final T entity) {
        Task.callInBackground(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                synchronized (BroadcastManager.this) {
                    if (entity instanceof BroadcastCard) {
                        BroadcastCard card = (BroadcastCard) entity;
                        BroadcastCard stored = DBHelper.getById(card.getId(), BroadcastCard.class);
                        card.setAcknowledged(card.isAcknowledged() || stored != null && stored.isAcknowledged());
                    } else if (entity instanceof BroadcastSender) {
                        BroadcastSender sender = (BroadcastSender) entity;
                        sender.setUnreadCardCount(countUnreadCards(sender.getId()));
                    }
                    return DBHelper.update(entity);
                }
            }
        });
    }

    /**
     * The uuid of the card whose reply conversation has this uuid, or null.
     */
    public String getCardUuid(String convUuid) {
        try {
            BroadcastCard card = DBHelper.getByFieldValue(BroadcastCard.Columns.CONV_UUID, convUuid, BroadcastCard.class);
            return card == null ? null : card.getUuid();
        } catch (SQLException e) {
            Timber.e(e, "Unable to find card for %s", convUuid);
            return null;
        }
    }

    /**
     * Senders not deleted, the one with the latest card first.
     */
    public List<BroadcastSender> getBroadcastSenders() {
        try {
            return DBHelper.getAllByFieldValueOrder("deleted", false, BroadcastSender.Columns.LAST_CARD_TIME,
                    false, BroadcastSender.class);
        } catch (SQLException e) {
            Timber.e(e, "Unable to load broadcast senders");
            return new ArrayList<>();
        }
    }

    public BroadcastSender getBroadcastSenderById(long id) {
        try {
            return DBHelper.getById(id, BroadcastSender.class);
        } catch (SQLException e) {
            Timber.e(e, "Unable to load broadcast sender %s", id);
            return null;
        }
    }

    /**
     * Cards of a sender not deleted, newest first.
     */
    public List<BroadcastCard> getBroadcastCards(long senderId) {
        try {
            return DBHelper.getAllByFieldValueMultipleValueOrder(BroadcastCard.Columns.BROADCAST_SENDER_ID, senderId,
                    BroadcastCard.Columns.DELETED, false, BroadcastCard.Columns.CREATED_AT, false, BroadcastCard.class);
        } catch (SQLException e) {
            Timber.e(e, "Unable to load cards of %s", senderId);
            return new ArrayList<>();
        }
    }

    /**
     * Marks the sender and its cards deleted; a later card brings the sender back.
     */
    public void deleteBroadcast(long senderId) {
        try {
            UpdateBuilder<BroadcastCard, ?> cards = DBHelper.getDao(BroadcastCard.class).updateBuilder();
            cards.updateColumnValue(BroadcastCard.Columns.DELETED, true);
            cards.where().eq(BroadcastCard.Columns.BROADCAST_SENDER_ID, senderId);
            cards.update();
            BroadcastSender sender = DBHelper.getById(senderId, BroadcastSender.class);
            if (sender != null) {
                sender.setDeleted(true);
                sender.setUnreadCardCount(0);
                DBHelper.update(sender);
            }
        } catch (SQLException e) {
            Timber.e(e, "Unable to delete broadcast %s", senderId);
        }
        ConversationManager.getInstance().updateTabCount();
    }

    public List<BroadcastSender> search(String query) {
        try {
            Dao<BroadcastSender, ?> dao = DBHelper.getDao(BroadcastSender.class);
            return dao.query(dao.queryBuilder().where().like(BroadcastSender.Columns.DISPLAY_NAME, new SelectArg("%" + query + "%"))
                    .and().eq("deleted", false).prepare());
        } catch (SQLException e) {
            Timber.e(e, "Unable to search broadcasts");
            return new ArrayList<>();
        }
    }
}
