/*
 * Maps one row of the broadcast table through ORMLite annotations, holding a display name, a
 * required unique uuid, expiry, creation and update instants, and avatar state. The library uses
 * the no-argument constructor when it reads rows. The two-argument constructor is for a new
 * broadcast and stamps both creation and update times from Utils.getUTCDate. Column names live in
 * the nested Columns interface so they can be reused outside the annotations.
 */
package com.alrerel.android.persist.db.broadcasts;

import com.alrerel.android.utils.Utils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "broadcast")
public class Broadcast {

    /**
     * Assigned by the database on insert; it stays 0 on an instance that has not yet been created
     * through a DAO.
     */
    @DatabaseField(columnName = Columns.ID, generatedId = true)
    protected long mId;

    @DatabaseField(columnName = Columns.DISPLAY_NAME)
    protected String mDisplayName;

    /**
     * The uuid cannot be null and is indexed and unique, so inserting a second row with the same
     * uuid fails in the database.
     */
    @DatabaseField(canBeNull = false, index = true, unique = true, columnName = Columns.UUID)
    protected String mUuid;

    /**
     * Stored as epoch milliseconds like the other dates here; nothing in this class assigns it, so
     * it only gets a value when the library reads a row.
     */
    @DatabaseField(columnName = Columns.EXPIRES_AT, dataType = DataType.DATE_LONG)
    protected Date mExpiresAt;

    @DatabaseField(columnName = Columns.CREATED_AT, dataType = DataType.DATE_LONG)
    protected Date mCreatedAt;

    /**
     * As the version field, its current value goes into the WHERE clause of an ORMLite update and
     * a newer date is written, so an update made from a stale copy matches no row.
     */
    @DatabaseField(columnName = Columns.UPDATED_AT, dataType = DataType.DATE_LONG, version = true)
    protected Date mUpdatedAt;

    @DatabaseField(columnName = Columns.AVATAR)
    protected boolean mIsAvatarPresent;

    @DatabaseField(columnName = Columns.AVATAR_UPDATED_AT, dataType = DataType.DATE_LONG)
    protected Date mAvatarUpdatedAt;

    public Broadcast() { }

    public Broadcast(String uuid, String displayName){
        this.mUuid = uuid;
        this.mDisplayName = displayName;
        this.mCreatedAt = Utils.getUTCDate();
        this.mUpdatedAt = Utils.getUTCDate();
    }

    public long getId() {
        return this.mId;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        this.mUuid = uuid;
    }

    public String getDisplayName() {
        return this.mDisplayName;
    }

    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }

    public Date getCreatedAt() {
        return this.mCreatedAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.mCreatedAt = createdAt;
    }

    public Date getUpdatedAt() {
        return this.mUpdatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.mUpdatedAt = updatedAt;
    }

    public boolean getIsAvatarPresent() {
        return this.mIsAvatarPresent;
    }

    public void setIsAvatarPresent(boolean mIsAvatarPresent) {
        this.mIsAvatarPresent = mIsAvatarPresent;
    }

    public Date getAvatarUpdatedAt() {
        return this.mAvatarUpdatedAt;
    }

    public void setAvatarUpdatedAt(Date mAvatarUpdatedAt) {
        this.mAvatarUpdatedAt = mAvatarUpdatedAt;
    }

    public interface Columns {
        String ID = "id";
        String UUID = "uuid";
        String DISPLAY_NAME = "display_name";
        String EXPIRES_AT = "expires_at";
        String CREATED_AT = "created_at";
        String UPDATED_AT = "updated_at";
        String AVATAR = "avatar";
        String AVATAR_UPDATED_AT = "avatar_updated_at";
    }

}
