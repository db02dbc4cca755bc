package com.alrerel.android.pubnub;
import android.app.Service;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import bolts.Continuation;
import bolts.Task;

import channels.Channel;
import channels.Envelope;
import channels.IMessageCallback;
import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.events.ChatMessageStageChanged;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.pubnub.json.MeChannelMessage;
import com.alrerel.android.pubnub.json.ModelConversationUpdated;
import com.alrerel.android.response.model.FormSubmissionResponse;
import com.alrerel.android.ui.adapters.ConversationItemAdapter;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

import timber.log.Timber;

/**
 * Service that turns outgoing chat messages into JSON and sends them, either over a Phoenix
 * channel or over REST. Bound clients are reached through mClients, keyed by conversation uuid.
 */
public class AlrerelMessengerService extends Service {

    /** Client messengers keyed by conversation uuid **/
    static HashMap<String, Messenger> mClients = new HashMap<>();

    /**
     * Phoenix channels keyed by channel name. Readers check for null before use, because the map
     * may not be set yet.
     */
    private volatile Map<String, Channel> phoenixChannels;

    // Connectivity state flags used when publishing.
    private boolean isNoConnectivity = false;
    /**
     * When set, publishToServer skips sending and marks the message failed, whatever its content
     * type.
     */
    private boolean isPubnubShutDown = false;

    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Applies a conversation update pushed by the server. Details are stored before either
     * broadcast goes out, so receivers that reload the conversation see the new name and
     * description.
     */
    class ConversationUpdatedEvent implements PubnubEventHandler {
        @Override
        public void handle(String jsonString, String group) {
            ModelConversationUpdated conversationUpdated = mJsonParser.fromJson(jsonString, ModelConversationUpdated.class);
            Timber.d("Parsed Message ConversationUpdatedEvent: %s", mJsonParser.toJson(conversationUpdated));

            ConversationManager.getInstance().updateConversationDetails(conversationUpdated,false);
            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());

            Intent i = new Intent(IntentFactory.conversationUpdated());
            i.putExtra("conv_uuid", conversationUpdated.getConversation().getUuid());
            i.putExtra("title", conversationUpdated.getConversation().getName());
            i.putExtra("description", conversationUpdated.getConversation().getDescription());

