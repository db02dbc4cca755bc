package com.alrerel.android.pubnub;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import bolts.Continuation;
import bolts.Task;
import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.common.NotificationDisplayManager;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.events.ChatMessageStageChanged;
import com.alrerel.android.events.CompanyAssignedEvent;
import com.alrerel.android.jobs.CompanyBotsSyncJob;
import com.alrerel.android.jobs.CompanyContactSyncJob;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.pubnub.json.ModelAck;
import com.alrerel.android.pubnub.json.ModelCompanyAssigned;
import com.alrerel.android.pubnub.json.ModelContactAvatarUpdated;
import com.alrerel.android.pubnub.json.ModelContactJoined;
import com.alrerel.android.pubnub.json.ModelConversationMember;
import com.alrerel.android.pubnub.json.ModelConversationUpdated;
import com.alrerel.android.pubnub.json.ModelMuteState;
import com.alrerel.android.pubnub.json.ModelNewConversation;
import com.alrerel.android.pubnub.json.ModelPresence;
import com.alrerel.android.pubnub.json.ModelTypingStatus;
import com.alrerel.android.pubnub.json.ModelUserLeft;
import com.alrerel.android.pubnub.json.ModelWorkEmail;
import com.alrerel.android.response.model.DeviceInitializationResponse;
import com.alrerel.android.ui.TabActivity;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Maps;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;

