/*
 * Models a prompt event for Gson: a prompt type plus the full contact record it concerns. The
 * contact's fields are public, but only alrerelId has a setter, so the other fields are changed by
 * direct assignment.
 */
package com.alrerel.android.pubnub.json;

public class ModelUserPrompt {

    String promptType;

    Contact contact;

    public String getPromptType() {
        return promptType;
    }

    public Contact getContact() {
        return contact;
    }

    /**
     * Mixes numeric and text fields: status is an int and joinedDate a long, while statusUpdatedAt
     * is text.
     */
    public static class Contact {
        /**
         * A number here, while NodeUser holds alrerelId as text. Converting between the two needs
         * explicit parsing.
         */
        public long alrerelId;
        public String firstName;
        public String lastName;
        public String layerId;
        public String email;
        public String phone;
        public String position;
        public String companyName;
        public String statusUpdatedAt;
        public boolean avatar;
        public boolean myCompany;
        public int status;
        /**
         * A long here, while ModelUserLeftCompany.User holds joinedDate as text.
         */
        public long joinedDate;
        /**
         * Read through getAbUuid; no setter exists, so it is set only by deserialization or direct
         * assignment.
         */
        public String abUuid;

        public String getAbUuid() {
            return abUuid;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getLayerId() {
            return layerId;
        }

        public String getPosition() {
            return position;
        }

        public String getCompanyName() {
            return companyName;
        }

        public boolean isMyCompany() {
            return myCompany;
        }

        public int getStatus() {
            return status;
        }

        public String getStatusUpdatedAt() {
            return statusUpdatedAt;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }

        public long getJoinedDate() {
            return joinedDate;
        }

        public long getAlrerelId() {
            return alrerelId;
        }

        public boolean isAvatar() {
            return avatar;
        }

        /**
         * The only setter in Contact.
         */
        public void setAlrerelId(long alrerelId) {
            this.alrerelId = alrerelId;
        }
    }
}
