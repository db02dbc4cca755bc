/*
 * Builds Intents whose action is one of the string constants in the nested Intents interface, with
 * one static method per action. Every call returns a new Intent, so a caller can add extras
 * without affecting other callers. Most methods set only the action. criteriaChanged and the three
 * reloadBroadcasts overloads also put extras, which receivers read back by the same string keys.
 */
package com.alrerel.android.common;

import android.content.Intent;

import com.alrerel.android.persist.db.broadcasts.BroadcastCard;
import com.alrerel.android.ui.loaders.ContactsLoader;

/**
 * Simplify creation of Intents.
 */
public class IntentFactory {
    /**
     * No component, data or extras are set; the Intent is identified by its action string alone.
     */
    public static Intent profileUpdated() {
        return new Intent(Intents.ACTION_PROFILE_UPDATED);
    }

    /**
     * When message is successfully saved to the database
     *
     * @return Intent for action
     */
    public static Intent messageSaved() {
        return new Intent(Intents.ACTION_MESSAGE_SAVED);
    }

    /**
     * When message is successfully sent to the server
     *
     * @return Intent for action
     */
    public static Intent messageSent() {
        return new Intent(Intents.ACTION_MESSAGE_SENT);
    }

    /**
     * When a message is received from the server
     *
     * @return Intent for action
     */
    public static Intent messageReceived() {
        return new Intent(Intents.ACTION_MESSAGE_RECEIVED);
    }

    /**
     * When a message send failed
     *
     * @return Intent for action
     */
    public static Intent messageFailed() {
        return new Intent(Intents.ACTION_MESSAGE_DELIVERY_FAILED);
    }

    /**
     * When a message is removed from the chat window
     *
     * @return Intent Intent for action
     */
    public static Intent messageRemoved() {
        return new Intent(Intents.ACTION_MESSAGE_REMOVED);
    }

    /**
     * The action value is MESSAGE_ACKNOWLEDGED; receivers can tell an acknowledgement from
     * messageSent only by the action.
     */
    public static Intent messageAcked() {
        return new Intent(Intents.ACTION_MESSAGE_ACKNOWLEDGED);
    }

    /**
     * The action string is CONTACT_SYNCED, not CONTACT_SYNC_FINISHED, so receivers must filter on
     * the constant rather than on a string guessed from its name.
     */
    public static Intent contactSynced() {
        return new Intent(Intents.ACTION_CONTACT_SYNC_FINISHED);
    }

    /**
     * When contact from server is synced
     *
     * @return Intent Intent for action
     */
    public static Intent getContacts() {
        // The action value is CONTACT_GET, a different action from the CONTACT_SYNCED one that
        // contactSynced returns.
        return new Intent(Intents.ACTION_GET_CONTACT_FROM_SERVER_FINISHED);
    }

    /**
     * COMPANY_CONTACTS_SYNCED is a separate action from the singular COMPANY_CONTACT_SAVED that
     * companyContactSaved uses.
     */
    public static Intent companyContactSynced() {
        return new Intent(Intents.ACTION_COMPANY_CONTACTS_SYNCED);
    }

    public static Intent contactInvited() {
        return new Intent(Intents.ACTION_CONTACT_INVITED);
    }

    /**
     * Uses a different action from contactInvited, and neither one puts the invited contact into
     * extras, so a receiver learns only which event happened.
     */
    public static Intent emptyContactInvited() {
        return new Intent(Intents.ACTION_EMPTY_CONTACT_INVITED);
    }

    /**
     * Carries no count value, only the action.
     */
    public static Intent unreadCountChanged() {
        return new Intent(Intents.ACTION_UNREAD_COUNT_CHANGED);
    }

    /**
     * When a message is received for a conversation
     *
     * @return Intent for action
     */
    public static Intent notifyConversationMessage() {
        return new Intent(Intents.ACTION_NOTIFY_CONVERSATION_MESSAGE);
    }

    /**
     * When conversation is updated. Like added multiple people
     *
     * @return Intent for action
     */
    public static Intent conversationUpdated() {
        return new Intent(Intents.ACTION_CONVERSATION_UPDATED);
    }

    /**
     * The action string is CONVERSATION_MEMBERS_ADDED, and receivers registered for it get this
     * Intent whatever membership change the caller made.
     */
    public static Intent addRemoveConversationMembers() {
        return new Intent(Intents.ACTION_CONVERSATION_ADDED_REMOVE_MEMBERS);
    }

    public static Intent selfRemoveFromConversation() {
        return new Intent(Intents.ACTION_SELF_REMOVE_CONVERSATION);
    }

    /**
     * The action value is CONTACTS_SAVED, not the constant's name.
     */
    public static Intent contactsSaved() {
        return new Intent(Intents.ACTION_CONTACT_SAVED_TO_LOCAL_DB);
    }

