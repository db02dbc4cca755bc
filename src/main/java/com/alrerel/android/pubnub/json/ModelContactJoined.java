/*
 * Models a contact-joined event in two parts. PnNative carries the event type, created date, uuid
 * and a full Contact record. PnGcm wraps a NodeData holding a title, a summary and a NodeUser. The
 * outer class exposes only getters for the event type and both parts. Contact is the one type here
 * with setters, so code can build or edit a Contact directly; the other types are read through
 * getters or public fields.
 */
package com.alrerel.android.pubnub.json;

public class ModelContactJoined {
    String eventType;
    PnNative pnNative;
    PnGcm pnGcm;

    public String getEventType() {
        return eventType;
    }

    public PnNative getPnNative() {
        return pnNative;
    }

    public PnGcm getPnGcm() {
        return pnGcm;
    }

    /**
     * Public fields with no accessors; PnGcm reads title and summary from it.
     */
    public static class NodeData {
        public String title;
        public String  summary;
        public NodeUser user;
    }

    public static class PnGcm {
        public NodeData data;

        /**
         * Stores data as given; getTitle and getSummary dereference it, so a null data makes both
         * throw NullPointerException.
         */
        public PnGcm(NodeData data) {
            this.data = data;
        }

        public String getTitle() {
            return data.title;
        }

        public String getSummary() {
            return data.summary;
        }
    }

    /**
     * Static nested class with package-private fields and getters only, so it can be created
     * without an outer instance.
     */
    public static class PnNative {
        String eventType;
        String createdDate;
        String uuid;
        Contact contact;

        public String getEventType() {
            return eventType;
        }

        public String getCreatedDate() {
            return createdDate;
        }

        public String getUuid() {
            return uuid;
        }

        public Contact getContact() {
            return contact;
        }

        /**
         * Every field has a getter and a setter, with two renamings: myCompany is written by
         * setCompany and read by hasCompany, and avatar is read by getAvatar rather than isAvatar.
         */
        public static class Contact {
            String firstName;
            String lastName;
            String layerId;
            String email;
            String position;
            String phone;
            String joinedDate;
            String status;
            String statusUpdatedAt;
            String alrerelId;
            /**
             * Both booleans default to false when never set.
             */
            boolean avatar;
            String abUuid;
            boolean myCompany;

            public String getFirstName() {
                return firstName;
            }

            public String getLastName() {
                return lastName;
            }

            public String getLayerId() {
                return layerId;
            }

            public String getEmail() {
                return email;
            }

            public String getPosition() {
                return position;
            }

            public String getPhone() {
                return phone;
            }

            public String getJoinedDate() {
                return joinedDate;
            }

            public String getStatus() {
                return status;
            }

            public String getStatusUpdatedAt() {
                return statusUpdatedAt;
            }

            public String getAlrerelId() {
                return alrerelId;
            }

            public boolean getAvatar() {
                return avatar;
            }

            public String getAbUuid() {
                return abUuid;
            }

            public void setFirstName(String firstName) {
                this.firstName = firstName;
            }

            public void setLastName(String lastName) {
                this.lastName = lastName;
            }

            public void setLayerId(String layerId) {
                this.layerId = layerId;
            }

            public void setEmail(String email) {
                this.email = email;
            }

            public void setPosition(String position) {
                this.position = position;
            }

            public void setPhone(String phone) {
                this.phone = phone;
            }

            public void setJoinedDate(String joinedDate) {
                this.joinedDate = joinedDate;
            }

            public void setStatus(String status) {
                this.status = status;
            }

            public void setStatusUpdatedAt(String statusUpdatedAt) {
                this.statusUpdatedAt = statusUpdatedAt;
            }

            public void setAlrerelId(String alrerelId) {
                this.alrerelId = alrerelId;
            }

            public void setAvatar(boolean avatar) {
                this.avatar = avatar;
            }

            public void setAbUuid(String abUuid) {
                this.abUuid = abUuid;
            }

            /**
             * Writes myCompany; no field named company exists.
             */
            public void setCompany(boolean company) {
                myCompany = company;
            }

            public boolean hasCompany() {
                return myCompany;
            }
        }
    }
}
