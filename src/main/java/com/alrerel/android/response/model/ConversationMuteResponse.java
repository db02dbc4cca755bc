/*
 * Deprecated holder for a conversation member setting record: its id, setting type, member id, and
 * creation and update times kept as strings.
 */
package com.alrerel.android.response.model;

import com.google.gson.annotations.SerializedName;

@Deprecated
public class ConversationMuteResponse  {

    @SerializedName("id")
    private String mId;

    @SerializedName("setting_type")
    private String mSettingType;


    @SerializedName("conversation_member_id")
    private String mConversationMemberId;

    /**
     * Timestamps stay strings; nothing here parses or compares them.
     */
    @SerializedName("created_at")
    private String mCreatedAt;

    @SerializedName("updated_at")
    private String mUpdatedAt;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getSettingType() {
        return mSettingType;
    }

    public void setSettingType(String settingType) {
        this.mSettingType = settingType;
    }

    public String getConversationMemberId() {
        return mConversationMemberId;
    }

    public void setConversationMemberId(String conversationMemberId) {
        this.mConversationMemberId = conversationMemberId;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(String createdAt) {
        this.mCreatedAt = createdAt;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.mUpdatedAt = updatedAt;
    }

}