    public static Intent removeSecretMessages() {
        return new Intent(Intents.ACTION_REMOVE_SECRET_MESSAGES);
    }

    public static Intent contactJoined() {
        return new Intent(Intents.ACTION_CONTACT_JOINED);
    }

    /**
     * The criteria is stored as its ordinal int under "criteria", so a receiver maps it back
     * through Criteria.values(). Reordering the Criteria constants changes what a stored ordinal
     * means, and a null criteria throws NullPointerException. "reload" holds the boolean as given.
     */
    public static Intent criteriaChanged(ContactsLoader.Criteria criteria, boolean reload) {
        Intent intent = new Intent(Intents.ACTION_CRITERIA_CHANGED);
        intent.putExtra("criteria", criteria.ordinal());
        intent.putExtra("reload", reload);
        return intent;
    }

    public static Intent companyContactSaved() {
        return new Intent(Intents.ACTION_COMPANY_CONTACT_SAVED);
    }

    /**
     * The action string repeats the ACTION_ prefix inside its value, as several later constants
     * do, and receivers must match it exactly.
     */
    public static Intent applicationUpdated() {
        return new Intent(Intents.ACTION_APPLICATION_UPDATED);
    }

    public static Intent conversationAdminChanged() {
        return new Intent(Intents.ACTION_CONVERSATION_ADMIN_MEMBER_CHANGED);
    }

    public static Intent workEmailChanged() {
        return new Intent(Intents.ACTION_WORK_EMAIL_CHANGED);
    }

    public static Intent refreshCalendar() {
        return new Intent(Intents.ACTION_REFRESH_CALENDAR);
    }

    /**
     * With a null card the Intent carries only the action. Otherwise it holds sender_id,
     * sender_uuid, card_id and card_uuid, and a card whose getSender returns null throws
     * NullPointerException.
     */
    public static Intent reloadBroadcasts(BroadcastCard bc) {
        Intent intent = new Intent(Intents.ACTION_RELOAD_BROADCASTS);

        if (bc != null) {
            intent.putExtra("sender_id", bc.getSender().getId());
            intent.putExtra("sender_uuid", bc.getSender().getUuid());
            intent.putExtra("card_id", bc.getId());
            intent.putExtra("card_uuid", bc.getUuid());
        }

        return intent;
    }

    /**
     * Sets only sender_id, as a long, so receivers see no card or uuid keys for this form.
     */
    public static Intent reloadBroadcasts(long senderId) {
        Intent intent = new Intent(Intents.ACTION_RELOAD_BROADCASTS);

        intent.putExtra("sender_id", senderId);

        return intent;
    }

    /**
     * The three overloads share one action, so receivers tell them apart only by which extras are
     * present; this one sets only user_left.
     */
    public static Intent reloadBroadcasts(boolean userLeft) {
        Intent intent = new Intent(Intents.ACTION_RELOAD_BROADCASTS);
        intent.putExtra("user_left", userLeft);
        return intent;
    }

    /**
     * Each sync-started factory below has its own action, so a receiver can register for just the
     * syncs it needs.
     */
    public static Intent contactSyncStarted() {
        return new Intent(Intents.ACTION_CONTACT_SYNC_STARTED);
    }

    public static Intent companySyncStarted() {
        return new Intent(Intents.ACTION_COMPANY_SYNC_STARTED);
    }

    public static Intent botSyncStarted() {
        return new Intent(Intents.ACTION_BOT_SYNC_STARTED);
    }

    public static Intent conversationSyncStarted() {
        return new Intent(Intents.ACTION_CONVERSATION_SYNC_STARTED);
    }

    public static Intent deviceInitComplete() {
        return new Intent(Intents.ACTION_DEVICE_INIT_COMPLETE);
    }

    //When user history between two users is synced
    public static Intent historySynced() {
        return new Intent(Intents.ACTION_HISTORY_SYNCED);
    }

    /**
     * The two heartbeat actions use the com.google.android namespace, not com.alrerel.
     */
    public static Intent gTalkHeartbeat() {
        return new Intent(Intents.ACTION_GTALK_HEARTBEAT);
    }

    public static Intent mcsHeartBeat() {
        return new Intent(Intents.ACTION_MCS_HEARTBEAT);
    }

    /**
     * Receivers match on these string values, not on the constant names, so changing a value
     * breaks matching. Several values differ from their names. For example,
     * ACTION_CRITERIA_CHANGED is "com.alrerel.action.CRITERIA_SAVED" and
     * ACTION_CONTACT_SYNC_FINISHED is "com.alrerel.action.CONTACT_SYNCED".
     */
    public interface Intents {
        /**
         * criteriaChanged is the only factory here that sends this action, and it always puts the
         * criteria and reload extras with it.
         */
        String ACTION_CRITERIA_CHANGED = "com.alrerel.action.CRITERIA_SAVED";

