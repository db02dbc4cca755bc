/*
 * Read-only event for changed conversation details. It holds a type, a uuid, a created date
 * converted on demand, and a Conversation with name, mode, members type, description, and avatar
 * flag and time.
 */
package com.alrerel.android.pubnub.json;

import com.alrerel.android.utils.Utils;

import java.util.Date;

import timber.log.Timber;

public class ModelConversationUpdated {
    String eventType;
    String created_date;
    String uuid;
    Conversation conversation;

    public String getEventType() {
        return eventType;
    }

    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Logs the raw created_date at debug level, then converts it through Utils.getDate on each
     * call.
     */
    public Date getCreatedDate() {
        Timber.d("getCreatedDate: " + created_date);
        return Utils.getDate(created_date);
    }

    public String getUuid() {
        return uuid;
    }

    public static class Conversation {
        String name;
        String mode;
        String membersType;
        String avatar_updated_at;
        String uuid;
        String description;
        boolean avatar;

        public String getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        public String getMode() {
            return mode;
        }

        public String getMembersType() {
            return membersType;
        }

        public boolean isAvatar() {
            return avatar;
        }

        public String getDescription() {
            return description;
        }

        /**
         * The getter keeps the underscore of the avatar_updated_at field; the value is an unparsed
         * string.
         */
        public String getAvatar_updated_at() {
            return avatar_updated_at;
        }
    }
}
