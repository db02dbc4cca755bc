/*
 * Read-only event for a contact's avatar change. It holds the user's identifiers and contact
 * details, the avatar update time as a string, and the event's created date.
 */
package com.alrerel.android.pubnub.json;

import com.alrerel.android.utils.Utils;

import java.util.Date;

import timber.log.Timber;

public class ModelContactAvatarUpdated {
    String eventType;
    String created_date;
    User user;
    String uuid;

    public String getEventType() {
        return eventType;
    }

    public User getUser() {
        return user;
    }

    public static class User {
        String layerId;
        String alrerelId;
        String email;
        String phone;
        String avatarUpdatedAt;

        public String getLayerId() {
            return layerId;
        }

        public String getAlrerelId() {
            return alrerelId;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }

        public String getAvatarUpdatedAt() {
            return avatarUpdatedAt;
        }
    }

    /**
     * Logs the raw created_date at debug level before Utils.getDate converts it, so a date string
     * that fails to convert can be traced in the log.
     */
    public Date getCreatedDate() {
        Timber.d("getCreatedDate: " + created_date);
        return Utils.getDate(created_date);
    }

    public String getUuid() {
        return uuid;
    }
}
