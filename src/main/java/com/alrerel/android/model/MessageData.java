/*
 * Holds an outgoing chat message before it is sent. It keeps the text, conversation and chat type,
 * optional secret-conversation settings, attachments, receivers, and group avatar and description
 * details. Both constructors start with the text content type and empty mutable lists, so
 * addAttachment works without any setup. toAttachments turns the collected attachments into
 * persisted Attachment records. hasUploadableAttachments reports whether the first attachment
 * still needs uploading.
 */
package com.alrerel.android.model;

import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.model.cards.UploadableAttachment;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.request.model.AlienUserMessageRequest;
import com.alrerel.android.serializer.CardInputDeserializer;
import com.alrerel.android.utils.Constants;
import com.alrerel.android.utils.Utils;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.util.List;

import timber.log.Timber;

public class MessageData {

    private String mMessage;
    private String mConversationUuid;
    private String mTitle = "";
    private String mChatType;
    private String mContentType;
    private String mLayerId;
    private boolean mSecret;
    private int mExpiresIn;
    private String mSecretConvUuid;
    private List<MessageAttachments.Attachments> mAttachments;
    private List<AlienUserMessageRequest.Receiver> mReceivers;
    public String msgUUID;
    public String mExternalSource;
    public boolean mGroupAvatar;
    public String mGroupDesc;
    private String mGroupImagePathUri;

    /**
     * Writes the same field as setSecretConvUuid.
     */
    public void setmSecretConvUuid(String mSecretConvUuid) {
        this.mSecretConvUuid = mSecretConvUuid;
    }

    /**
     * Plain message: not secret, expiry 0, and no secret conversation uuid.
     */
    public MessageData(String convUuid, String message, String chatType) {
        mConversationUuid = convUuid;
        mMessage = message;
        mChatType = chatType;
        mContentType = MessageContentType.TEXT.value();
        mAttachments = Lists.newArrayList();
        mReceivers = Lists.newArrayList();
    }

    public MessageData(String convUuid, String message, String chatType, boolean secret, int expiry, String secretConvUuid) {
        mConversationUuid = convUuid;
        mSecretConvUuid = secretConvUuid;
        mMessage = message;
        mChatType = chatType;
        mSecret = secret;
        mExpiresIn = expiry;
        mContentType = MessageContentType.TEXT.value();
        mAttachments = Lists.newArrayList();
        mReceivers = Lists.newArrayList();
    }

    public String getMessage() {
        return mMessage;
    }

    public String getChatType() {
        return mChatType;
    }