            LocalBroadcastManager.getInstance(AlrerelMessengerService.this).sendBroadcast(i);
        }
    }

    /**
     * Builds the wire JSON for one message and sends it. Forms are sent through the form REST
     * call. A form that can't be sent now, or any message while Pubnub is shut down, is marked
     * failed and stored. Everything else goes through publishInternalAsync. This is synchronized
     * so two messages don't build and send at the same time.
     */
    public synchronized void publishToServer(final  ChatMessage message, final Conversation conversation,
                                             List<Member> members, Attachment attachment) {

    ArrayList<Task<Void>> tasks = Lists.newArrayList();

    final String channel;
    // Group and one-to-one messages go to different server channels. The same name is later used
    // as the key into phoenixChannels.
    if (conversation.isGroup()) {
        channel = Channels.SERVER_GROUP_MESSAGES.format("");
    }
    else {
        channel = Channels.SERVER_ONE_ONE_MESSAGES.format("");
    }

    Timber.d("NEW CONVERSATION => "+conversation.isNewConversation());
    Timber.d("CONVERSATION SYNCED=> "+ conversation.isSynced());
    JSONObject json = new JSONObject();
    try {
        json.put("header", getHeaderJSON());
        JSONObject jsonConversation = new JSONObject();
        // Groups are addressed by their local uuid, one-to-one conversations by the server's
        // conversation uuid.
        if (conversation.isGroup()) {
            jsonConversation.put("uuid", conversation.getUuid());
        }
        else {
            jsonConversation.put("uuid", conversation.getServerConvUuid());
        }
        jsonConversation.put("mode", conversation.isGroup());
        // Receivers are sent only for a new conversation. Email is added only when the contact has
        // one; layer_id is always added.
        if (conversation.isNewConversation()) {
             JSONArray membersArray = new JSONArray();
            for (Member m : members) {
                JSONObject member = new JSONObject();
                Timber.d("Member===>", m);
                member.put("layer_id", m.getContact().getLayerId());
                if (m.getContact().getEmail() != null) {
                    member.put("email", m.getContact().getEmail());
                }
                membersArray.put(member);
            }
            jsonConversation.put("receivers", membersArray);
        }
        JSONObject jsonMessage = new JSONObject();
        jsonMessage.put("uuid", message.getUuid());
        jsonMessage.put("content", message.getContent());
        jsonMessage.put("external_source", message.getExternalSource());

        // Local creation time, corrected by the stored time difference, then sent in seconds.
        // Example: 1,700,000,000,123 ms minus a difference of 23 ms gives 1,700,000,000,100 ms,
        // sent as 1700000000.1. Dividing by 1000 always ends in a finite decimal, so
        // BigDecimal.divide can't throw here.
        double currentDateTimeInMillis = message.getCreated_at().getTime() - PrefHelper.getTimeDifference();
        BigDecimal b = new BigDecimal(currentDateTimeInMillis);

        BigDecimal timeFormat = b.divide(new BigDecimal(1000));
        jsonMessage.put("created_at", timeFormat);

        Timber.d("AMS: ---Message Publish To Server: Created Time: %s %s", timeFormat, message.getContent());

        // Only secret conversations send the secret flag and expiry.
        if (conversation.isSecret()) {
            jsonMessage.put("secret", true);
            jsonMessage.put("expires_in", message.getExpiresIn());

        }
        jsonMessage.put("conversation", jsonConversation);
        // Each helper returns null on any error. org.json's put with a null value removes the key,
        // so a failed helper leaves "attachments" out instead of failing the send. MIXED and
        // RICH_TEXT send no attachments. A content type that matches no branch sends no
        // content_type.
        if (message.getContentType().equalsIgnoreCase(MessageContentType.CONTACT.value())) {
            jsonMessage.put("content_type", message.getContentType());
            jsonMessage.put("attachments", getContactsJSON(message));

        } else if (message.getContentType().equalsIgnoreCase(MessageContentType.FORM.value())) {
            jsonMessage.put("content_type", message.getContentType());
            jsonMessage.put("attachments", getFormAttachmentJSON(message));

        } else if (message.getContentType().equalsIgnoreCase(MessageContentType.FILE.value()) ||
                message.getContentType().equalsIgnoreCase(MessageContentType.IMAGE.value()) ||
                message.getContentType().equalsIgnoreCase(MessageContentType.PHOTO.value()) ||
                message.getContentType().equalsIgnoreCase(MessageContentType.AUDIO.value()) ||
                message.getContentType().equalsIgnoreCase(MessageContentType.VIDEO.value())) {
            jsonMessage.put("content_type", message.getContentType());
            jsonMessage.put("attachments", getAttachmentJSON(message));

        } else if (message.getContentType().equalsIgnoreCase(MessageContentType.LOCATION.value())) {
            jsonMessage.put("content_type", message.getContentType());
            jsonMessage.put("attachments", getLocationAttachmentJSON(message));

        } else if (message.getContentType().equalsIgnoreCase(MessageContentType.MIXED.value())) {
            jsonMessage.put("content_type", message.getContentType());

        } else if (message.getContentType().equalsIgnoreCase(MessageContentType.LINK.value())) {
            jsonMessage.put("content_type", message.getContentType());
            jsonMessage.put("attachments", getLinkAttachmentJSON(message));

        } else if (message.getContentType().equalsIgnoreCase(MessageContentType.CARD.value())) {
            jsonMessage.put("content_type", message.getContentType());
            jsonMessage.put("attachments", getCardAttachmentJSON(message));

        } else if (message.getContentType().equalsIgnoreCase(MessageContentType.CARD_RESPONSE.value())) {
            jsonMessage.put("content_type", message.getContentType());
            jsonMessage.put("attachments", getCardResponseAttachmentJSON(message));

        } else if (MessageContentType.RICH_TEXT.value().equalsIgnoreCase(message.getContentType())) {
            jsonMessage.put("content_type", message.getContentType());

        }

        json.put("message", jsonMessage);
        try {
            // If Pubnub is shut down, dont even try to publish..
            if (!isNoConnectivity && !isPubnubShutDown) {
                // Stage 3 is recorded only when a send will really be tried. Otherwise the failure
                // path below sets the stage.
                ConversationManager.getInstance().updateMessageSent(message, 3);
            }

            //case to check for form
            Attachment lastAttachment = message.getLastAttachment();

            // A form whose info names a stored file is sent from that file. The file already holds
            // the full request body, so the header and message built above aren't used on this
            // path.
            if (!isNoConnectivity && message.getContentType().equalsIgnoreCase(MessageContentType.FORM.value()) &&
                    lastAttachment.getInfo() != null) {

                String line;
                StringBuilder stringBuilder = new StringBuilder();

                // Opens the file from app-private storage. readLine drops line breaks, which
                // doesn't change the meaning of the JSON.
                BufferedReader br = new BufferedReader(new InputStreamReader(AlrerelApp.getContext().openFileInput(lastAttachment.getInfo())));
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
                String jsonString = stringBuilder.toString();
                stringBuilder.setLength(0);
                JSONObject jsonObject = new JSONObject(jsonString);
                // The stored body doesn't carry receivers. They are added under
                // message.conversation, the same way as in the main payload. getJSONObject throws
                // if that path is missing, and the JSONException catch below handles it.
                if (conversation.isNewConversation()) {
                    // Add the receivers for a new conversation.
                    JSONArray membersArray = new JSONArray();
                    for (Member members1 : members) {
                        JSONObject member = new JSONObject();
                        Timber.d("Member===>", members1);
                        member.put("layer_id", members1.getContact().getLayerId());
                        if (members1.getContact().getEmail() != null) {
                            member.put("email", members1.getContact().getEmail());
                        }
                        membersArray.put(member);
                    }
                    JSONObject jObject1 = (JSONObject) jsonObject.getJSONObject("message").getJSONObject("conversation");
                    jObject1.put("receivers", membersArray);
                    jObject1.put("mode", conversation.isGroup());
                }

                // A form is submitted at most three times (try counts 0, 1 and 2). The count is
                // saved before the request, so an attempt counts even if the app dies mid-request.
                // After that the message is left as it is.
                if(lastAttachment.getTryCount() <= 2){

                    lastAttachment.setTryCount(lastAttachment.getTryCount() + 1);
                    DBHelper.update(lastAttachment);

                    final JSONObject finalJsonObject = jsonObject;

                    try {

                        TypedInput in = new TypedByteArray("application/json", finalJsonObject.toString().getBytes("UTF-8"));
                        AlrerelApp.getApi().submitForm(in, new Callback<FormSubmissionResponse>() {
                            @Override
                            public void success(FormSubmissionResponse formResponse, Response response) {
                                // Success is decided by the HTTP reason phrase, not the status
                                // code.
                                if ("OK".equals(response.getReason()) || "Created".equals(response.getReason())) {
                                    if (formResponse != null && formResponse.message != null &&
                                            formResponse.message.attachments != null && formResponse.message.attachments.size() != 0) {
                                        ChatMessage chatMessage = ConversationManager.getInstance().getMessageByUuid(formResponse.message.uuid);
                                        Attachment attachment = chatMessage.getLastAttachment();

                                        // Only the first attachment in the response is used.
                                        MeChannelMessage.AttachedForm attachedForm = formResponse.message.attachments.get(0).form_response;
                                        if (chatMessage.isAttachment() && MessageContentType.FORM.value().equals(attachment.getAttachmentType())) {
                                            attachment.setAttachmentType(MessageContentType.FORM.value());
                                            attachment.setAttachmentName(attachedForm.form_title);
                                            attachment.setServerUri(attachedForm.uuid);
                                            attachment.setServerUuid(Long.parseLong(attachedForm.reference));
                                            // The local form file is deleted and info cleared once
                                            // the server has the form. Clearing info keeps a later
                                            // resend from taking the form path again.
                                            if (attachment.getInfo() != null) {
                                                    AlrerelApp.getContext().deleteFile(attachment.getInfo());
                                            }
                                            attachment.setInfo(null);
                                            try {
                                                Date sentDate = new Date();
                                                // createdAt comes in seconds. Example: 1700000000.5
                                                // becomes 1700000000500 ms.
                                                sentDate.setTime((long) (formResponse.message.createdAt * 1000.0));
                                                ConversationManager.getInstance().updateMessageSent(chatMessage, 1, sentDate);


                                                DBHelper.getDao(Attachment.class).update(attachment);
                                                // Refreshes the conversation's last message so the
                                                // list shows the sent form.
                                                Conversation conv = ConversationManager.getInstance().updateLastMessageForConversation(chatMessage.getConversation().getId());
                                                if (conv != null) {
                                                    EventBus.getDefault().post(new ConversationItemAdapter.ConversationUpdatedEvent(conv));
                                                }

                                                Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageSent());
                                                // Only a client bound for this conversation is told,
                                                // with message code 101 and the refreshed message.
                                                if (mClients.containsKey(conversation.getUuid())) {
                                                    ChatMessage cMessage =  ConversationManager.getInstance().getMessageForView(conversation.getUuid(), message.getUuid());
                                                    Message msg = Message.obtain(null, 101, cMessage);
                                                    try {
                                                        mClients.get(conversation.getUuid()).send(msg);
                                                    } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // Any error while recording the sent form sets stage
                                                // 0 and stores the conversation's failed messages.
                                                LogUtils.crashlyticsLog(e);
                                                ConversationManager.getInstance().updateMessageSent(message, 0);
                                                ConversationManager.getInstance().storeFailedMessageAsync(conversation);
                                            }
                                        }
                                        // Retries stored failed messages after any accepted
                                        // response that carries attachments, even if the local
                                        // update failed.
                                        processFailedTransactions();
                                    }
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                LogUtils.crashlyticsLog(error);
                                ConversationManager.getInstance().updateMessageSent(message, 2);
                                ConversationManager.getInstance().storeFailedMessageAsync(conversation);
                                Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageFailed());
                                ChatMessage failedChatMessage = ConversationManager.getInstance().getMessageForView(message.getConversation().getUuid(), message.getUuid());
                                EventBus.getDefault().post(new ChatMessageStageChanged(failedChatMessage, ""));
                            }
                        });
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            } else if ((message.getContentType().equalsIgnoreCase(MessageContentType.FORM.value()) &&
                    lastAttachment.getInfo() != null) || isPubnubShutDown){

                // This branch is reached by a form that has a stored file while there is no
                // connectivity, or by any message while Pubnub is shut down.
                ConversationManager.getInstance().updateMessageSent(message, 2);
                ConversationManager.getInstance().storeFailedMessageAsync(conversation);
                // The bound client is told one second later, on the UI thread.
                AlrerelApp.runOnUiThreadWithDelay(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mClients.containsKey(conversation.getUuid())) {
                                ChatMessage chatMessage =  ConversationManager.getInstance().getMessageForView(conversation.getUuid(), message.getUuid());
                                Message msg = Message.obtain(null, 101, chatMessage);
                                mClients.get(conversation.getUuid()).send(msg);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000L);
            } else {
                Timber.d("Pubnu::Adding Task: %s", json);
                // whenAll over the single publish task. onSuccess runs only if it neither faulted
                // nor was cancelled, so failed transactions are retried only after a good publish.
                tasks.add(publishInternalAsync(message, json, channel));
                // Retry failed transactions once the publish completes
                Task.whenAll(tasks).onSuccess(new Continuation() {
                    @Override
                    public Object then(Task task) throws Exception {
                        if (task.isCompleted()) {
                            processFailedTransactions();
                        }
                        return null;
                    }
                });
            }
        } catch (JSONException e) {
            LogUtils.crashlyticsLog(e);
            e.printStackTrace();
        }
    } catch (Exception e) {
        LogUtils.crashlyticsLog(e);
    }


}
	
    /**
     * Sends the first attachment's info, parsed as a JSON object, as a one-element "locations"
     * array. Returns null on any error, including a message with no attachments.
     */
    private JSONObject getLocationAttachmentJSON(ChatMessage message) {
        JSONObject jsonObject = null;
        try{
            jsonObject = new JSONObject();
            List<?> attachmentsAsList = message.getAttachmentsAsList();
            Attachment attachment = (Attachment) attachmentsAsList.get(0);
            JSONObject locations = new JSONObject(attachment.getInfo());
            JSONArray locationsArray = new JSONArray();
            locationsArray.put(locations);
            jsonObject.put("locations", locationsArray);
        }catch (Exception e){
            LogUtils.crashlyticsLog(e);
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Sends the first attachment's server URI as the form response uuid. Returns null on error.
     */
    private JSONObject getFormAttachmentJSON(ChatMessage message) {
        JSONObject jsonObject = null;
        try{
            jsonObject = new JSONObject();
            List<?> attachmentsAsList = message.getAttachmentsAsList();
            Attachment attachment = (Attachment) attachmentsAsList.get(0);
            JSONObject fileObject = new JSONObject();
            fileObject.put("uuid", attachment.getServerUri());
            jsonObject.put("form_response", fileObject);
        } catch (Exception e) {
            LogUtils.crashlyticsLog(e);
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Sends the first attachment's link fields under "link". Returns null on error.
     */
    private JSONObject getLinkAttachmentJSON(ChatMessage message) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            List<?> attachmentsAsList = message.getAttachmentsAsList();
            Attachment attachment = (Attachment) attachmentsAsList.get(0);
            JSONObject fileObject = new JSONObject();
            fileObject.put("uuid", attachment.getUUID());
            fileObject.put("name", attachment.getAttachmentName());
            fileObject.put("description", attachment.getDescription());
            fileObject.put("showcase_image_url", attachment.getLinkShowCaseUrl());
            fileObject.put("url", attachment.getLinkUrl());

            jsonObject.put("link", fileObject);

        } catch (Exception e) {
            LogUtils.crashlyticsLog(e);
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Card attachments use the same "link" shape and fields as links.
     */
    private JSONObject getCardAttachmentJSON(ChatMessage message) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            List<?> attachmentsAsList = message.getAttachmentsAsList();
            Attachment attachment = (Attachment) attachmentsAsList.get(0);
            JSONObject fileObject = new JSONObject();
            fileObject.put("uuid", attachment.getUUID());
            fileObject.put("name", attachment.getAttachmentName());
            fileObject.put("description", attachment.getDescription());
            fileObject.put("showcase_image_url", attachment.getLinkShowCaseUrl());
            fileObject.put("url", attachment.getLinkUrl());

            jsonObject.put("link", fileObject);

        } catch (Exception e) {
            LogUtils.crashlyticsLog(e);
            jsonObject = null;
        }
        return jsonObject;
    }

    private JSONObject getCardResponseAttachmentJSON(ChatMessage message) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();

            List<?> attachmentsAsList = message.getAttachmentsAsList();
            Attachment attachment = (Attachment) attachmentsAsList.get(0);
            // The attachment's inputs must be a JSON object string. Anything else makes this
            // return null.
            JSONObject jsonFormQuestions=new JSONObject(attachment.getInputs());
            jsonObject.put("card_response",jsonFormQuestions);

        } catch (Exception e) {
            LogUtils.crashlyticsLog(e);
            jsonObject = null;
        }
        return jsonObject;
    }


    /**
     * Describes the first attachment as a one-element "files" array. Its uuid is the server uuid,
     * not the local one.
     */
    private JSONObject getAttachmentJSON(ChatMessage message) {
        JSONObject jsonObject = null;
        try{
            jsonObject = new JSONObject();
            List<?> attachmentsAsList = message.getAttachmentsAsList();
            Attachment attachment = (Attachment) attachmentsAsList.get(0);
            JSONObject fileObject = new JSONObject();
            fileObject.put("type", attachment.getAttachmentType());
            fileObject.put("name", attachment.getAttachmentName());
            fileObject.put("content_type", attachment.getMimeType());
            fileObject.put("uuid", attachment.getServerUuid());
            fileObject.put("size", attachment.getSize());

            JSONArray fileArray = new JSONArray();
            fileArray.put(fileObject);

            jsonObject.put("files", fileArray);
        }catch (Exception e){
            LogUtils.crashlyticsLog(e);
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Copies only these five keys from the stored contact info, skipping any that are absent, and
     * wraps the one contact in a "contacts" array. A separate marker error is logged before the
     * cause.
     */
    private JSONObject getContactsJSON(ChatMessage message) {
        JSONObject jsonObject = null;
        try{
            List<?> attachmentsAsList = message.getAttachmentsAsList();
            Attachment contact_info = (Attachment) attachmentsAsList.get(0);
            Timber.d("Contact INFO %s", contact_info.getInfo());
            String contactInfo = contact_info.getInfo();

            JSONObject jsonContactInfo = new JSONObject(contactInfo);
            JSONObject contact = new JSONObject();
            JSONArray contactsArray = new JSONArray();
            JSONObject singleContact = new JSONObject();

            if (jsonContactInfo.has("first_name")) {
                singleContact.put("first_name", jsonContactInfo.get("first_name"));
            }

            if (jsonContactInfo.has("last_name")) {
                singleContact.put("last_name", jsonContactInfo.get("last_name"));
            }

            if (jsonContactInfo.has("emails")) {
                singleContact.put("emails", jsonContactInfo.getJSONArray("emails"));
            }

            if (jsonContactInfo.has("phones")) {
                singleContact.put("phones", jsonContactInfo.getJSONArray("phones"));
            }

            if (jsonContactInfo.has("layer_id")) {
                singleContact.put("layer_id", jsonContactInfo.get("layer_id"));
            }

            contactsArray.put(singleContact);
            jsonObject = new JSONObject();
            jsonObject.put("contacts", contactsArray);
        }catch (Exception e){
            LogUtils.crashlyticsLog(new Exception("Something wrong with Contact info"));
            LogUtils.crashlyticsLog(e);
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Publishes the message on its Phoenix channel, or over REST when the channel can't push.
     */
    protected Task<Void> publishInternalAsync(final ChatMessage message, final JSONObject jsonMessage, final String channel) throws JSONException {
        Timber.d("Pubnub::Sending To pubnub %s", jsonMessage);
        Timber.d("Pubnub::On Channel: "+ channel);

    // Returned at once and completed later by PublishMessageCallback, on success or on error.
    final Task<Void>.TaskCompletionSource task = Task.create();
    Task.callInBackground(new Callable<Object>() {
        @Override
        public Object call() throws Exception {

            // Phoenix channel exists and is eligible for push
            if (phoenixChannels!= null && phoenixChannels.get(channel) != null && phoenixChannels.get(channel).canPush()) {
                final Channel phoenixChannel = phoenixChannels.get(channel);
                if (phoenixChannel != null){
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        // The channel push takes a Jackson tree, so the org.json payload is
                        // re-parsed.
                        JsonNode actualObj = mapper.readTree(jsonMessage.toString());
                        phoenixChannel.push("message", actualObj)
                                .receive("error", new IMessageCallback() {
                                    @Override
                                    public void onMessage(Envelope envelope) {
                                        // The task is failed before the reason is read. Only
                                        // "unmatched topic" makes the service leave and rejoin
                                        // every channel.
                                        new PublishMessageCallback(message, task).errorCallback(null, null);
                                        // Leave the channel and rejoin everything.
                                        String reason = envelope.getPayload().get("response").get("reason").asText();
                                        if ("unmatched topic".equals(reason)) {
                                            leaveAndRejoinChannels();
                                        }
                                    }
                                })
                                .receive("ok", new PublishMessageCallback(message, task));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


            } else if (Utils.isNetworkAvailable(AlrerelApp.getContext())) {
                // The REST send runs as its own background task. Only a status of "ok" counts as
                // sent, and any exception counts as a failure.
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        try {
                            TypedInput in = new TypedByteArray("application/json", jsonMessage.toString().getBytes("UTF-8"));
                            PhoenixResponse response = AlrerelApp.getmDSRestApi().sendMessage(in);
                            if ("ok".equals(response.status)) {
                                new PublishMessageCallback(message, task).successCallback(channel, response);
                            } else {
                                new PublishMessageCallback(message, task).errorCallback(null, null);
                            }
                        } catch (Exception e1) {
                            new PublishMessageCallback(message, task).errorCallback(null, null);
                        }
                        return null;
                    }
                });
            } else {
                new PublishMessageCallback(message, task).errorCallback(null, null);
            }
            return null;
        }
    });

    return task.getTask();
}
}
