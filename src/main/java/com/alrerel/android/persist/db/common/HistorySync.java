package com.alrerel.android.persist.db.common;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One item of a full history restore: a conversation (type 1) or a broadcast sender (type 2).
 */
@DatabaseTable(tableName = "history_sync")
public class HistorySync {

    @DatabaseField(generatedId = true)
    protected long id;

    @DatabaseField(index = true)
    protected int type;

    @DatabaseField
    protected String uuid;

    /**
     * defaultValue gives the column false whenever no value is written for it.
     */
    @DatabaseField(defaultValue = "false")
    protected boolean done;

    @DatabaseField
    protected int itemCount;

    public void setType(int type) {
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }


    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }
}
