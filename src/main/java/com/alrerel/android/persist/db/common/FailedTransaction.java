/*
 * Stores one retry record per failed operation in the failed_transactions table. The operation
 * kind is kept as the ordinal of the nested Type enum, and its data is kept as a payload string.
 * Callers bump the retry counter in memory and then save the record through ORMLite themselves.
 */
package com.alrerel.android.persist.db.common;

import com.google.common.base.MoreObjects;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * FailedTransaction resides in database to keep track of a failed event along with its retry count.
 */

@DatabaseTable(tableName= "failed_transactions")
public class FailedTransaction {

    @DatabaseField(columnName = "id", generatedId = true)
    protected long mId;

    /**
     * Unique in the table, so two records with the same uniqueId cannot both be inserted.
     */
    @DatabaseField(columnName = "unique_id", unique = true)
    protected String uniqueId;

    @DatabaseField(columnName = "uuid")
    protected String mUuid;

    @DatabaseField(columnName = "payload")
    protected String mPayload;

    @DatabaseField(columnName = "retry_count")
    protected int mRetryCount;

    /**
     * Holds Type.ordinal(); getType maps it back by position.
     */
    @DatabaseField(columnName = "type")
    protected int mType;

    /**
     * Both timestamps default to the moment the object is built; when ORMLite loads a row it
     * overwrites them with the stored values.
     */
    @DatabaseField(columnName = "created_at")
    protected Date mCreatedAt = new Date();

    @DatabaseField(columnName = "updated_at")
    protected Date mUpdatedAt = new Date();

    public FailedTransaction() {
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public long getId() {
        return this.mId;
    }

    public Type getType() {
        // Indexes Type.values() by the stored number, so 0 gives MESSAGE_ACK and 1 gives
        // CONVERSATION; a number outside that range throws ArrayIndexOutOfBoundsException.
        return Type.values()[mType];
    }

    public void setType(Type type) {
        mType = type.ordinal();
    }

    public String getUuid() {
        return this.mUuid;
    }

    public void setUuid(String uuid) {
        this.mUuid = uuid;
    }

    public String getPayload() {
        return this.mPayload;
    }

    public void setPayload(String payload) {
        this.mPayload = payload;
    }

    public int getRetryCount() {
        return this.mRetryCount;
    }

    public void setRetryCount(int retryCount) {
        this.mRetryCount = retryCount;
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

    /**
     * Pre-increments, so a count of 2 becomes 3 and 3 is returned. The change is only in memory
     * until the record is saved, and mUpdatedAt is not touched.
     */
    public int incrementRetryCount() {
        return ++mRetryCount;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", mId)
                .add("type", mType)
                .add("uuid", mUuid)
                .add("payload", mPayload)
                .add("retryCount", mRetryCount)
                .toString();
    }

    /**
     * Stored rows hold positions, not names, so reordering or inserting constants changes the
     * meaning of existing rows; new constants belong at the end.
     */
    public enum Type {
        MESSAGE_ACK,
        CONVERSATION
    }
}
