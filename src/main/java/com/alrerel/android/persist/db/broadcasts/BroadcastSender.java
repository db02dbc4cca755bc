/*
 * Maps one row of the broadcast_senders table through ORMLite and also marks the class for
 * Parceler, which the Parcelable wrapper uses. Alongside the sender's identity and avatar state,
 * it keeps a summary of its latest card: time, headline, uuid and unread count. Cards can be
 * reached in two ways: through the ORMLite foreign collection when the row comes from the
 * database, or through getCardList, which queries by this sender's id. The list hooks at the end
 * order senders by last card time.
 */
package com.alrerel.android.persist.db.broadcasts;

import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.ui.interfaces.MixedContentImpl;
import com.alrerel.android.utils.Utils;
import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.parceler.Parcel;
import org.parceler.Transient;

@DatabaseTable(tableName = "broadcast_senders")
@Parcel
public class BroadcastSender implements MixedContentImpl {

    /**
     * Stays 0 until ORMLite inserts the row and assigns the generated id; getCardList queries by
     * this value.
     */
    @DatabaseField(generatedId = true, columnName = Columns.ID)
    protected long            mId;

    /**
     * Non-null, unique and indexed, so inserting a second sender with the same uuid fails at the
     * database.
     */
    @DatabaseField(canBeNull = false, unique = true, index = true, columnName = Columns.UUID)
    protected String           mUuid;

    @DatabaseField(columnName = Columns.DISPLAY_NAME)
    protected String            mDisplayName;

    @DatabaseField(columnName = Columns.AVATAR)
    protected boolean             mIsAvatarPresent;

    @DatabaseField(columnName = Columns.AVATAR_UPDATED_AT)
    protected long                 mAvatarUpdatedAt;

    @DatabaseField(canBeNull = true, columnName = Columns.COMPANY_ID)
    protected String                     mCompanyId;

    /**
     * DATE_LONG stores the Date as a long of epoch milliseconds instead of a formatted string; the
     * same applies to mUpdatedAt and mLastCardTime.
     */
    @DatabaseField(columnName =  Columns.CREATED_AT, dataType = DataType.DATE_LONG)
    protected Date                        mCreatedAt;

    @DatabaseField(columnName = Columns.UNREAD_CARDS_COUNT)
    protected int                    mUnreadCardCount = 0;

    @DatabaseField(columnName = Columns.UPDATED_AT, dataType = DataType.DATE_LONG)
    protected Date                        mUpdatedAt;

    @DatabaseField(columnName = Columns.LAST_CARD_TIME, dataType = DataType.DATE_LONG)
    protected Date                        mLastCardTime;

    @DatabaseField(columnName = Columns.LAST_CARD_HEADLINE)
    protected String                       mLastCardHeadline;

    @DatabaseField(columnName = Columns.LAST_CARD_UUID)
    protected String                             mLastCardUuid;

    @DatabaseField(columnName = Columns.ALREREL_ID)
    protected long                                 mAlrerelId;

    @DatabaseField(columnName = Columns.CARDS_FETCHED)
    protected boolean                               mHasCardsFetched;

    @DatabaseField(columnName = Columns.AVATAR_FILE_PATH)
    protected String                                       mAvatarFilePath;

    /**
     * Has no columnName, so ORMLite names the column after the field ("deleted"); existing rows
     * without a value read as false.
     */
    @DatabaseField(defaultValue = "false")
    protected boolean                                         deleted;

    @Transient
    protected @ForeignCollectionField
    ForeignCollection<BroadcastCard>      cards;

    public BroadcastSender(){}

    /**
     * Sets mCreatedAt and mLastCardTime from two separate Utils.getUTCDate() calls, so they can
     * differ slightly. mUpdatedAt stays null and mId stays 0 until the row is saved.
     */
    public BroadcastSender(String uuid, String name, boolean isAvatarPresent,
                           long avatarUpdatedAt, String companyId, long alrerelId) {
        mUuid = uuid;
        mDisplayName = name;
        mIsAvatarPresent = isAvatarPresent;
        mAvatarUpdatedAt = avatarUpdatedAt;
        mCompanyId = companyId;
        mAlrerelId = alrerelId;
        mCreatedAt = Utils.getUTCDate();
        mLastCardTime = Utils.getUTCDate();
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public long getId() {
        return mId;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String name) {
        mDisplayName = name;
    }

    public boolean isAvatarPresent() {
            return mIsAvatarPresent;
    }

    public void setAvatarPresent(boolean isAvatarPresent) {
        mIsAvatarPresent = isAvatarPresent;
    }

    public long getAvatarUpdatedAt() {
        return mAvatarUpdatedAt;
    }

    public void setAvatarUpdatedAt(long avatarUpdatedAt) {
        mAvatarUpdatedAt = avatarUpdatedAt;
    }

    public String getCompanyId() {
        return mCompanyId;
    }

    public void setCompanyId(String companyId) {
        mCompanyId = companyId;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date createdAt) {
        mCreatedAt = createdAt;
    }

    public Date getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        mUpdatedAt = updatedAt;
    }

