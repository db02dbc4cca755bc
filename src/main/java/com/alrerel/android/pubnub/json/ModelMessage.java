/*
 * Models a chat message payload for Gson, with JSON keys fixed by @SerializedName where they
 * differ from the Java names. The pn_native part holds the message body, sender, conversation and
 * attachments, and nearly every instance getter reads through it. The pn_gcm part wraps a NodeData
 * that carries a notification title and summary, built either from an UnreadNotification or from a
 * sender name and message text. AttachedFile and AttachedLocation can be built from a stored
 * Attachment. The attachment getters turn a missing link in the pnNative, message, attachments
 * chain into an empty list or null rather than an exception.
 */
package com.alrerel.android.pubnub.json;

import android.text.TextUtils;

import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.gcm.json.GcmNodeConversation;
import com.alrerel.android.model.LocationAttachmentData;
import com.alrerel.android.model.MessageAttachments;
import com.alrerel.android.model.cards.input.CardInput;
import com.alrerel.android.persist.db.common.UnreadNotification;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.utils.Utils;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ModelMessage {

    /**
     * Main payload: getMessage, getMessageContent, getUser, getConversation and the other instance
     * getters dereference it without a null check, so it must be set before they are called.
     */
    @SerializedName("pn_native")
    PnNative pnNative;

    /**
     * Notification part; only getPnGcm reads it, and nothing in this class builds it.
     */
    @SerializedName("pn_gcm")
    PnGcm pnGcm;

    public static class NodeData {
        public GcmNodeConversation conversation;
        public String summary;
        public String title;
        public boolean secret;
        public NodeUser user;
        @SerializedName("gcm_native")
        public PnNative gcmNative;

        /**
         * Copies only summary and title; conversation, user, secret and gcmNative stay at their
         * defaults.
         */
        public NodeData(UnreadNotification notification) {
            this.summary = notification.getSummary();
            this.title = notification.getTitle();
        }

        /**
         * conversation is dereferenced only when isGroup is true, so for a one-to-one title it may
         * be null.
         */
        public NodeData(String firstName, String lastName, String message, String contentType, boolean isGroup, Conversation conversation) {
            summary = MessageContentType.getPushMessageContent(firstName, lastName, contentType);
            // A null from getPushMessageContent falls back to the message text, shortened by
            // Utils.abbreviate to a limit of 200.
            if (summary == null) {
                summary = Utils.abbreviate(message, 200);
            }
            // Group titles have the form name@conversation, with the full name limited to 14 by
            // Utils.abbreviate; for firstName "Ann" and lastName "Lee" the name "Ann Lee" is 7
            // long and stays whole, giving "Ann Lee@" plus the conversation name.
            if (isGroup) {
                String nameEllipsized = Utils.abbreviate(firstName + " " + lastName, 14);
                title = nameEllipsized + "@" + conversation.getConvName();
            } else {
                // One-to-one titles keep the full name with no length limit.
                title = firstName + " " + lastName;
            }
        }
    }

    public static class PnGcm {
        public NodeData data;

        public PnGcm(NodeData data) {
            this.data = data;
        }
    }

    public void setPnNative(PnNative pnNative) {
        this.pnNative = pnNative;
    }

    public PnNative getPnNative(){
        return pnNative;
    }

    public static class PnNative {
        public NodeMessage message;
        public String createdAt;
        public NodeUser user;
        public NodeConversation conversation;
    }

    public static class NodeMessage {
        public String contentType;
        public String content;
        public String createdAt;
        public Attachments attachments;
        public String externalSource;
        public String uuid;
        public boolean secret;
        public int expiresIn;

        public String getUuid() {
            return uuid;
        }
    }

    /**
     * Marker interface with no methods; Link, CardCarousel and Card implement it so they can be
     * handled under one type.
     */
    public static interface GenericAttachment {}

    public static class Link implements GenericAttachment{
        public String url;
        public String uuid;
        public String name;
        public String description;
        public String showcase_image_url;

        public Link(){}

        public Link(String uuid, String name, String description, String showcase_image_url, String url) {
            this.uuid = uuid;
            this.name = name;
            this.description = description;
            this.showcase_image_url = showcase_image_url;
            this.url = url;
        }

    }

    public static class CardCarousel implements GenericAttachment{
        public String uuid;
        public String title;
        public String description;
        public List<Card> cards;
    }

    public static class Card implements GenericAttachment{
        public ShowcaseImage showcaseImage;
        public ShowcaseImageMeta showcase_image_meta;
        public String uuid;
        public String title;
        public String description;
        public String url;
        public List<CardInput> inputs;
        public String showcase_image_uuid;
        public List<MessageAttachments.Card.CardLink> links;

        public Card(){}
        /**
         * name is stored in title and the fourth argument in showcase_image_uuid, so argument
         * order matters when calling this.
         */
        public Card(String uuid, String name, String description, String showcase_image_url, String url) {
            this.uuid = uuid;
            this.title = name;
            this.description = description;
            this.showcase_image_uuid = showcase_image_url;
            this.url = url;
        }

        public static class ShowcaseImage{
            public String base_64;
        }

        public static class ShowcaseImageMeta {
            public static class Meta {
                public int height;
                public int width;
            }
            public Meta mobile;
        }

    }

    /**
     * A new instance starts with empty lists, so addFile, addContact and addLocation work without
     * a null check.
     */
    public static class Attachments {
        public List<AttachedFile> files = Lists.newArrayList();
        public List<AttachedContact> contacts = Lists.newArrayList();
        public List<AttachedLocation> locations = Lists.newArrayList();
        public Link link;
        public CardCarousel card_carousel;
        public Card default_card;

        public void addFile(AttachedFile file) {
            files.add(file);
        }

        public void addContact(AttachedContact contact) {
            contacts.add(contact);
        }

        public void addLocation(AttachedLocation location) {
            locations.add(location);
        }

        /**
         * Returns the live list, not a copy; changes to it change this Attachments.
         */
        public List<AttachedFile> getFiles() {
            return files;
        }

        public List<AttachedContact> getContacts() {
            return contacts;
        }

        public List<AttachedLocation> getLocations() {
            return locations;
        }

        public AttachedForm form_response;
    }
    public static class AttachedForm {
        public String uuid;
        public String reference;
        public String form_title;
        public String contentType;
    }

    public static class AttachedFile {
        public String uuid;
        public String type;
        public String size;
        public String name;
        public String contentType;
        @SerializedName("base_64")
        public String base64;

        public AttachedFile(){

        }

        /**
         * serverUuid and size are turned into text with String.valueOf, and the attachment info is
         * stored as base64.
         */
        public AttachedFile(Attachment attachment) {
            uuid = String.valueOf(attachment.getServerUuid());
            contentType = attachment.getMimeType();
            type = attachment.getAttachmentType();
            size = String.valueOf(attachment.getSize());
            name = attachment.getAttachmentName();
            base64 = attachment.getInfo();
        }
    }

    public static class AttachedContact {
        public String layerId;
        public String firstName;
        public String lastName;
        public String position;
        public List<String> emails = null;
        public List<String> phones = null;
    }

    public static class AttachedLocation {
        public String title;
        public String description;
        public String lat;
        public String lon;

        public AttachedLocation(Attachment att) {
            String info = att.getInfo();
            // info must hold JSON for LocationAttachmentData; Gson returns null for a null or
            // empty string, and the next line would then throw NullPointerException.
            LocationAttachmentData info1 = new Gson().fromJson(info, LocationAttachmentData.class);
            lat = info1.getLatitude();
            lon = info1.getLongitude();
            title = info1.getTitle();
            // The location address becomes description.
            description = info1.getAddress();
        }
    }

    public NodeMessage getMessage() {
        return pnNative.message;
    }

    public String getMessageContent() {
        return pnNative.message.content;
    }

    public boolean getConversationSecret() {
        return pnNative.message.secret;
    }

    public int getMessageExpiresIn() {
        return pnNative.message.expiresIn;
    }

    public NodeUser getUser(){
        return pnNative.user;
    }
    public NodeConversation getConversation() {
        return pnNative.conversation;
    }

    public String getContentType() {
        // A null or empty content type is reported as MessageContentType.TEXT, so callers never
        // get an empty type from here.
        return TextUtils.isEmpty(pnNative.message.contentType) ? MessageContentType.TEXT.value() : pnNative.message.contentType;
    }

    public void setContentType(String contentType) {
        // Writes into the nested message, so pnNative and its message must both be non-null.
        pnNative.message.contentType = contentType;
    }

    public List<AttachedFile> getMessageAttachments() {
        List<AttachedFile> files;
        // A null pnNative, message or attachments throws NullPointerException, caught below; a
        // present chain returns the live list from Attachments.
        try {
            files = pnNative.message.attachments.getFiles();
        } catch (NullPointerException e) {
            // A fresh empty list on this path, so adding to it changes nothing in the message.
            files = Lists.newArrayList();
        }
        return files;
    }

    public List<AttachedContact> getMessageContacts() {
        List<AttachedContact> contacts;
        try {
            contacts = pnNative.message.attachments.getContacts();
        } catch (NullPointerException e) {
            contacts = Lists.newArrayList();
        }
        return contacts;
    }

    public List<AttachedLocation> getMessageLocation() {
        List<AttachedLocation> locations;
        try {
            locations = pnNative.message.attachments.getLocations();
        } catch (NullPointerException e) {
            locations = Lists.newArrayList();
        }
        return locations;
    }

    public Attachments getAttachments() {
        Attachments attachments = null;
        // Unlike the list getters, a broken chain gives null here, so callers must check for it.
        try {
            attachments = pnNative.message.attachments;
        } catch (NullPointerException e) {
            // Skip
        }
        return attachments;
    }

    public PnGcm getPnGcm() {
        return pnGcm;
    }
}
