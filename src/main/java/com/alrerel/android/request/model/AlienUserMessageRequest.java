/*
 * Builds the JSON body for sending a chat message. create gathers the conversation's members and
 * keeps those that have a contact. It packs the text, content type, attachments and message uuid
 * together with a ChatConversation that holds the conversation uuid, group settings and one
 * Receiver per contact. Receiver is the shared recipient model: its create factories build it from
 * contacts, node users or device-initialization data, and other request builders reuse it.
 */
package com.alrerel.android.request.model;

import android.text.TextUtils;

import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.pubnub.json.ModelMessage;
import com.alrerel.android.pubnub.json.NodeUser;
import com.alrerel.android.response.model.DeviceInitializationResponse;
import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

import org.parceler.Parcel;
import org.parceler.Transient;

public class AlienUserMessageRequest {

    @SerializedName("conversation")
    ChatConversation conversation;
    String content;
    String contentType;
    ModelMessage.Attachments attachments;
    @SerializedName("uuid")
    String messageUuid;

    /**
     * Members without a contact are dropped; e.g. four members, one with no contact, give three
     * receivers. The conversation, the model and model.getMessage() are all dereferenced without
     * checks.
     */
    public static AlienUserMessageRequest create(String message, Conversation c, ModelMessage model) {
        final AlienUserMessageRequest req = new AlienUserMessageRequest();
        final List<Member> members = c.getMembersAsList();
        final List<AlrerelContact> contacts = Lists.newArrayList();
        AlrerelContact contact;
        for (Member member : members) {
            contact = member.getContact();
            if (contact != null) {
                contacts.add(contact);
            }
        }
        req.content = message;
        req.contentType = model.getContentType();
        // Attachments stay null when the model has none.
        if (model.getAttachments() != null) {
            req.attachments = model.getAttachments();
        }
        req.conversation = new ChatConversation();
        // Conversations of type "1-0-1" are addressed by their server uuid, and every other type
        // by the local uuid.
        if (c.getType().equals("1-0-1")) {
            req.conversation.uuid = c.getServerConvUuid();
        } else {
            req.conversation.uuid = c.getUuid();
        }
        req.messageUuid = model.getMessage().uuid;
        // Non-group conversations keep mode 0, membersType 0 and no name, which are the field
        // defaults.
        if (c.isGroup()) {
            req.conversation.mode = 1;
            req.conversation.membersType = 1;
            req.conversation.name = c.getConvName();
        }
        final Receiver[] receivers = new Receiver[contacts.size()];
        int pos = 0;

        for (AlrerelContact user : contacts) {
            final Receiver receiver = new Receiver();
            // Only one identifier is set per receiver, in the order layer id, then email, then
            // phone. For example, a contact with an empty layer id but both an email and a phone
            // is sent with the email only. A contact with none of the three carries just its names
            // and address-book uuid.
            if(!TextUtils.isEmpty(user.getLayerId())){
                receiver.layerId = user.getLayerId();
            }else if(!TextUtils.isEmpty(user.getFirstEmail())){
                receiver.email = user.getFirstEmail();
            }else if(!TextUtils.isEmpty(user.getFirstPhoneNumber())){
                receiver.phone = user.getFirstPhoneNumber();
            }
            receiver.firstName = user.getFirstName();
            receiver.lastName = user.getLastName();
            receiver.abUuid = user.getUuid();
            receivers[pos] = receiver;
            pos++;
        }
        req.conversation.receivers = receivers;
        return req;
    }

    /**
     * Recipient model shared by the request builders, with Gson using the SerializedName keys.
     * AlienUserMessageRequest$Receiver$$Parcelable copies these package-private fields directly,
     * so a new field must be added to both its write sequence and its read sequence there.
     */
    @Parcel
    public static class Receiver {

        @SerializedName("layer_id")
        String layerId;

        @SerializedName("phone")
        String phone;

        @SerializedName("email")
        String email;

        @SerializedName("first_name")
        String firstName;

        @SerializedName("last_name")
        String lastName;

        @SerializedName("ab_uuid")
        String abUuid;

        @SerializedName("alrerel_id")
        String alrerelId;

        /**
         * Marked for Parceler to skip; it is a cache filled in by getDisplayName.
         */
        @Transient
        String displayName;

