package com.alrerel.android.persist.db.common;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A read ack that arrived before its message was stored. The raw ack JSON is kept under the
 * message uuid and replayed once the message is saved.
 */
@DatabaseTable(tableName = "temp_acks")
public class TempAck {

    @DatabaseField(generatedId = true)
    protected long id;

    @DatabaseField(columnName = "msg_uuid", index = true)
    protected String msgUuid;

    @DatabaseField
    protected String payload;

    public TempAck() {
    }

    public TempAck(String msgUuid, String payload) {
        this.msgUuid = msgUuid;
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