    public String getConversationUuid() {
        return mConversationUuid;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getLayerId() {
        return mLayerId;
    }

    public void setLayerId(String layerId) {
        mLayerId = layerId;
    }

    public boolean isSecret() {
        return mSecret;
    }

    public int getExpiresIn() {
        return mExpiresIn;
    }

    public String getSecretConvUuid() {
        return mSecretConvUuid;
    }

    public void setSecretConvUuid(String uuid) {
        this.mSecretConvUuid = uuid;
    }

    /**
     * Stores the title as returned by Utils.abbreviate with Constants.MAX_TITLE_LENGTH, so
     * getTitle may differ from the string passed in; until this is called the title is the empty
     * string.
     */
    public void setTitle(String title) {
        mTitle = Utils.abbreviate(title, Constants.MAX_TITLE_LENGTH);
    }

    public void setExpiresIn(int expiresIn) {
        mExpiresIn = expiresIn;
    }

    public void setContentType(String contentType) {
        this.mContentType = contentType;
    }

    public void setSecret(boolean secret) {
        this.mSecret = secret;
    }

    public void addAttachment(MessageAttachments.Attachments attachment) {
        mAttachments.add(attachment);
    }

    /**
     * Returns the held list itself, not a copy, so changes a caller makes to it show up in
     * hasAttachments and toAttachments.
     */
    public List<MessageAttachments.Attachments> getAttachments() {
        return mAttachments;
    }

    public boolean hasAttachments() {
        return !mAttachments.isEmpty();
    }

    /**
     * Only the first attachment decides: it must report uploadable() true and have a null info.
     * [File with null info, Form] gives true. [Form, File] gives false because Form.uploadable()
     * is false. A File whose info is already set also gives false.
     */
    public boolean hasUploadableAttachments() {
        if(!mAttachments.isEmpty() && mAttachments.get(0).uploadable()) {
            return mAttachments.get(0).getInfo() == null;
        } else {
            return false;
        }
    }

    public List<AlienUserMessageRequest.Receiver> getReceivers() {
        return mReceivers;
    }

    /**
     * Replaces the list reference, so a null argument makes getReceivers return null.
     */
    public void setReceivers(List<AlienUserMessageRequest.Receiver> receiverList) {
        mReceivers = receiverList;
    }


    /**
     * Produces one Attachment per entry in the same order, so an empty list gives an empty result.
     * A first pass checks whether any entry has the card response type, because that flag changes
     * how every uploadable entry is stored in the second pass. getType() is dereferenced for each
     * entry, so none may have a null type.
     */
    public List<Attachment> toAttachments() {
        List<Attachment> attachments = Lists.newArrayList();
        boolean cardResponseMessage = false;

        for (MessageAttachments.Attachments file : mAttachments) {
            if(file.getType().equals(MessageContentType.CARD_RESPONSE.value())) {
                cardResponseMessage = true;
            }
        }

        // Common fields are copied first and the type branches below may overwrite them. A link,
        // card, card response or carousel replaces the UUID taken from local_uuid, and a form sets
        // info again from its own field.
        for (MessageAttachments.Attachments file : mAttachments) {
            Attachment a = new Attachment();
            a.setAttachmentType(file.getType());
            Timber.d("Will set attachment type as : " + a.getAttachmentType());
            a.setLocalUri(file.getFile());
            a.setInfo(file.getInfo());
            // An entry that is also an UploadableAttachment supplies its local_uuid as the
            // record's UUID; inside a card response message it is also tagged with inputs "no_ui".
            if (file instanceof UploadableAttachment) {
                UploadableAttachment fileAttachment = (UploadableAttachment) file;

                a.setUUID(fileAttachment.local_uuid);
                if(cardResponseMessage) {
                    // Uploadable attachments of a card response message are marked as having no UI
                    a.setInputs("no_ui");
                }
            }
            // Each branch casts to the class that matches the type string, so an entry whose type
            // does not match its class throws ClassCastException. Types with no branch keep only
            // the common fields.
            if (file.getType().equals(MessageContentType.IMAGE.value())) {
                MessageAttachments.File imgFile = (MessageAttachments.File) file;
                a.setHeight(imgFile.getHeight());
                a.setWidth(imgFile.getWidth());
            } else if (file.getType().equals(MessageContentType.FORM.value())) {
                MessageAttachments.Form form = (MessageAttachments.Form) file;
                a.setServerUri(form.uuid);
                // A null reference leaves the server UUID unset; a non-null reference must parse
                // as a long.
                if(form.reference != null) {
                    a.setServerUuid(Long.parseLong(form.reference));
                }
                a.setAttachmentName(form.form_title);
                a.setInfo(form.info);
            } else if (file.getType().equals(MessageContentType.LINK.value())) {
                MessageAttachments.Link link = (MessageAttachments.Link) file;
                a.setUUID(link.uuid);
                a.setAttachmentName(link.name);
                a.setLinkUrl(link.url);
                a.setLinkShowCaseUrl(link.showcase_image_url);
                a.setDescription(link.description);
            } else if (file.getType().equals(MessageContentType.CARD.value())) {
                MessageAttachments.Card card = (MessageAttachments.Card) file;
                a.setUUID(card.uuid);
                a.setAttachmentName(card.title);
                // Links and inputs go through different Gson instances: a fresh default one for
                // links and CardInputDeserializer.gson for inputs.
                a.setLinkUrl(new Gson().toJson(card.links));
                a.setInputs(CardInputDeserializer.gson.toJson(card.inputs));
                a.setLinkShowCaseUrl(card.showcase_image_uuid);
                a.setDescription(card.description);
            } else if (file.getType().equals(MessageContentType.CARD_RESPONSE.value())) {
                // cardResponse must be non-null here. Its cardUuid fills both the UUID and the
                // link URL, and the whole response is stored as JSON in inputs under the fixed
                // name "Card Response".
                MessageAttachments.CardResponseAttachment card = (MessageAttachments.CardResponseAttachment) file;
                a.setUUID(card.cardResponse.cardUuid);
                a.setAttachmentName("Card Response");
                a.setLinkUrl(card.cardResponse.cardUuid);
                a.setInputs(CardInputDeserializer.gson.toJson(card.cardResponse));
            } else if (file.getType().equals(MessageContentType.CARD_CAROUSEL.value())) {
                MessageAttachments.CardCarousel card = (MessageAttachments.CardCarousel) file;
                a.setUUID(card.uuid);
                a.setAttachmentName(card.title);
                a.setInputs(CardInputDeserializer.gson.toJson(card.cards));
                a.setDescription(card.description);
            }
            attachments.add(a);
        }
        return attachments;
    }

    /**
     * Leaves out content type, expiry, attachments, receivers and the group fields.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("mMessage", mMessage)
                .add("mConversationUuid", mConversationUuid)
                .add("mSecretConvUuid", mSecretConvUuid)
                .add("mTitle", mTitle)
                .add("mChatType", mChatType)
                .add("mSecret", mSecret)
                .add("mLayerId", mLayerId)
                .add("mExternalSource", mExternalSource)
                .toString();
    }

    public String getmGroupImagePathUri() {
        return mGroupImagePathUri;
    }

    public void setmGroupImagePathUri(String mGroupImagePathUri) {
        this.mGroupImagePathUri = mGroupImagePathUri;
    }

    public void setmGroupAvatar(boolean mGroupAvatar) {
        this.mGroupAvatar = mGroupAvatar;
    }

    /**
     * A non-null image path counts as having an avatar whatever mGroupAvatar holds; otherwise the
     * flag alone decides.
     */
    public boolean hasGroupAvatar() {
        return mGroupImagePathUri != null ? true : mGroupAvatar;
    }

    public String getmGroupDesc() {
        return mGroupDesc;
    }

    public void setmGroupDesc(String mGroupDesc) {
        this.mGroupDesc = mGroupDesc;
    }

    public String getExternalSource() {
        return mExternalSource;
    }

    public void setExternalSource(String mExternalSource) {
        this.mExternalSource = mExternalSource;
    }
}