    public ForeignCollection<BroadcastCard> getCards() {
        return cards;
    }

    /**
     * Adds through the ORMLite foreign collection, which is only present on a sender loaded from
     * the database.
     */
    public void setCard(BroadcastCard card) {
        cards.add(card);
    }

    public Date getLastCardTime() {
        return mLastCardTime;
    }

    public void setLastCardTime(Date lastCardTimeUtc) {
        mLastCardTime = lastCardTimeUtc;
    }

    public String getLastCardHeadline() {
        return mLastCardHeadline;
    }
    public void setLastCardHeadline(String headline) {
        mLastCardHeadline = headline;
    }

    public String getLastCardUuid() {
        return mLastCardUuid;
    }
    public void setLastCardUuid(String uuid) {
        mLastCardUuid = uuid;
    }

    public int getUnreadCardCount() {
        return mUnreadCardCount;
    }

    public void setUnreadCardCount(int count) {
        mUnreadCardCount = count;
    }

    public long getAlrerelId() {
        return mAlrerelId;
    }

    public void setAlrerelId(long alrerelId) {
        mAlrerelId = alrerelId;
    }

    public String getAvatarFilePath() {
        return mAvatarFilePath;
    }

    public void setAvatarFilePath(String filePath) {
        mAvatarFilePath = filePath;
    }

    public boolean hasCardsFetched() {
        return mHasCardsFetched;
    }

    public void setCardsFetched(boolean hasFetched) {
        mHasCardsFetched = hasFetched;
    }

    /**
     * Looks up BroadcastCard rows whose broadcast_sender_id equals getId(). A SQLException is
     * printed and an empty list is returned in its place, so callers cannot tell a failed query
     * from a sender with no cards.
     */
    public List<BroadcastCard> getCardList() {
        List<BroadcastCard> cards = null;
        try {
            cards = DBHelper.getAllByFieldValue("broadcast_sender_id", getId(), BroadcastCard.class);
        } catch (SQLException e) {
            e.printStackTrace();
            cards = new ArrayList<BroadcastCard>();
        }
        return cards;
    }

    /**
     * Lists only identity, timing, headline and avatar flag; ids such as company and alrerel id
     * and the counters are left out.
     */
    @Override
    public String toString() {

        return MoreObjects.toStringHelper(this)
                .add("Id", mId)
                .add("Uuid", mUuid)
                .add("DisplayName", mDisplayName)
                .add("CreatedAt", mCreatedAt)
                .add("LastCardTime", mLastCardTime)
                .add("LastCardHeadline", mLastCardHeadline)
                .add("IsAvatarPresent", mIsAvatarPresent)
                .toString();
    }

    /**
     * These strings are the actual column names in broadcast_senders; changing one renames the
     * column and breaks existing databases unless they are migrated.
     */
    public static interface Columns {

        String UUID = "uuid";
        String DISPLAY_NAME = "display_name";
        String AVATAR = "avatar";
        String AVATAR_UPDATED_AT = "avatar_updated_at";
        String COMPANY_ID = "company_id";
        String CREATED_AT = "created_at";
        String UPDATED_AT = "updated_at";
        String ID = "id";
        String LAST_CARD_HEADLINE = "last_card_headline";
        String  LAST_CARD_TIME = "last_card_time";
        String UNREAD_CARDS_COUNT = "unread_cards_count";
        String LAST_CARD_UUID = "last_card_uuid";
        String ALREREL_ID = "alrerel_id";
        String CARDS_FETCHED = "cards_fetched";
        String AVATAR_FILE_PATH = "avatar_file_path";
    }

    @Override
    public int getObjectType() {
        return 0;
    }

    @Override
    public boolean alwaysOnTop() {
        return false;
    }

    @Override
    public long getCompareValue() {
        // Orders senders by the epoch milliseconds of their last card, so a sender whose last card
        // arrived at 1000 ms compares below one at 2000 ms.
        return getLastCardTime().getTime();
    }
}
