/*
 * Builds the JSON body describing a conversation: create fills a ConversationRequest from a local
 * Conversation and optional MessageData and returns it under the key "conversation". A group
 * conversation also carries an abbreviated name, a description, an optional base64 avatar read
 * from disk, and any external link BroadcastUtils adds. Other conversations switch to the server
 * uuid. Each member becomes a Receiver, and the members type sent depends on how those receivers
 * are identified.
 */
package com.alrerel.android.request.model;

import android.text.TextUtils;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.model.MessageData;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.utils.BitmapHelper;
import com.alrerel.android.utils.BroadcastUtils;
import com.alrerel.android.utils.Constants;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ConversationRequest implements Serializable {

    private static final String TAG = ConversationRequest.class.getName();
    @SerializedName("uuid")
    private String uuid;

    @SerializedName("name")
    private String name;

    /**
     * mode and members_type are sent as strings, unlike the int fields in
     * AlienUserMessageRequest.ChatConversation.
     */
    @SerializedName("mode")
    private String mode;

    @SerializedName("members_type")
    private String memberType;

    @SerializedName("created_date")
    private String createdDate;

    @SerializedName("external_link")
    protected String externalLink;

    @SerializedName("receivers")
    private AlienUserMessageRequest.Receiver[] receivers;

    @SerializedName("avatar_file_64")
    protected AvatarFileBase64 avatarFileBase64;

    @SerializedName("description")
    private String description;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getMemberType() {
        return memberType;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getExternalLink() {
        return externalLink;
    }

    public void setExternalLink(String externalLink) {
        this.externalLink = externalLink;
    }

    public AlienUserMessageRequest.Receiver[] getReceivers() {
        return receivers;
    }

    public void setReceivers(AlienUserMessageRequest.Receiver[] receivers) {
        this.receivers = receivers;
    }

    public AvatarFileBase64 getAvatarFileBase64() {
        return avatarFileBase64;
    }

    public void setAvatarFileBase64(AvatarFileBase64 avatarFileBase64) {
        this.avatarFileBase64 = avatarFileBase64;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * data may be null; it is read only for the avatar path of a group conversation.
     */
    public static Map<String, ConversationRequest> create(final Conversation c, final MessageData data) {
        Map<String, ConversationRequest> requestMap = new HashMap<>();
        ConversationRequest req = new ConversationRequest();
        req.setUuid(c.getUuid());
        if (c.getType().equals("group")) {
            req.setName(Utils.abbreviate(c.getConvName(), Constants.MAX_TITLE_LENGTH));
            req.setDescription(c.getDescription());
            // An avatar is attached only when the conversation has one and data gives a non-empty
            // file path. The file is base64-encoded and labelled "image/png" whatever its real
            // format.
            if (c.isAvatar() && data != null && data.getmGroupImagePathUri() != null && !data.getmGroupImagePathUri().isEmpty()) {
                final AvatarFileBase64 avatarFileBase64 = new AvatarFileBase64();
                final File file = new File(data.getmGroupImagePathUri());
                avatarFileBase64.data = BitmapHelper.base64EncodedStringFromFileNew(file, false, AlrerelApp.getContext());
                avatarFileBase64.filename = file.getName();
                avatarFileBase64.type = "image/png";
                req.setAvatarFileBase64(avatarFileBase64);
                LogUtils.d(TAG, "data: " + avatarFileBase64.data);
                LogUtils.d(TAG, "filename: " + avatarFileBase64.filename);
                LogUtils.d(TAG, "type: " + avatarFileBase64.type);
            }
            // The helper returns the request to use, so its result replaces req instead of being
            // dropped.
            req = BroadcastUtils.addExternalLinkIfRequired(req);
        } else {
            // Non-group conversations overwrite the local uuid set above with the server uuid.
            req.setUuid(c.getServerConvUuid());
        }
        // The creation time is sent as the timestamp Utils derives from the conversation's
        // createdAt.
        req.setCreatedDate(Utils.timeStampBasedOnDateTime(c.getCreatedAt()));
        req.setMode(c.getType().equals("group") ? "1" : "0");
        final AlienUserMessageRequest.Receiver[] receivers = new AlienUserMessageRequest.Receiver[c.getMembers().size()];
        int pos = 0;
        // memberType starts at 2 and drops to 1 as soon as any member lacks a layer id but has an
        // email or phone. For example, two members with layer ids plus one with only an email give
        // "1", while all members with layer ids give "2".
        int memberType = 2;

        // Each member's contact is read without a null check, so every member must have one here.
        // Identifier preference is layer id, then email, then phone, with one identifier per
        // receiver.
        for (Member member : c.getMembers()) {
            final AlienUserMessageRequest.Receiver receiver = new AlienUserMessageRequest.Receiver();
            final AlrerelContact contact = member.getContact();
            receiver.setAbUuid(contact.getUuid());
            receiver.setFirstName(contact.getFirstName());
            receiver.setLastName(contact.getLastName());
            if (!TextUtils.isEmpty(contact.getLayerId())) {
                receiver.layerId = contact.getLayerId();
            } else if (!TextUtils.isEmpty(contact.getFirstEmail())) {
                memberType = 1;
                receiver.email = contact.getFirstEmail();
            } else if(!TextUtils.isEmpty(contact.getFirstPhoneNumber())){
                memberType = 1;
                receiver.phone = contact.getFirstPhoneNumber();
            }
            receivers[pos] = receiver;
            pos++;
        }
        req.setMemberType(String.valueOf(memberType));
        req.setReceivers(receivers);
        requestMap.put("conversation", req);
        return requestMap;
    }

    /**
     * Avatar upload payload, serialized under avatar_file_64 as data, filename and type.
     */
    private static class AvatarFileBase64 {
        @SerializedName("data")
        protected String data;
        @SerializedName("filename")
        protected String filename;
        @SerializedName("type")
        protected String type;
    }

}