        @SerializedName("avatar")
        boolean avatar;

        @SerializedName("avatar_updated_at")
        String avatarUpdatedAt;

        @Override
        public String toString() {
            return "Receiver{" +
                    "layerId='" + layerId + '\'' +
                    ", phone='" + phone + '\'' +
                    ", email='" + email + '\'' +
                    ", firstName='" + firstName + '\'' +
                    ", lastName='" + lastName + '\'' +
                    ", abUuid='" + abUuid + '\'' +
                    ", alrerelId='" + alrerelId + '\'' +
                    ", displayName='" + displayName + '\'' +
                    '}';
        }

        /**
         * Copies every identifier the contact has, without the one-identifier preference used in
         * create(String, Conversation, ModelMessage).
         */
        public static Receiver create(AlrerelContact contact) {
            final Receiver receiver = new Receiver();
            receiver.setEmail(contact.getFirstEmail());
            receiver.setFirstName(contact.getFirstName());
            receiver.setLastName(contact.getLastName());
            receiver.setAbUuid(contact.getUuid());
            receiver.setLayerId(contact.getLayerId());
            receiver.setPhone(contact.getFirstPhoneNumber());
            return receiver;
        }

        /**
         * Sets the alrerel id, but the address-book uuid stays null.
         */
        public static Receiver create(NodeUser recipient) {
            final Receiver receiver = new Receiver();
            receiver.setPhone(recipient.getPhone());
            receiver.setLayerId(recipient.getLayerId());
            receiver.setFirstName(recipient.getFirstName());
            receiver.setLastName(recipient.getLastName());
            receiver.setEmail(recipient.getEmail());
            receiver.setAlrerelId(recipient.getAlrerelId());
            return receiver;
        }

        /**
         * Also copies the avatar flag, but sets no address-book uuid or avatar update time.
         */
        public static Receiver create(DeviceInitializationResponse.Receiver recipient) {
            final Receiver receiver = new Receiver();
            receiver.setFirstName(recipient.getFirstName());
            receiver.setLastName(recipient.getLastName());
            receiver.setLayerId(recipient.getLayerId());
            receiver.setEmail(recipient.getEmail());
            receiver.setPhone(recipient.getPhone());
            receiver.setAlrerelId(recipient.getAlrerelId());
            receiver.setAvatar(recipient.isAvatar());
            return receiver;
        }

        public String getLayerId() {
            return layerId;
        }

        public String getPhone() {
            return phone;
        }

        public String getEmail() {
            return email;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getAbUuid() {
            return abUuid;
        }

        public void setLayerId(String layerId) {
            this.layerId = layerId;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public void setAbUuid(String abUuid) {
            this.abUuid = abUuid;
        }

        public String getAlrerelId() {
            return alrerelId;
        }

        public void setAlrerelId(String alrerelId) {
            this.alrerelId = alrerelId;
        }

        /**
         * Recomputes the name on every call and stores it in displayName. For example, "Ann" and
         * "Lee" give "Ann Lee", and an empty or null last name gives "Ann". A null first name with
         * last name "Lee" gives "null Lee" through string concatenation.
         */
        public String getDisplayName() {
            if (!TextUtils.isEmpty(lastName)) {
                displayName = firstName + " "  + lastName;
            } else {
                displayName = firstName;
            }
            return displayName;
        }

        public boolean isAvatar() {
            return avatar;
        }

        public void setAvatar(boolean avatar) {
            this.avatar = avatar;
        }

        public String getAvatarUpdatedAt() {
            return avatarUpdatedAt;
        }
    }


    /**
     * Nested conversation object of the message body. AlienUserMessageRequest.create sets mode and
     * membersType to 1 for groups and leaves them at 0 otherwise; receivers holds one entry per
     * member contact.
     */
    public static class ChatConversation {
        int mode = 0;

        @SerializedName("members_type")
        int membersType;

        String uuid;
        String name;
        Receiver[] receivers;

        @Override
        public String toString() {
            return "ChatConversation{" +
                    "mode=" + mode +
                    ", membersType=" + membersType +
                    ", uuid='" + uuid + '\'' +
                    ", name='" + name + '\'' +
                    ", receivers=" + Arrays.toString(receivers) +
                    '}';
        }
    }

}