        String ACTION_PROFILE_UPDATED = "com.alrerel.action.PROFILE_UPDATED";

        String ACTION_MESSAGE_SAVED = "com.alrerel.action.MESSAGE_SAVED";
        String ACTION_MESSAGE_SENT = "com.alrerel.action.MESSAGE_SENT";
        String ACTION_MESSAGE_RECEIVED = "com.alrerel.action.MESSAGE_RECEIVED";
        String ACTION_MESSAGE_DELIVERY_FAILED = "com.alrerel.action.MESSAGE_DELIVERY_FAILED";
        String ACTION_MESSAGE_ACKNOWLEDGED = "com.alrerel.action.MESSAGE_ACKNOWLEDGED";
        String ACTION_MESSAGE_REMOVED = "com.alrerel.action.MESSAGE_REMOVED";
        String ACTION_CONTACT_SYNC_FINISHED = "com.alrerel.action.CONTACT_SYNCED";
        String ACTION_GET_CONTACT_FROM_SERVER_FINISHED = "com.alrerel.action.CONTACT_GET";
        String ACTION_COMPANY_CONTACTS_SYNCED = "com.alrerel.action.COMPANY_CONTACTS_SYNCED";
        String ACTION_CONTACT_INVITED = "com.alrerel.action.CONTACT_INVITED";
        String ACTION_EMPTY_CONTACT_INVITED = "com.alrerel.action.EMPTY_CONTACT_INVITED";
        String ACTION_UNREAD_COUNT_CHANGED = "com.alrerel.action.UNREAD_COUNT_CHANGED";
        String ACTION_NOTIFY_CONVERSATION_MESSAGE = "com.alrerel.action.NOTIFY_CONVERSATION_MESSAGE";
        String ACTION_CONVERSATION_UPDATED = "com.alrerel.action.CONVERSATION_UPDATED";
        String ACTION_CONVERSATION_ADDED_REMOVE_MEMBERS = "com.alrerel.action.CONVERSATION_MEMBERS_ADDED";
        String ACTION_CONVERSATION_ADMIN_MEMBER_CHANGED = "com.alrerel.action.CONVERSATION_ADMIN_MEMBER_CHANGED";
        String ACTION_RELOAD_MESSAGES = "com.alrerel.action.ACTION_RELOAD_MESSAGES";
        String ACTION_SELF_REMOVE_CONVERSATION = "com.alrerel.action.SELF_REMOVE_CONVERSATION";
        String ACTION_CONTACT_SAVED_TO_LOCAL_DB = "com.alrerel.action.CONTACTS_SAVED";
        String ACTION_REMOVE_SECRET_MESSAGES = "com.alrerel.action.REMOVE_SECRET_MESSAGES";
        String ACTION_CONTACT_JOINED = "com.alrerel.acton.CONTACT_JOINED";
        String ACTION_COMPANY_CONTACT_SAVED = "com.alrerel.action.COMPANY_CONTACT_SAVED";
        String ACTION_APPLICATION_UPDATED = "com.alrerel.action.ACTION_APPLICATION_UPDATED";
        String ACTION_SMS_PIN_RECEIVED = "com.alrerel.action.ACTION_SMS_PIN_RECEIVED";
        String ACTION_WORK_EMAIL_CHANGED = "com.alrerel.action.ACTION_WORK_EMAIL_CHANGED";
        String ACTION_REFRESH_CALENDAR = "com.alrerel.action.ACTION_REFRESH_CALENDAR";
        /**
         * All three reloadBroadcasts overloads share this action.
         */
        String ACTION_RELOAD_BROADCASTS = "com.alrerel.action.ACTION_RELOAD_BROADCASTS";
        String ACTION_CONTACT_SYNC_STARTED = "com.alrerel.action.ACTION_CONTACT_SYNC_STARTED";
        String ACTION_COMPANY_SYNC_STARTED = "com.alrerel.action.ACTION_COMPANY_SYNC_STARTED";
        String ACTION_BOT_SYNC_STARTED = "com.alrerel.action.ACTION_BOT_SYNC_STARTED";
        String ACTION_CONVERSATION_SYNC_STARTED = "com.alrerel.action.ACTION_CONVERSATION_SYNC_STARTED";
        String ACTION_DEVICE_INIT_COMPLETE = "com.alrerel.action.ACTION_DEVICE_INIT_COMPLETE";
        String ACTION_HISTORY_SYNCED = "com.alrerel.action.HISTORY_SYNCED";
        String ACTION_GTALK_HEARTBEAT = "com.google.android.intent.action.GTALK_HEARTBEAT";
        String ACTION_MCS_HEARTBEAT = "com.google.android.intent.action.MCS_HEARTBEAT";
    }
}