import de.greenrobot.event.EventBus;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class AlrerelMessengerService extends Service {

    private final static String TAG = AlrerelMessengerService.class.getName();

    /**
     * Keyed by conversation uuid. Typing and ack handlers deliver only to the client whose key
     * matches, so a key must be the local conversation uuid, not the server's.
     */
    static HashMap<String, Messenger> mClients = new HashMap<>();

    /**
     * WorkEmailChanged saves through this field, so it must be set before that handler runs.
     */
    protected ProfileManager mProfileManager;
    
    /**
     * These maps are keyed by the string values read from incoming JSON, not by field names. They
     * are static, so every service instance shares one set of registrations.
     */
    private static Map<String, PubnubEventHandler> sJsonEventMap = Maps.newHashMap();
    private static Map<String, PubnubMessageHandler> sJsonUserPromptMap = Maps.newHashMap();

    /**
     * This acts only when the event is about the signed-in user, the company id matches the one
     * already stored, and both company id and email are non-empty. Anything else is dropped
     * without change.
     */
    class WorkEmailChanged implements PubnubEventHandler {
        @Override
        public void handle(String message, String eventType) {
            ModelWorkEmail model = mJsonParser.fromJson(message, ModelWorkEmail.class);
            Timber.d("!@#$Parsed Message: %s", mJsonParser.toJson(model));
            if(model != null) {
                ModelWorkEmail.User user = model.getUser();
                if(user != null) {
                    String layerId = user.getLayerId();
                    if(!TextUtils.isEmpty(layerId)) {
                        AlrerelContact contact = ContactsManager.getInstance().getSelf(false);
                        if(contact != null) {
                            String myLayerId = contact.getLayerId();
                            if(myLayerId.equals(layerId)) {
                                ModelWorkEmail.User.Company company = user.getCompany();
                                if(company != null) {
                                    String companyId = company.getId();
                                    String email = user.getEmail();
                                    Timber.d("### New Email: %s", email);
                                    Timber.d("### Company Id: %s", companyId);
                                    if(!TextUtils.isEmpty(companyId) && !TextUtils.isEmpty(email)) {
                                        Timber.d("### Is Empty Check passed");
                                        String currentCompanyId = PrefHelper.getCompanyId();
                                        // An email for any company other than the one stored in
                                        // prefs is ignored.
                                        if(companyId.equals(currentCompanyId)) {
                                            PrefHelper.setCompanyEmail(email);
                                            mProfileManager.saveEmail(email);
                                            // The email was checked non-empty above, so this
                                            // always stores true.
                                            PrefHelper.setCompanyEmailVerified(TextUtils.isEmpty(email) ? false : true);

                                            // The self row is removed before the broadcast, so
                                            // receivers run after it is gone.
                                            ContactsManager.getInstance().deleteSelfFromDbIfExist();
                                            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.workEmailChanged());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * All three values, company id, name and email, must be non-empty. The prefs are written
     * first, then the profile, the queued sync jobs, the bus event and finally the channel rejoin.
     */
    class CompanyAssigned implements PubnubEventHandler {
        @Override
        public void handle(String message, String eventType) {
            ModelCompanyAssigned model = mJsonParser.fromJson(message, ModelCompanyAssigned.class);
            Timber.d("!@#$Parsed Message: %s", mJsonParser.toJson(model));
            if(model != null) {
                ModelCompanyAssigned.User user = model.getUser();
                if(user != null) {
                    ModelCompanyAssigned.User.Company company = user.getCompany();
                    if(company != null) {
                        String companyId = company.getId();
                        String companyName = company.getName();
                        String companyEmail = user.getEmail();
                        String layerId = user.getLayerId();
                        if(!TextUtils.isEmpty(layerId)) {
                            AlrerelContact contact = ContactsManager.getInstance().getSelf(false);
                            // Only an assignment to the signed-in user's own layer id is applied.
                            if(layerId.equals(contact.getLayerId())) {
                                if(!TextUtils.isEmpty(companyId) && !TextUtils.isEmpty(companyName) && !TextUtils.isEmpty(companyEmail)) {
                                    PrefHelper.setCompanyEmailVerified(true);
                                    PrefHelper.setCompanyId(companyId);
                                    PrefHelper.setCompanyName(companyName);
                                    PrefHelper.setCompanyEmail(companyEmail);

                                    ContactsManager.getInstance().deleteSelfFromDbIfExist();
                                    // A fresh ProfileManager is built here instead of using
                                    // mProfileManager.
                                    ProfileManager profileManager = new ProfileManager(AlrerelMessengerService.this);
                                    profileManager.setCurrentProfile(user);
                                    // These jobs are queued in the background and run after this
                                    // method returns, reading the company prefs written above.
                                    AlrerelApp.getJobManager().addJobInBackground(new CompanyContactSyncJob());
                                    AlrerelApp.getJobManager().addJobInBackground(new CompanyBotsSyncJob());
                                    EventBus.getDefault().post(new CompanyAssignedEvent());
                                    // This runs last, after the new company id is in prefs.
                                    leaveAndRejoinChannels();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls on one handler instance are serialised by synchronized. Lookup stops at the first hit
     * in this order: layer id, address-book uuid, email, phone. A contact that is found gets its
     * info updated and its member rows revived, and a new one is created only when all four miss.
     */
    class ContactJoinedPrompt implements PubnubEventHandler {
        @Override
        public synchronized void handle(String message, String eventType) {
            ModelContactJoined model = mJsonParser.fromJson(message, ModelContactJoined.class);
            Timber.d("!@#$Parsed Message: %s", mJsonParser.toJson(model));
            ContactsManager cManager = ContactsManager.getInstance();
            AlrerelContact alrerelContact = cManager.getContactByLayerId(model.getPnNative().getContact().getLayerId());
            if (alrerelContact != null) {
                cManager.updateAlrerelInfo(model.getPnNative().getContact());
                try {
                    Dao memberDao = DBHelper.getDao(Member.class);
                    // This clears the deleted flag on every member row of this contact in every
                    // conversation. The count of changed rows is only logged.
                    int no = memberDao.updateRaw("UPDATE members SET deleted = 0 where contact_id = ?",
                            "" + alrerelContact.getId());
                    LogUtils.d(TAG, "Number of rows: " + no);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            } else {
                alrerelContact = cManager.getContactByUuid(model.getPnNative().getContact().getAbUuid());
                if (alrerelContact == null) {
                    alrerelContact = cManager.getContactByEmail(model.getPnNative().getContact().getEmail());
                }
                if (alrerelContact == null) {
                    alrerelContact = cManager.getContactByPhone(model.getPnNative().getContact().getPhone());
                }
                if(alrerelContact != null) {
                    cManager.updateAlrerelInfo(model.getPnNative().getContact());
                    try {
                        Dao memberDao = DBHelper.getDao(Member.class);
                        int no = memberDao.updateRaw("UPDATE members SET deleted = 0 where contact_id = ?",
                                "" + alrerelContact.getId());
                        LogUtils.d(TAG, "Number of rows: " + no);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    cManager.createAlrerelContact(model.getPnNative().getContact());
                }
            }

            reloadContactsAndNotifyUi();
            postNotification(model);
        }

        private void postNotification(ModelContactJoined model) {
            String title = getString(R.string.app_name);
            String content = model.getPnGcm().getSummary();
            Context mContext = AlrerelMessengerService.this;
            Intent result = new Intent(AlrerelMessengerService.this, TabActivity.class);
            result.putExtra("tab_position", 2);
            result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 3000 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
            // contact-joined notification. Each call replaces its extras.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext,
                    3000, result, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationDisplayManager.getInstance().displayGenericNotification(title, content, resultPendingIntent);
        }

    }

    class UserLeft implements PubnubMessageHandler {
        @Override
        public void handle(String message, String eventType) {
            ModelUserLeft modelUsersLeft = mJsonParser.fromJson(message, ModelUserLeft.class);
            Timber.d("Parsed Message: %s", mJsonParser.toJson(modelUsersLeft));
            ConversationManager conversationManager = ConversationManager.getInstance();
            Lists.newArrayList();
            if (modelUsersLeft != null) {
                List<String> usersLeft = modelUsersLeft.getUsersLeft().getLayerIds();
                if (usersLeft != null && !usersLeft.isEmpty()) {
                    Conversation conversation = conversationManager.getConversation(modelUsersLeft.getUsersLeft().getConversationUuid());
                    if (conversation != null) {
                        Timber.d("Deleting members from conversaiton : " + conversation.getConvName());
                    }
                }
            }
        }
    }

    /**
     * The mode is normalised to a one/zero form first. If that conversion throws, the mode is left
     * as received. Mode 0 is handled as one-to-one and any other value as a group.
     */
    class NewConversation implements PubnubEventHandler {
        @Override
        public void handle(String message, String eventType) {
            ModelNewConversation model = mJsonParser.fromJson(message, ModelNewConversation.class);
            Timber.d("New Conversation : Parsed Message: %s", mJsonParser.toJson(model));
            if(model!=null) {
                if(model.getConversation() != null) {
                    try {
                        model.getConversation().setMode(Utils.parseBooleanToOneZero(model.getConversation().getMode()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Conversation conversation = null;
                    if (model.getConversation().getModeAsInt() == 0) {
                        Timber.d(" +++ One to one conversation");
                        DeviceInitializationResponse.Entry entry = model.createEntry();
                        conversation = ConversationManager.getInstance().initializeOneToOneConversation(entry);
                    } else {
                        Timber.d(" +++ Group conversation");
                        DeviceInitializationResponse.Entry entry = model.createEntry();
                        conversation = ConversationManager.getInstance().initializeGroupConversation(entry);
                    }
                    // The conversation is marked synced and persisted only when initialisation
                    // returned one. The two broadcasts below are sent either way.
                    if (conversation != null) {
                        conversation.setSynced(true);
                        try {
                            DBHelper.update(conversation);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.unreadCountChanged());
                }
            }
        }
    }

    /**
     * This acts only when no contact has the incoming layer id. It then matches by phone, then
     * email, and copies the server identifiers onto the match. A contact already known by layer id
     * is left unchanged.
     */
    class ContactAvatarUpdated implements PubnubEventHandler {
        @Override
        public void handle(String message, String eventType) {
            ModelContactAvatarUpdated model = mJsonParser.fromJson(message, ModelContactAvatarUpdated.class);
            Timber.d("Parsed Message: %s", mJsonParser.toJson(model));
            ContactsManager cManager = ContactsManager.getInstance();
            AlrerelContact alrerelContact = cManager.getContactByLayerId(model.getUser().getLayerId());
            if(alrerelContact == null) {
                alrerelContact = cManager.getContactByPhone(model.getUser().getPhone());
                if(alrerelContact == null)
                    alrerelContact = cManager.getContactByEmail(model.getUser().getEmail());
                if(alrerelContact != null) {
                    alrerelContact.setLayerId(model.getUser().getLayerId());
                    alrerelContact.setAlrerelId(model.getUser().getAlrerelId());
                    alrerelContact.setPhone(model.getUser().getPhone());
                    // The avatar update time is stored as the contact's data version.
                    alrerelContact.setDataVersion(model.getUser().getAvatarUpdatedAt());
                    try {
                        cManager.addOrEditContactToDB(alrerelContact);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        cManager.addOrEditContactToDB(alrerelContact);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The member is inserted before the control message is added, and both happen before the
     * broadcasts.
     */
    class ConversationMemberAdded implements PubnubEventHandler {
        @Override
        public void handle(String message, String eventType) {
            ModelConversationMember model = mJsonParser.fromJson(message, ModelConversationMember.class);
            Timber.d("Parsed Message: %s", mJsonParser.toJson(model));
            ConversationManager.getInstance().addMemberToConversation(model);
            ConversationManager.getInstance().addControlMessageToConversation(model);
            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());
            LocalBroadcastManager.getInstance(AlrerelMessengerService.this).sendBroadcast(IntentFactory.addRemoveConversationMembers());
        }
    }

    class ConversationMemberRemoved implements PubnubEventHandler {
        @Override
        public void handle(String message, String eventType) {
            ModelConversationMember model = mJsonParser.fromJson(message, ModelConversationMember.class);
            Timber.d("Parsed Message : %s", mJsonParser.toJson(model));
            ConversationManager.getInstance().deleteMemberFromConversation(model);
            ConversationManager.getInstance().addControlMessageToConversation(model);
            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());
            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.unreadCountChanged());
            Conversation conversation = ConversationManager.getInstance().getConversation(model.getConversation().getUuid());
            // After the removal, a missing conversation is reported as the current user being
            // removed. Otherwise only the member list refresh is broadcast.
            if(conversation == null)
                Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.selfRemoveFromConversation());
            else
                Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.addRemoveConversationMembers());
        }
    }

    class ConversationUpdatedEvent implements PubnubEventHandler {
        @Override
        public void handle(String message, String eventType) {
            ModelConversationUpdated model = mJsonParser.fromJson(message, ModelConversationUpdated.class);
            Timber.d("Parsed Message ConversationUpdatedEvent: %s", mJsonParser.toJson(model));
            ConversationManager.getInstance().updateConversationDetails(model, false);
            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());
            // Receivers read the extras conv_uuid, title and description from this intent.
            Intent i = new Intent(IntentFactory.conversationUpdated());
            i.putExtra("conv_uuid", model.getConversation().getUuid());
            i.putExtra("title", model.getConversation().getName());
            i.putExtra("description", model.getConversation().getDescription());
            LocalBroadcastManager.getInstance(AlrerelMessengerService.this).sendBroadcast(i);
        }
    }

    /**
     * Only the first receiver in the list is muted or unmuted. Event types other than the two
     * exact strings are ignored.
     */
    class MuteStateEvent implements PubnubEventHandler {
        @Override
        public void handle(String message, String eventType) {
            ModelMuteState model = mJsonParser.fromJson(message, ModelMuteState.class);
            Timber.d("Parsed Message: %s", mJsonParser.toJson(model));
            if (model.getEventType().equals("conversation_members_muted")) {
                if (model.getConversation().getReceivers() != null && model.getConversation().getReceivers().size() > 0) {
                    ConversationManager.getInstance().memberMuteConversation(model.getConversation().getUuid(), model.getConversation().getReceivers().get(0));
                }
            } else if (model.getEventType().equals("conversation_members_unmuted")) {
                if (model.getConversation().getReceivers() != null && model.getConversation().getReceivers().size() > 0) {
                    ConversationManager.getInstance().memberUnMuteConversation(model.getConversation().getUuid(), model.getConversation().getReceivers().get(0));
                }
            }
        }
    }

    /**
     * The eventType argument names a field in the JSON root, and that field's string value picks
     * the handler from sJsonUserPromptMap. For example, with eventType "k" and a root holding "k":
     * "v", the handler registered under "v" receives the full message and the same eventType.
     */
    class UserPromptHandler implements PubnubMessageHandler {
        @Override
        public void handle(String message, String eventType) {

            Timber.d("Received a user prompt : " + eventType);
            // We need to create a JsonObject from the original json.
            // First get the JsonParser object.
            JsonParser parser = new JsonParser();
            // Now parse the original json string with parser.
            JsonObject root = parser.parse(message).getAsJsonObject();
            // Now read the user prompt from the new json object.
            if (eventType != null) {
                // When eventType is null the message is dropped without dispatch.
                String prompt = root.get(eventType).getAsString();
                Timber.d("User prompt received : " + prompt);
                sJsonUserPromptMap.get(prompt).handle(message, eventType);
            }
        }
    }

    /**
     * This dispatches the same way as UserPromptHandler but uses sJsonEventMap. The value read at
     * the eventType field must match a registered key exactly, including case.
     */
    class EventHandler implements PubnubMessageHandler {
        @Override
        public void handle(String message, String eventType) {

            Timber.d("Received an event : " + eventType);
            // We need to create a JsonObject from the original json.
            // First get the JsonParser object.
            JsonParser parser = new JsonParser();
            // Now parse the original json string with parser.
            JsonObject root = parser.parse(message).getAsJsonObject();
            // Now read the event from the new json object.
            if (eventType != null) {
                String prompt = root.get(eventType).getAsString();
                Timber.d("Event received : " + prompt);
                sJsonEventMap.get(prompt).handle(message, eventType);
            }
        }
    }

    /**
     * The payload is an object mapping event types to user lists. Only the list under eventType is
     * used, and eventType itself is passed as the presence state. Users without a layer id are
     * skipped.
     */
    class PresenceHandler implements PubnubMessageHandler {
        @Override
        public void handle(String message, String eventType) {
            Map<String, List<ModelPresence.PresenceUser>> data = mJsonParser.fromJson(message, new TypeToken<HashMap<String, List<ModelPresence.PresenceUser>>>(){}.getType());
            Timber.d("--- data PRESENCE : " + data.isEmpty());
            ContactsManager cManager = ContactsManager.getInstance();

            List<ModelPresence.PresenceUser> users = data.get(eventType);
            for(ModelPresence.PresenceUser user : users) {
                if(user.getLayerId() != null) {
                    cManager.updatePresence(user.getLayerId(), eventType, user.getUpdatedAt());
                }
            }
        }
    }

    /**
     * The database work runs off the calling thread through Task.callInBackground. The
     * continuation runs only when that work finishes without an exception. With no executor given,
     * Bolts runs it on the thread that completed the task.
     */
    class MessageAcknowledHandler implements PubnubMessageHandler {
        
        @Override
        public void handle(final String message, String eventType) {
            final ModelAck ack = mJsonParser.fromJson(message, ModelAck.class);
            Timber.e("@ack Parsed Message: %s", message);
            Timber.e("@ack ack.getuser.getlayer : " + ack.getUser().getLayerId());
            if(ack.getUser().getLayerId() != null) {
                Timber.e("@ack Received Message ack from layerId : " + ack.getUser().getLayerId());
                Task.callInBackground(new Callable<Conversation>() {
                    @Override
                    public Conversation call() throws Exception {
                        Timber.e("@ack Setting Message Seen State");
                        ConversationManager conversationManager = ConversationManager.getInstance();
                        // Both the parsed ack and the raw JSON are passed on. A null return means
                        // no conversation was affected, and then no broadcast is sent.
                        Conversation conversation = conversationManager.setMessageSeen(ack, message);
                        return conversation;
                    }
                }).onSuccess(new Continuation<Conversation, Object>() {
                    @Override
                    public Object then(Task<Conversation> task) throws Exception {
                        Conversation conversation = task.getResult();
                        if (conversation != null) {
                            // The per-message UI update and the stage-change event fire only while
                            // a client is registered for this conversation. The unread-count
                            // broadcast fires for any non-null conversation.
                            if (mClients.containsKey(conversation.getUuid())) {
                                Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageAcked());
                                ChatMessage message = ConversationManager.getInstance().getMessageForView(conversation.getUuid(), ack.getReadAck().getMessageUuid());
                                EventBus.getDefault().post(new ChatMessageStageChanged(message, "com.alrerel.action.MESSAGE_ACKNOWLEDGED"));
                            }
                            Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.unreadCountChanged());
                        }
                        return null;
                    }
                });
            }
        }
    }

    class TypingStatusHandler implements PubnubMessageHandler {
        @Override
        public void handle(String message, String eventType) {
            Timber.d(" Received typing status: %s", message);
            ModelTypingStatus model = mJsonParser.fromJson(message, ModelTypingStatus.class);
            Timber.d(" Parsed Message TYPING : %s"+ mJsonParser.toJson(model));
            ContactsManager manager = ContactsManager.getInstance();
            String uuid = model.getUuid();
            Timber.d(" UUID: %s", uuid);
            AlrerelContact cont = manager.getContactByLayerId(model.getSender().layerId);
            Timber.d(" Contact: %s", cont);
            if(cont != null) {
                // This is a transient message used only to carry typing state to the client. It is
                // never written to the database here.
                ChatMessage msg = new ChatMessage();
                msg.setContentType("typing");
                msg.setContact(cont);
                msg.setSecret(model.typingStatus.secret);
                String key = uuid;
                // In one-to-one conversations the incoming uuid is the server conversation uuid,
                // so it is mapped to the local uuid. If no conversation matches, the raw uuid is
                // used as the key. Group conversations use the uuid as is.
                if (!model.getMode()) {
                    Timber.d("Looks like a 1-0-1 conversation. Looking up by serverConvUuid");
                    Conversation conversation = ConversationManager.getInstance().getConversationByServerConvUuid(uuid);
                    if (conversation != null) {
                        key = conversation.getUuid();
                    } else {
                        key = uuid;
                    }
                    Timber.d("Key Id after lookup :: "+key);
                }
                Timber.d("mClients :: " + mClients);
                if (mClients.containsKey(key)) {
                    Timber.d("Got the client, about to send typing message");
                    // The client handler must switch on the same what code, 94, and read the
                    // ChatMessage from obj. The target is null because delivery goes through the
                    // Messenger.
                    Message typingMsg = Message.obtain(null, 94, msg);
                    try {
                        // If the client's handler no longer exists, send throws RemoteException.
                        // The exception is logged and the stale entry stays in mClients.
                        mClients.get(key).send(typingMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
