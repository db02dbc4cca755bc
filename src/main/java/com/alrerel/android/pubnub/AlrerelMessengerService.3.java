package com.alrerel.android.pubnub;
import android.app.Service;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import bolts.Continuation;
import bolts.Task;

import com.alrerel.android.AuthTokenManager;
import com.alrerel.android.Installation;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.model.MessageAttachments;
import com.alrerel.android.model.MessageData;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.pubnub.json.ModelConversationUpdated;
import com.alrerel.android.request.model.AlienUserMessageRequest;
import com.alrerel.android.ui.adapters.ConversationItemAdapter;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Ui;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Messengers of bound clients, keyed by conversation uuid. The background send thread reads this
 * static map.
 */
public class AlrerelMessengerService extends Service {
    // Keeps track of all current registered clients.
    static HashMap<String, Messenger> mClients = new HashMap<>();

    class ConversationUpdatedEvent implements PubnubEventHandler {
        @Override
        public void handle(String eventData, String conversationUuid) {
            // The parsed model is used both to update the stored conversation and to fill the
            // broadcast extras below.
            ModelConversationUpdated serverConversation = mJsonParser.fromJson(eventData, ModelConversationUpdated.class);
            Timber.d("Parsed Message ConversationUpdatedEvent: %s", mJsonParser.toJson(serverConversation));
            ConversationManager.getInstance().updateConversationDetails(serverConversation, false);

            // The global messageReceived broadcast goes out before the local conversationUpdated
            // one. Local receivers get the new uuid, title and description.
            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());
            Intent i = new Intent(IntentFactory.conversationUpdated());
            i.putExtra("conv_uuid", serverConversation.getConversation().getUuid());
            i.putExtra("title", serverConversation.getConversation().getName());
            i.putExtra("description", serverConversation.getConversation().getDescription());
            LocalBroadcastManager.getInstance(AlrerelMessengerService.this).sendBroadcast(i);
        }
    }

    /**
     * Saves and sends the message in a background thread.
     */
    public void sendOutgoingMessage(final MessageData md) {
        final String message = md.getMessage();
        final String layerId = md.getLayerId();

        try {
            final ContactsManager cm = ContactsManager.getInstance();
            final ConversationManager conversationManager = ConversationManager.getInstance();

            // First check for conversationUUID. If present use that else check for contacts.
            String conversationUUID = null;
            // An explicit conversation uuid wins. Otherwise the uuid of the contact matched by
            // layer id is used, and it stays null when neither exists.
            if (md.getConversationUuid() != null) {
                conversationUUID = md.getConversationUuid();
            }
            if (conversationUUID == null) {
                AlrerelContact contact = cm.getContactByLayerId(layerId);
                if (contact != null) {
                    conversationUUID = contact.getUuid();
                }
            }
            // 'conversationUUID' can be NULL if its a new conversation.

            final String uuid = conversationUUID;
            // A null chat type throws here. The outer catch logs it, and nothing is saved or sent.
            final boolean isGroup = md.getChatType().equals("group");
            final boolean hasGroupAvatar = md.hasGroupAvatar();
            final String groupDescription = md.getmGroupDesc();

            Timber.d("Message Data: %s", md.toString());

            // Perform adding message to db and all other operations in a separate background
            // thread.
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    Timber.e("==== SENDING MESSAGE IN BACKGROUND ====");
                    Conversation conversation;

                    if (isGroup) {
                        Timber.d("Its a Group conversation");
                        List<AlienUserMessageRequest.Receiver> receivers = md.getReceivers();
                        // A non-empty receiver list means a new group is being created with these
                        // members. An empty list means the message goes to an existing group.
                        if (!receivers.isEmpty()) {
                            Timber.d("Recipients: %s", receivers);

                            String convTitle = null;
                            // A title equal to the new_message placeholder string counts as no
                            // title, so null is passed on.
                            if (!md.getTitle().equals(getResources().getString(com.alrerel.android.R.string.new_message))) {
                                convTitle = md.getTitle();
                            }
                            Timber.e("Conversation Title: %s", convTitle);
                            conversation = conversationManager.saveMessageGroupOutgoing(uuid, convTitle,
                                    message, md.getContentType(), receivers,
                                    cm.getSelf(false), md.hasAttachments(),
                                    md.toAttachments(), md.msgUUID, false,
                                    hasGroupAvatar, null, groupDescription, true, md.mExternalSource);
                        } else {
                            //Receivers are empty, so its an existing conversation. Just save the
                            //message/attachments
                            Timber.d("Receivers are empty, so its an existing conversation. Just save the " +
                                    "message/attachments");
                            conversation = conversationManager.saveMessageGroupChat(uuid,
                                    cm.getSelf(false),
                                    message, md.getContentType(), md.hasAttachments(),
                                    md.toAttachments(), md.msgUUID,
                                    hasGroupAvatar, null, true, md.mExternalSource);
                        }
                    } else {
                        Timber.d("Its a One to One conversation");
                        conversation = conversationManager.saveMessageOutgoing(uuid, message,
                                md.getContentType(), true, md.hasAttachments(), md.toAttachments(),
                                md.isSecret(), md.getExpiresIn(), md.getSecretConvUuid(), md.msgUUID,
                                md.mExternalSource);
                    }

                    Timber.d("---- conversation : " + conversation);
                    Timber.d("---- conversation -- Message saved id : " + conversation.getMessageId());
                    Timber.d("---- Has uploadable attachments : " + md.hasUploadableAttachments());
                    // The member list is copied now, before any of the later steps run, and this
                    // copy goes to every publish call below.
                    final List<Member> members = new ArrayList<>(conversation.getMembers());

                    // Get message and show it in the UI.
                    ChatMessage msg = DBHelper.getByFieldValue("id", conversation.getMessageId(),
                            ChatMessage.class);

                    // Update the conversation's last message so that the conversation list
                    // stays consistent.
                    Conversation conv = ConversationManager.getInstance().updateLastMessageForConversation(conversation.getId());
                    // The conversation list is refreshed only when the last-message update found
                    // the conversation.
                    if (conv != null) {
                        EventBus.getDefault().post(new ConversationItemAdapter.ConversationUpdatedEvent(conv));
                    }

                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageSaved());
                    // Any failure to notify the bound client is logged and ignored, so the upload
                    // or publish below still runs.
                    try {
                        if (msg != null) {

                            ChatMessage chatMessage = ConversationManager.getInstance().getMessageForView(conversation.getUuid(), msg.getUuid());
                            // What 101 carries the view-ready message. It goes to the client
                            // looked up by the original uuid, which can be null for a new
                            // conversation.
                            Message msg1 = Message.obtain(null, 101, chatMessage);
                            getClient(uuid).send(msg1);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Timber.d(">>IS NEW CONVERSATION " + conversation.isNewConversation());

                    if (conversation.isNewConversation()) {
                        if (!conversation.isSecret()) {
                            String convUuid = conversation.getUuid();

                            // What 89 carries the whole new conversation. It is sent only to a
                            // client already registered under the uuid the save produced.
                            Message msgData = Message.obtain(null,
                                    89,
                                    conversation);
                            if (!TextUtils.isEmpty(convUuid) && mClients.containsKey(convUuid)) {
                                try {
                                    mClients.get(convUuid).send(msgData);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Inside this branch isNewConversation() is already true, so only the
                            // name-generated flag decides whether the conversation is created on
                            // the server instead of uploaded or published here.
                            if (!conversation.isConvNameGenerated() && conversation.isNewConversation()) {
                                // Conversation name not generated yet: create the conversation on the server.
                                createServerConversation(conversation, md);
                            } else if (md.hasUploadableAttachments()) {
                                // Only the first attachment's type picks the card-response upload
                                // path for the whole list.
                                if(md.getAttachments().get(0) instanceof MessageAttachments.CardResponseAttachment)
                                    uploadCardResponseAttachments(conversation, msg, msg.getAttachmentsAsList(), md.getAttachments());
                                else uploadAttachments(conversation, msg, msg.getLastAttachment(), md.getAttachments());
                            } else if(md.hasAttachments()) {
                                // Attachments that need no upload are published with the last
                                // attachment of the conversation's last message.
                                publishToServer(msg, conversation, members, conversation.getLastMessage().getLastAttachment());
                            } else {
                                publishToServer(msg, conversation, members, null);
                            }

                        } else {
                            // New secret conversation
                            if (md.hasUploadableAttachments()) {
                                if(md.getAttachments().get(0) instanceof MessageAttachments.CardResponseAttachment)
                                    uploadCardResponseAttachments(conversation, msg, msg.getAttachmentsAsList(), md.getAttachments());
                                else uploadAttachments(conversation, msg, msg.getLastAttachment(), md.getAttachments());
                            } else if(md.hasAttachments()) {
                                publishToServer(msg, conversation, members, conversation.getLastMessage().getLastAttachment());
                            } else {
                                publishToServer(msg, conversation, members, null);
                            }
                        }

                    } else {
                        // NOT a new conversation
                        if (md.hasUploadableAttachments()) {
                            if(md.getAttachments().get(0) instanceof MessageAttachments.CardResponseAttachment)
                                uploadCardResponseAttachments(conversation, msg, msg.getAttachmentsAsList(), md.getAttachments());
                            else uploadAttachments(conversation, msg, msg.getLastAttachment(), md.getAttachments());
                        } else if(md.hasAttachments()) {
                            publishToServer(msg, conversation, members, conversation.getLastMessage().getLastAttachment());
                        } else {
                            publishToServer(msg, conversation, members, null);
                        }
                    }

                    return null;
                }
            }).continueWith(new Continuation<Object, Object>() {
                @Override
                public Object then(Task<Object> task) throws Exception {
                    // A failed send is only logged. There is no retry, and the saved message stays
                    // in the database.
                    if (task.isFaulted()) {
                        Timber.e(task.getError(), "Exception while sending message");
                    }
                    return null;
                }
            });
        } catch (Exception ex) {
            // The log entry includes the message text.
            LogUtils.d(getClass().getSimpleName(), "Crash in send outgoing message : " + message);
            LogUtils.crashlyticsLog(ex);
        }
    }

    /**
     * Constructs header for posting to the server.
     */
    public JSONObject getHeaderJSON() {
        JSONObject joHeader = new JSONObject();
        String authToken = AuthTokenManager.getInstance(getApplicationContext()).get();
        try {
            // A null token leaves access_token out, since put with a null value removes the key.
            joHeader.put("access_token", authToken);
            joHeader.put("device_uuid", Installation.id(getApplicationContext()));
        } catch (Exception ex) {
            // On failure the header is returned with whatever fields were already set.
            LogUtils.crashlyticsLog("Unable to create header JSON");
        }
        return joHeader;
    }

}
