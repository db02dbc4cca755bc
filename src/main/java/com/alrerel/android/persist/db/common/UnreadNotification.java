/*
 * Maps the unread_notification table, one row per notification. Each row holds the conversation
 * uuid, message uuid, title, summary, content type, a secret flag, a user layer id and a creation
 * time. Because no field gives a columnName, ORMLite names each column after its field, which is
 * why the fields and accessors use snake_case.
 */
package com.alrerel.android.persist.db.common;

import com.google.common.base.MoreObjects;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "unread_notification")
public class UnreadNotification {
    /**
     * Assigned by the database on insert. setId lets callers set it directly, which changes which
     * row an update or delete targets.
     */
    @DatabaseField(generatedId = true)
    protected long id;

    @DatabaseField
    protected String conv_uuid;

    @DatabaseField
    protected boolean conv_mode;

    @DatabaseField
    protected String summary;

    @DatabaseField
    protected String title;

    @DatabaseField
    protected String content_type;

    @DatabaseField
    protected boolean secret;

    @DatabaseField
    protected String user_layer_id;

    /**
     * Kept as a String, not a Date, so any sorting or comparison on this column in SQL is textual.
     */
    @DatabaseField
    protected String created_at;

    /**
     * The only indexed column, under the index name unread_notification_msg_uuid; it is not
     * unique, so several rows may share a msg_uuid.
     */
    @DatabaseField(indexName = "unread_notification_msg_uuid")
    protected String msg_uuid;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getConv_uuid() {
        return conv_uuid;
    }

    public void setConv_uuid(String conv_uuid) {
        this.conv_uuid = conv_uuid;
    }

    public boolean isConv_mode() {
        return conv_mode;
    }

    public void setConv_mode(boolean conv_mode) {
        this.conv_mode = conv_mode;
    }

    public String getMsg_uuid() {
        return msg_uuid;
    }

    public void setMsg_uuid(String msg_uuid) {
        this.msg_uuid = msg_uuid;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public boolean isSecret() {
        return secret;
    }

    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    public String getUser_layer_id() {
        return user_layer_id;
    }

    public void setUser_layer_id(String user_layer_id) {
        this.user_layer_id = user_layer_id;
    }

    /**
     * Lists every field except id, reading them through the getters.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("conv_uuid", getConv_uuid())
                .add("conv_mode", isConv_mode())
                .add("summary", getSummary())
                .add("title", getTitle())
                .add("created_at", getCreated_at())
                .add("content_type", getContent_type())
                .add("user_layer_id", getUser_layer_id())
                .add("secret", isSecret())
                .add("msg_uuid", getMsg_uuid())
                .toString();
    }
}
