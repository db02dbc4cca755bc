/*
 * ORMLite entity for broadcast_reply_users, where each row is a person linked to a broadcast card:
 * name, layer id, email, phone, position, an id number and avatar state. A row can also point at a
 * contact record. Both foreign keys cascade on delete, and both are auto-refreshed, so reading a
 * row also loads the full card and contact. The class is annotated for Parceler, and its generated
 * wrapper copies the protected fields directly. deleteReplyUsersForCards bulk-deletes the rows for
 * a list of card ids.
 */
package com.alrerel.android.persist.db.broadcasts;

import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.utils.Utils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.parceler.Parcel;

@Parcel
@DatabaseTable(tableName = "broadcast_reply_users")
public class BroadcastReplyToUser {

    /**
     * Shared by the field annotations and by the delete query's where clause, so a rename changes
     * the schema and the query together.
     */
    public interface Columns {
        String ID = "id";
        String CARD_ID = "broadcast_card_id";
        String FIRST_NAME = "first_name";
        String LAST_NAME = "last_name";
        String LAYER_ID = "layer_id";
        String EMAIL = "email";
        String ALREREL_ID = "alrerel_id";
        String ALREREL_CONTACT_ID = "alrerel_contacts_id";
        String PHONE = "phone";
        String CREATED_AT = "created_at";
        String UPDATED_AT = "updated_at";
        String AVATAR = "avatar";
        String AVATAR_UPDATED_AT = "avatar_updated_at";
        String POSITION = "position";
    }

    /**
     * 0 until insert, when ORMLite stores the generated key here.
     */
    @DatabaseField(columnName = Columns.ID, generatedId = true)
    protected long mId;

    /**
     * Stores only the card id. The cascade drops these rows with their card, and
     * foreignAutoRefresh loads the whole card on each read.
     */
    @DatabaseField(columnDefinition = "INTEGER REFERENCES broadcast_cards(id) ON DELETE CASCADE", columnName = Columns.CARD_ID, foreign = true, foreignAutoRefresh = true)
    protected BroadcastCard mCard;

    @DatabaseField(columnName = Columns.FIRST_NAME)
    protected String mFirstName;

    @DatabaseField(columnName = Columns.LAST_NAME)
    protected String mLastName;

    /**
     * The only indexed column in this table, which speeds up lookups by layer id.
     */
    @DatabaseField(columnName = Columns.LAYER_ID, index = true)
    protected String mLayerId;

    @DatabaseField(columnName = Columns.EMAIL)
    protected String mEmail;

    @DatabaseField(columnName = Columns.PHONE)
    protected String mPhoneNumber;

    @DatabaseField(columnName = Columns.POSITION, canBeNull = true)
    protected String mPosition;

    /**
     * The default affects only the column DDL. The constructor always sets the value from its
     * alrerelId argument.
     */
    @DatabaseField(columnName = Columns.ALREREL_ID, defaultValue = "0")
    protected long mAlrerelId;

    /**
     * Holds no picture, only whether one exists. mAvatarUpdatedAt below records when it last
     * changed.
     */
    @DatabaseField(columnName = Columns.AVATAR)
    protected boolean mIsAvatarPresent;

    @DatabaseField(columnName = Columns.AVATAR_UPDATED_AT)
    protected long mAvatarUpdatedAt;

    /**
     * Creation is stored as a Date, while mUpdatedAt below is a raw long.
     */
    @DatabaseField(columnName = Columns.CREATED_AT)
    protected Date mCreatedAt;

    @DatabaseField(columnName = Columns.UPDATED_AT)
    protected long mUpdatedAt;

    /**
     * A second cascading foreign key, so deleting the contact row also removes these rows. Neither
     * constructor sets it; it stays null until setAlrerelContact is called.
     */
    @DatabaseField(columnDefinition = "INTEGER REFERENCES alrerel_contacts(id) ON DELETE CASCADE", columnName = Columns.ALREREL_CONTACT_ID, foreign = true, foreignAutoRefresh = true)
    protected AlrerelContact mAlrerelContact;

    public BroadcastReplyToUser() {
        // required by parceler
    }

    /**
     * mId stays 0 for the database to assign on insert. mAlrerelContact and mUpdatedAt are left
     * unset, and mCreatedAt is stamped at construction.
     */
    public BroadcastReplyToUser(BroadcastCard card, String firstName, String lastName, String layerId,
                                String email, String phone, String position,
                                long alrerelId, boolean avatar, long avatarUpdatedAt) {

        mCard = card;
        mFirstName = firstName;
        mLastName = lastName;
        mLayerId = layerId;
        mEmail = email;
        mPhoneNumber = phone;
        mPosition = position;
        mAlrerelId = alrerelId;
        mIsAvatarPresent = avatar;
        mAvatarUpdatedAt = avatarUpdatedAt;
        mCreatedAt = Utils.getUTCDate();
    }

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public BroadcastCard getCard() {
        return mCard;
    }

    public void setCard(BroadcastCard mCard) {
        this.mCard = mCard;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String mLatsName) {
        this.mLastName = mLatsName;
    }

    public String getLayerId() {
        return mLayerId;
    }

    public void setLayerId(String mLayerId) {
        this.mLayerId = mLayerId;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String mPhoneNumber) {
        this.mPhoneNumber = mPhoneNumber;
    }

    public String getPosition() {
        return mPosition;
    }

    public void setPosition(String mPosition) {
        this.mPosition = mPosition;
    }

    public boolean isAvatarPresent() {
        return mIsAvatarPresent;
    }

    public void setAvatarPresent(boolean mIsAvatarPresent) {
        this.mIsAvatarPresent = mIsAvatarPresent;
    }

    public long getAvatarUpdatedAt() {
        return mAvatarUpdatedAt;
    }

    public void setAvatarUpdatedAt(long mAvatarUpdatedAt) {
        this.mAvatarUpdatedAt = mAvatarUpdatedAt;
    }

    public long getAlrerelId() {
        return mAlrerelId;
    }

    public void setAlrerelId(long mAlrerelId) {
        this.mAlrerelId = mAlrerelId;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public long getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(long mUpdatedAt) {
        this.mUpdatedAt = mUpdatedAt;
    }

    public AlrerelContact getAlrerelContact() {
        return mAlrerelContact;
    }

    /**
     * On the next create or update ORMLite persists only this contact's id; the rest is loaded
     * back on query.
     */
    public void setAlrerelContact(AlrerelContact mAlrerelContact) {
        this.mAlrerelContact = mAlrerelContact;
    }

    /**
     * Runs a single DELETE ... WHERE broadcast_card_id IN (...). For cardIds [3, 7] it removes
     * every reply user of cards 3 and 7 and returns the number of rows removed.
     */
    public static <T> int deleteReplyUsersForCards(List<Long> cardIds) {
        // -1 signals a failed query, which keeps it apart from a delete that matched nothing.
        int deleteCount = -1;
        try {
            DeleteBuilder<?, ?> deleteBuilder = DBHelper.getDao(BroadcastReplyToUser.class).deleteBuilder();
            deleteBuilder.where().in(BroadcastReplyToUser.Columns.CARD_ID, cardIds);
            deleteCount = deleteBuilder.delete();
        } catch (SQLException e) {
            // The error is printed and swallowed, so the -1 result is the caller's only sign of
            // failure.
            e.printStackTrace();
        }
        return deleteCount;
    }

}
