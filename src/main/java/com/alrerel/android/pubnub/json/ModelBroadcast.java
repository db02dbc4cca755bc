/*
 * Gson shape of a broadcast card payload. A wrapper holds one Card, and the Card nests its sender,
 * the users that replies go to, and its attachments. Fields are public, with getters only for a
 * few values. Missing JSON keys leave objects and lists null, numbers 0 and flags false.
 */
package com.alrerel.android.pubnub.json;

import java.util.List;

/**
 * A broadcast card, under the "card" key. Read with snake_case naming, so showcaseFileUpdatedAt
 * reads the key showcase_file_updated_at. Times are seconds since the epoch.
 */
public class ModelBroadcast {
    public Card card;

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public static class Card {
        public String uuid;
        public Sender sender;
        public String headline;
        public String body;
        public String type;
        public boolean showcaseFile;
        /**
         * Read as a whole number of seconds, unlike createdAt and expiresAt, which are doubles.
         */
        public long showcaseFileUpdatedAt;
        public boolean resultVisible;
        public boolean acknowledged;
        public long expiresIn;
        /**
         * Doubles keep fractions of a second: 1450000000.5 is half a second past 1450000000, and
         * times 1000 it gives 1450000000500 ms.
         */
        public double expiresAt;
        public double createdAt;
        /**
         * Null, not an empty list, when the key is absent, so check it before iterating.
         */
        public List<Attachment> attachments;
        /**
         * Read from the key reply_to under snake_case naming.
         */
        public List<ReplyTo> replyTo;

        public String getUuid() {
            return uuid;
        }

        public Sender getSender() {
            return sender;
        }

        /**
         * The broadcasting user; id is the server user id.
         */
        public static class Sender {
            public long id;
            public String uuid;
            public String displayName;
            public boolean avatar;
            /**
             * A number here, while conversation entries in DeviceInitializationResponse carry
             * avatarUpdatedAt as a String.
             */
            public long avatarUpdatedAt;

            public long getId() {
                return id;
            }
        }

        /**
         * A user that replies to the card go to.
         */
        public static class ReplyTo {
            public String firstName;
            public String lastName;
            public String layerId;
            public String email;
            public String phone;
            public String position;
            /**
             * A long here, while the same id is a String in DeviceInitializationResponse and in
             * PhoneChangedHandler's User.
             */
            public long alrerelId;
            public boolean avatar;
            public long avatarUpdatedAt;

            public String getFirstName() {
                return firstName;
            }

            public String getLastName() {
                return lastName;
            }

            public String getLayerId() {
                return layerId;
            }

            public long getAlrerelId() {
                return alrerelId;
            }
        }

        /**
         * A link or an uploaded file; a file's uuid names it on the file host.
         */
        public static class Attachment {
            public String uuid;
            public String name;
            public String contentType;
            public String url;
            public String attachmentType;
            public String fileType;
            public long size;
            public String description;
            public boolean preview;

            public static class File {
                public String uuid;
                public String name;
                public String contentType;
                public long size;

                public String getUuid() {
                    return uuid;
                }

                public String getName() {
                    return name;
                }
            }
        }
    }
}
