/*
 * Page of messages from entries, each with its read acknowledgements, sender, conversation and
 * attachments. Timestamps arrive as seconds in boxed Doubles and the getters turn them into Dates.
 */
package com.alrerel.android.response.model;

import com.alrerel.android.pubnub.json.ModelMessage;
import com.alrerel.android.pubnub.json.NodeUser;
import com.google.common.base.Optional;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageHistoryResponse extends PaginatedResponse {

    @SerializedName("entries")
    List<Message> messages;


    public List<Message> getMessages() {
        return messages;
    }

    public static class Message {
        String uuid;
        String content;
        String contentType;
        Double createdAt;
        List<ReadAck> readAcks;
        NodeUser user;
        Conversation conversation;
        List<ModelMessage.Attachments> attachments;

        public String getUuid() {
            return uuid;
        }

        public String getContent() {
            return content;
        }

        public String getContentType() {
            return contentType;
        }

        /**
         * Converts seconds to milliseconds and truncates, so 12.5 becomes 12500 ms; createdAt must
         * be set, since a null value throws on unboxing.
         */
        public Date getCreatedAt() {
            return new Date((long)(createdAt * 1000));
        }

        /**
         * Returns the unconverted seconds value; unboxing here also needs createdAt to be set.
         */
        public double getCreatedAtRaw() {
            return createdAt;
        }

        public List<ReadAck> getReadAcks() {
            // Never returns null: with no acks it returns a new empty list on each call, so adding
            // to that list changes nothing stored.
            return Optional.fromNullable(readAcks).or(new ArrayList<ReadAck>());
        }

        public List<ModelMessage.Attachments> getAttachments() {
            return attachments;
        }

        public boolean hasAttachments() {
            // True only when attachments is non-null and has at least one entry.
            return !Optional.fromNullable(attachments).or(new ArrayList<ModelMessage.Attachments>()).isEmpty();
        }

        public NodeUser getUser() {
            return user;
        }

        public Conversation getConversation() {
            return conversation;
        }

        String  externalSource;
        public String getExteranlSource() {
            return  externalSource;
        }
    }

    /**
     * Inner, non-static class that holds only the conversation uuid.
     */
    public class Conversation {
        String uuid;
        public String getUuid() {
            return uuid;
        }
    }

    public static class ReadAck {
        String messageUuid;
        Double readAt;
        String messageUserUid;
        NodeUser user;
        String conversationUuid;
        /**
         * userId and uuid are parsed but have no getters.
         */
        long userId;
        String uuid;

        public String getMessageUuid() {
            return messageUuid;
        }

        /**
         * Same conversion as getCreatedAt: readAt 2.25 seconds gives 2250 ms, and a null readAt
         * throws.
         */
        public Date getReadAt() {
            return new Date((long)(readAt * 1000));
        }

        public String getMessageUserUid() {
            return messageUserUid;
        }

        public String getConversationUuid() {
            return conversationUuid;
        }

        public NodeUser getUser() {
            return user;
        }
    }

}
