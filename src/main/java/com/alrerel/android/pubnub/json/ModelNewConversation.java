/*
 * Models a new-conversation event for Gson and turns it into a DeviceInitializationResponse.Entry.
 * The nested Conversation holds the conversation fields and a list of Receiver records, and
 * getReceiversForEntry maps each Receiver to a DeviceInitializationResponse.Receiver through that
 * class's constructor. createEntry then copies the conversation fields one by one into a new
 * Entry, so a conversation must be present before it is called.
 */
package com.alrerel.android.pubnub.json;

import com.alrerel.android.response.model.DeviceInitializationResponse;
import com.alrerel.android.utils.Lists;

import java.util.List;

public class ModelNewConversation {

    String eventType;
    String createdDate;
    Conversation conversation;

    public String getEventType() {
        return eventType;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public static class Conversation {

        boolean avatar;
        String avatarUpdatedAt;
        String uuid;
        String name;
        String description;
        String mode;
        /**
         * A number here, while createEntry passes it on as text.
         */
        long createdAt;
        int membersType;

        List<Receiver> receivers;
        DeviceInitializationResponse.User user;

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        public String getMode() {
            return mode;
        }

        public boolean isAvatar() {
            return avatar;
        }

        public String getAvatarUpdatedAt() {
            return avatarUpdatedAt;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        /**
         * Parses mode as a decimal int, so a null or non-numeric mode throws
         * NumberFormatException; mode "2" gives 2.
         */
        public int getModeAsInt() {
            return Integer.parseInt(getMode());
        }

        public int getMembersType() {
            return membersType;
        }

        public List<Receiver> getReceivers() {
            return receivers;
        }

        /**
         * Builds a new list on each call, in the same order as receivers; an empty receivers gives
         * an empty list, and a null receivers throws NullPointerException at the loop.
         */
        public List<DeviceInitializationResponse.Receiver> getReceiversForEntry() {
            final List<DeviceInitializationResponse.Receiver> receiverList = Lists.newArrayList();
            for (Receiver rec : receivers) {
                DeviceInitializationResponse.Receiver recipient = new DeviceInitializationResponse.Receiver(rec);
                receiverList.add(recipient);
            }
            return receiverList;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        /**
         * Public fields that Gson fills directly; the getters and setters read and write the same
         * fields.
         */
        public static class Receiver{
            public String firstName;
            public String lastName;
            public String layerId;
            public String position;
            public String email;
            public String phone;
            public int status;
            public long statusUpdatedAt;
            public boolean muted;
            public String companyName;
            public boolean myCompany;
            public boolean avatar;
            public String alrerelId;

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

            public String getEmail() {
                return email;
            }

            public int getStatus() {
                return status;
            }

            public long getStatusUpdatedAt() {
                return statusUpdatedAt;
            }

            public String getPhone() {
                return phone;
            }

            public void setPhone(String phone) {
                this.phone = phone;
            }

            public boolean isMuted() {
                return muted;
            }

            public void setMuted(boolean muted) {
                this.muted = muted;
            }

            public boolean isAvatar() {
                return avatar;
            }

            public String getAlrerelId() {
                return alrerelId;
            }
        }

        public DeviceInitializationResponse.User getUser() {
            return user;
        }
    }

    public Conversation getConversation() {
        return conversation;
    }

    /**
     * getConversation is called for each field, so a null conversation throws NullPointerException
     * on the first setter call.
     */
    public DeviceInitializationResponse.Entry createEntry() {
        DeviceInitializationResponse.Entry entry = new DeviceInitializationResponse.Entry();
        entry.setMembersType(getConversation().getMembersType());
        // createdAt is converted with String.valueOf, so 1500 becomes "1500".
        entry.setCreated_at(String.valueOf(getConversation().getCreatedAt()));
        entry.setMode(getConversation().getMode());
        entry.setName(getConversation().getName());
        entry.setUuid(getConversation().getUuid());
        entry.setUser(getConversation().getUser());
        entry.setDescription(getConversation().getDescription());
        // Receivers are passed through getReceiversForEntry instead of being copied as the raw
        // list; avatarUpdatedAt is not carried over to the Entry.
        entry.setReceivers(getConversation().getReceiversForEntry());
        entry.setAvatar(getConversation().isAvatar());
        return entry;
    }
}
