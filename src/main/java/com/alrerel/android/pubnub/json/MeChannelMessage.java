/*
 * Models a chat message as nested objects that Gson can bind, with one key renamed through
 * @SerializedName. The outer wrapper holds one Message. The Message carries a Conversation, its
 * text content and content type, a secret flag, an expiry count, a creation time string and an
 * Attachments bundle. Attachments groups files, contacts and locations as lists, and a form
 * response, card, link, card carousel and card response as single objects. getCreatedAtDate is the
 * only logic; everything else is plain field access.
 */
package com.alrerel.android.pubnub.json;

import com.alrerel.android.model.CardResponse;
import com.alrerel.android.model.MessageAttachments;
import com.alrerel.android.model.cards.input.CardInput;
import com.alrerel.android.utils.Lists;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MeChannelMessage {
    Message message;

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    /**
     * Non-static inner class, so each instance is bound to an enclosing MeChannelMessage; creating
     * one by hand needs outer.new Message().
     */
    public class Message {
        Conversation conversation;
        String uuid;
        private Attachments attachments;
        String content;
        String contentType;
        boolean secret;
        /**
         * An int that is 0 when never assigned; this class fixes no unit for it.
         */
        int expiresIn;
        String createdAt;
        String externalSource;

        public Attachments getAttachments() {
            return attachments;
        }

        public void setAttachments(Attachments attachments) {
            this.attachments = attachments;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public boolean isSecret() {
            return secret;
        }

        public void setSecret(boolean secret) {
            this.secret = secret;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }

        public int getExpiresIn() {
            return expiresIn;
        }

        public void setExpiresIn(int expiresIn) {
            this.expiresIn = expiresIn;
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public String getContentType() {
            return contentType;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public Conversation getConversation() {
            return conversation;
        }

        public void setConversation(Conversation conversation) {
            this.conversation = conversation;
        }

        /**
         * Reads createdAt as seconds with an optional fraction, scales it to milliseconds and
         * truncates toward zero. For example, "1500000000.25" gives 1500000000250 ms. A null
         * createdAt makes Double.parseDouble throw NullPointerException, and a non-numeric one
         * throws NumberFormatException.
         */
        public Date getCreatedAtDate() {
            long createdAtUTC = (long)(Double.parseDouble(this.createdAt) * 1000);
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(createdAtUTC);
            return c.getTime();
        }

        public String getExternalSource() {
            return externalSource;
        }
    }

    /**
     * Also a non-static inner class, holding a boolean mode and a uuid string.
     */
    public class Conversation {
        boolean mode;
        String uuid;

        public boolean isMode() {
            return mode;
        }

        public void setMode(boolean mode) {
            this.mode = mode;
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }
    }

    /**
     * Static, so it needs no MeChannelMessage instance. The three lists get their values from
     * Lists.newArrayList() in the field initializers, while the five single-object attachments
     * stay null until assigned.
     */
    public static class Attachments {
        public List<AttachedFile> files = Lists.newArrayList();
        public List<AttachedContact> contacts = Lists.newArrayList();
        public List<AttachedLocation> locations = Lists.newArrayList();
        public AttachedForm form_response;
        public Card card;
        public Link link;
        public CardCarousel card_carousel;
        public CardResponse cardResponse;
    }

    public static class AttachedFile {
        /**
         * Bound to the JSON key base_64; the other fields keep their Java names as keys by Gson's
         * default.
         */
        @SerializedName("base_64") public String base64;
        public String name;
        public String contentType;
        public String type;
        public String size;
        public String uuid;
    }

    public static class AttachedContact {
        public String layerId;
        public String firstName;
        public String lastName;
        /**
         * Explicitly null, so readers must check emails and phones before iterating.
         */
        public List<String> emails = null;
        public List<String> phones = null;
        public String position;
    }

    public static class AttachedLocation {
        public String lat;
        public String lon;
        public String description;
        public String title;
    }

    public static class AttachedForm {
        public String contentType;
        public String uuid;
        public String reference;
        public String form_title;
    }

    public static class Card {
        public String title;
        public String description;
        public String uuid;
        public String url;
        /**
         * The link and showcase image types come from MessageAttachments.Card and
         * ModelMessage.Card rather than being declared here.
         */
        public List<MessageAttachments.Card.CardLink> links;
        public List<CardInput> inputs;
        public String showcase_image_uuid;
        public ModelMessage.Card.ShowcaseImageMeta showcase_image_meta;
        public ModelMessage.Card.ShowcaseImage showcaseImage;

    }

    public static class CardCarousel {
        /**
         * Each carousel entry reuses the Card shape above, so a change to Card also changes
         * carousel items.
         */
        public List<Card> cards;
        public String uuid;
        public String description;
        public String title;
    }

    public static class Link {
        public String uuid;
        public String name;
        public String url;
        public String description;
        public String showcase_image_url;
    }
}
