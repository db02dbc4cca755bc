package com.alrerel.android.pubnub;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import channels.Channel;
import channels.Envelope;
import channels.IMessageCallback;
import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.common.NotificationDisplayManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.conversations.MessageHistoryManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.model.MessageAttachments;
import com.alrerel.android.model.MessageData;
import com.alrerel.android.network.messaging.MessageSender;
import com.alrerel.android.persist.db.common.TempAck;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.pubnub.json.ModelAck;
import com.alrerel.android.pubnub.json.ModelActivity;
import com.alrerel.android.pubnub.json.ModelConversationUpdated;
import com.alrerel.android.pubnub.json.ModelMessage;
import com.alrerel.android.pubnub.json.ModelTypingStatus;
import com.alrerel.android.pubnub.json.NodeConversation;
import com.alrerel.android.request.model.ConversationRequest;
import com.alrerel.android.response.model.ConversationResponse;
import com.alrerel.android.response.model.SuccessResponse;
import com.alrerel.android.ui.AbstractBaseActivity;
import com.alrerel.android.ui.adapters.ConversationItemAdapter;
import com.alrerel.android.utils.AttachmentUtils;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Maps;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.gson.JsonParseException;

import de.greenrobot.event.EventBus;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import timber.log.Timber;

/**
 * Service that exchanges messages, acks and status updates between client and server.
 */
public class AlrerelMessengerService extends Service {

    /**
     * volatile, so a map replaced on one thread is seen by the threads that publish acks and
     * visits.
     */
    private volatile Map<String, Channel> phoenixChannels;

    /**
     * Static, so it is shared by every instance of the service. Keys are conversation uuids, plus
     * "**".
     */
    static HashMap<String, Messenger> mClients = new HashMap<String, Messenger>();

    protected ProfileManager mProfileManager;

    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Pairs the incoming conversation node with the locally saved message.
     */
    class SavedMessage {
        public SavedMessage(NodeConversation c, ChatMessage chatMessage) {
            this.c = c;
            this.chatMessage = chatMessage;
        }
        NodeConversation c;
        ChatMessage chatMessage;
    }

    private void uploadGroupAvatar(Conversation conversation, MessageData messagedata) {
        Timber.d("CALL GROUP AVATAR UPDATE API");
        // The file is always sent with the image/png type.
        TypedFile avtarIcon = new TypedFile("image/png", new File(messagedata.getmGroupImagePathUri()));
        AlrerelApp.getApi().addGroupAvatar(conversation.getUuid(), avtarIcon, new retrofit.Callback<SuccessResponse>() {
            @Override
            public void success(SuccessResponse successResponse, Response response) {
                Timber.d("SUCCESS RESPONSE FOR CREATE CONV AVTAR" + successResponse.isSuccess());
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });


    }

    /**
     * Create conversation on the server
     *
     * @param conversation - the conversation
     * @return a Task that completes with the conversation updated from the server's response
     */
    public Task<Conversation> createServerConversation(final Conversation conversation) {
        // Completed from the Retrofit callbacks, so callers can chain on the server result.
        final Task<Conversation>.TaskCompletionSource pendingTask = Task.create();

        // create request object
        ConversationRequest conversationRequest =
                ConversationRequest.create(conversation, null);

        // now create conversation on server
        AlrerelApp.getApi().createConversation(conversationRequest, new retrofit.Callback<ConversationResponse>() {
            @Override
            public void success(final ConversationResponse conversationResponse, Response response) {
                if (conversationResponse != null && conversationResponse.getConversation() != null) {
                    // The conversation mode is normalised to a one/zero value before the server
                    // info is merged locally.
                    conversationResponse.getConversation().setMode(Utils.parseBooleanToOneZero(conversationResponse.getConversation().getMode()));
                }
                Conversation updatedConv = ConversationManager.getInstance().updateConversationServerInfo(conversationResponse);
                pendingTask.setResult(updatedConv);
            }

            @Override
            public void failure(RetrofitError error) {
                Timber.e(error, "Error in creating conversation");
                // On failure the conversation is stored as failed before the task is faulted with
                // the Retrofit error.
                ConversationManager.getInstance().storeFailedMessageAsync(conversation);
                pendingTask.setError(error);
            }
        });

        return pendingTask.getTask();
    }


    private String getMimeType(MessageAttachments.Attachments attachment) {
        // Return simple mime type if available for this content type.

        List<String> excludeTypes = Lists.newArrayList();
        // Contact, location and calendar attachments always get application/octet-stream.
        excludeTypes.add(MessageContentType.CONTACT.value());
        excludeTypes.add(MessageContentType.LOCATION.value());
        excludeTypes.add(MessageContentType.CALENDAR.value());
        if (!excludeTypes.contains(attachment.getType())) {
            // This splits at the last dot only. "report.final.pdf" gives ["report.final", "pdf"].
            // "archive" and "name." give one element. ".bashrc" gives ["", "bashrc"].
            String[] split = attachment.getFile().split("\\.(?=[^\\.]+$)");
            if (split.length < 2) {
                // File name without an extension
                Timber.d("What is the file name : %s", attachment.getFile());
                return "application/octet-stream";
            }
            String file_ext = "." + split[1];
            // This is a reverse lookup from extension to MIME type. The first key in iteration
            // order whose extension matches wins.
            for (String key : AttachmentUtils.sMimeTypeExtension.keySet()) {
                String value = AttachmentUtils.sMimeTypeExtension.get(key);
                if (file_ext.equals(value)) {
                    return key;
                }
            }
        }

        // No explicit MIME type for this type.
        return "application/octet-stream";
    }


    public void sendTypingStatus(final Bundle data) {
        String uuid = data.getString("uuid");
        final String layerId = data.getString("layerId");
        final boolean isGroup = data.getBoolean("group");
        final boolean isSecret = data.getBoolean("secret");
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        final Capture<Conversation> storedConversation = new Capture<>();
        findConversationAsync(uuid, layerId)
                .onSuccessTask(new Continuation<Conversation, Task<List<Member>>>() {
                    @Override
                    public Task<List<Member>> then(Task<Conversation> task) throws Exception {
                        Conversation storedConv = task.getResult();
                        storedConversation.set(storedConv);
                        // The members are copied. An empty list throws, which faults the task, so
                        // the payload step is skipped and only the continueWith runs.
                        List<Member> membersToDeliver = new ArrayList<>(storedConv.getMembers());
                        if (membersToDeliver.isEmpty()) {
                            throw new RuntimeException("Members list is empty");
                        }
                        return Task.forResult(membersToDeliver);
                    }
                })
                .onSuccessTask(new Continuation<List<Member>, Task<LinkedHashMap<String, JSONObject>>>() {
                    @Override
                    public Task<LinkedHashMap<String, JSONObject>> then(Task<List<Member>> task) throws Exception {
                        LinkedHashMap<String, JSONObject> messages = Maps.newLinkedHashMap();
                        Conversation storedConversation1 = storedConversation.get();
                        ModelTypingStatus status;

                        // The secret flag is sent only for one-to-one conversations, addressed by
                        // server uuid. Groups use the local uuid and always send false.
                        if (!isGroup) {
                            status = ModelTypingStatus.create(mProfileManager,
                                    storedConversation1.getServerConvUuid(),
                                    isSecret,
                                    isGroup);
                        } else {
                            status = ModelTypingStatus.create(mProfileManager,
                                    storedConversation1.getUuid(),
                                    false,
                                    isGroup);
                        }

                        // The typing channel name is formatted with null, while other server
                        // channels here use "".
                        String channel = Channels.SERVER_TYPING_STATUS.format(null);
                        Timber.d("Publishing the status on channel: %s", channel);

                        JSONObject jsonMap = new JSONObject(mJsonParser.toJson(status));
                        JSONObject jsonHeader = getHeaderJSON();
                        jsonMap.put("header", jsonHeader);
                        Timber.d("Message Payload: %s", jsonMap.toString());

                        messages.put(channel, jsonMap);

                        return Task.forResult(messages);
                    }
                })
                .continueWith(new Continuation<LinkedHashMap<String, JSONObject>, Object>() {
                    @Override
                    public Object then(Task<LinkedHashMap<String, JSONObject>> task) throws Exception {
                        if (task.isCompleted()) {
                            LinkedHashMap<String, JSONObject> messages = task.getResult();
                            for (final String channelName : messages.keySet()) {
                            }
                        }
                        return null;
                    }
                });
    }

    public void sendUserVisit(Bundle data) {
        Timber.d("sendUserVisit");
        String uuid = data.getString("uuid");
        final String layerId = data.getString("layerId");
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        // Without a joined activity channel the visit is dropped, not queued.
        if (phoenixChannels == null) {
            Timber.d("sendUserVisit phoenixChannels is null");
            return;
        }

        // The activity channel is keyed by its name formatted with "".
        final Channel phoenixChannel = phoenixChannels.get(Channels.SERVER_ACTIVITY.format(""));
        if (phoenixChannel == null) {
            Timber.d("sendUserVisit phoenixChannels is null");
            return;
        }


        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                ObjectMapper mapper = new ObjectMapper();
                ModelActivity status = ModelActivity.create(uuid, layerId);
                try {
                    JSONObject jsonMap = new JSONObject(mJsonParser.toJson(status));
                    JSONObject jsonHeader = getHeaderJSON();
                    jsonMap.put("header", jsonHeader);
                    Timber.d("Message Payload: %s", jsonMap.toString());
                    // The org.json payload is re-read as a Jackson tree because the channel push
                    // takes a JsonNode.
                    JsonNode actualObj = mapper.readTree(jsonMap.toString());
                    Task.callInBackground(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {


                            // An "ignore" reply is only printed, and "ok" is only logged.
                            phoenixChannel.push("message", actualObj).receive("ignore", new IMessageCallback() {
                                @Override
                                public void onMessage(Envelope envelope) {

                                    System.out.println("IGNORE");

                                }
                            })
                                    .receive("ok", new IMessageCallback() {
                                        @Override
                                        public void onMessage(Envelope envelope) {
                                            Timber.d("onMessage: sendUserVisit");
                                        }
                                    });
                            return null;

                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;

            }
        });

    }

    public Task<Conversation> findConversationAsync(final String uuid, final String layerId) {
        final ConversationManager manager = ConversationManager.getInstance();
        return Task.callInBackground(new Callable<Conversation>() {
            @Override
            public Conversation call() throws Exception {
                // This looks up an individual or group conversation by uuid and layer id. A
                // missing one throws, so the returned task faults instead of yielding null.
                Conversation conversation = manager.getConversation(uuid, layerId);	//Get individual conversation or group conversation
                if(conversation == null) {
                    throw new RuntimeException(String.format("Conversation is NULL for UUID: %s and LayerId: %s", uuid, layerId));
                }
                return conversation;
            }
        });
    }


    public void updateBadgeOrNotifications(ModelMessage message) {
        String conversation_uuid = message.getConversation().getUuid();
        // mode false means a one-to-one conversation. Its server uuid is mapped to the local uuid,
        // because client registrations are looked up by local uuid. A local conversation must
        // exist for that server uuid.
        if(!message.getConversation().mode){
            Conversation tempConv = ConversationManager.getInstance().getConversationByServerConvUUID(conversation_uuid);
            conversation_uuid = tempConv.getUuid();
        }
        if(!isClientConnected(conversation_uuid)){
            if(isClientConnected("**") && mClients.size() == 1) {
            }
            ModelMessage.NodeData data = message.getPnGcm().data;

            // With no bound clients the message is shown as a system notification. Otherwise it is
            // shown in-app.
            if (noClientConnected()) {
                // Show as alert
                NotificationDisplayManager.getInstance().displayNotification(data.title, data.summary, message);
            } else {
                NotificationDisplayManager.getInstance().displayInAppNotification(data.title, data.summary, message);
            }
        }
    }

    public void sendMessageAck(final Bundle data) {
        Task.callInBackground(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                Timber.d(">>> Sending Message Ack: %s", data);
                String msgUuid = data.getString("msgUuid");
                String layerId = data.getString("layerId");
                String self_first_name = data.getString("firstName");
                String self_last_name = data.getString("lastName");

                // The ack is published only when the message, its conversation and a non-empty
                // member list are all found locally. Otherwise it is logged or silently dropped.
                if (msgUuid != null) {
                    ChatMessage msg = ConversationManager.getInstance().getMessageByUuid(msgUuid);
                    if(msg != null) {
                        Conversation c = msg.getConversation();
                        if (c != null) {
                            List<Member> members = c.getMembersAsList();
                            if (members != null && !members.isEmpty()) {
                                ModelAck ack = ModelAck.create(msgUuid, layerId, self_first_name, self_last_name);
                                try {
                                    JSONObject jsonData = new JSONObject(mJsonParser.toJson(ack));
                                    // The top-level "user" node is left out of the published
                                    // payload.
                                    jsonData.remove("user");
                                    // The result is discarded. The call only makes a payload that
                                    // lacks read_ack or read_at throw JSONException, which is
                                    // caught below, so no ack is published.
                                    jsonData.getJSONObject("read_ack").getString("read_at");
                                    // message_uuid is dropped because the message is sent instead
                                    // as the nested "message" object built below, which carries
                                    // the uuid.
                                    jsonData.getJSONObject("read_ack").remove("message_uuid");
                                    // Epoch millis do not depend on the calendar's zone. The
                                    // stored time difference is subtracted, and the result is sent
                                    // as seconds with a fraction. For example, 1,000,123,456 ms
                                    // with a difference of 2,000 gives 1,000,121,456 ms, sent as
                                    // 1000121.456.
                                    long now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
                                    now -= PrefHelper.getTimeDifference();
                                    double timeStamp = now / 1000.0;
                                    // The timestamp from the parsed ack is replaced with the
                                    // seconds value computed above.
                                    jsonData.getJSONObject("read_ack").remove("read_at");
                                    jsonData.getJSONObject("read_ack").put("read_at", timeStamp);
                                    JSONObject jsonMessage = new JSONObject();
                                    jsonMessage.put("uuid", msg.getUuid());
                                    JSONObject jsonUser = new JSONObject();

                                    if (msg.getContact() != null && msg.getContact().getLayerId() != null) {
                                        jsonUser.put("layer_id", msg.getContact().getLayerId());
                                    }
                                    jsonMessage.put("user", jsonUser);
                                    // Groups are addressed by their local uuid and one-to-one
                                    // conversations by their server uuid. The typing status above
                                    // follows the same rule.
                                    jsonMessage.put("conversation_uuid", c.isGroup() ? c.getUuid() : c.getServerConvUuid());
                                    jsonData.getJSONObject("read_ack").put("message", jsonMessage);
                                    JSONObject jsonHeader = getHeaderJSON();
                                    jsonData.put("header", jsonHeader);


                                    Timber.d("READ_ACKS %s", jsonData.toString());
                                    publishMessageAck(Channels.SERVER_READ_ACKS.format(""), jsonData.toString(), 0);
                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                    LogUtils.crashlyticsLog(e);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    LogUtils.crashlyticsLog(e);
                                }
                            }
                        } else {
                            Timber.d(">>> Send Message Ack ------- Empty conversation for msg :" + msg);
                        }
                    } else {
                        Timber.d(">>> Got empty message looking up with msg uuid : " + msgUuid);
                    }
                }
                return null;
            }

        });


    }

    /**
     * Publishes a read ack on the server read-acks channel.
     *
     * @param layerId       value formatted into the read-acks channel name
     * @param json          the ack payload
     * @param transactionId id of a previously stored failed ack, or 0 or less to store a new one
     */
    public void publishMessageAck(final String layerId, final String json, long transactionId) {
        Timber.d(">>> Publishing the Message Ack...");
        try {
            final String channel = Channels.SERVER_READ_ACKS.format(layerId);
            LogUtils.crashlyticsLog(">>> Publishing the ack on channel: " + channel);
            Timber.d(">>> Message Payload: %s", json);
            if (phoenixChannels != null) {
                final Channel phoenixChannel = phoenixChannels.get(channel);
                if (phoenixChannel != null) {
                    if (phoenixChannel.canPush()) {


                        ObjectMapper mapper = new ObjectMapper();
                        try {
                            JsonNode actualObj = mapper.readTree(json);


                            Task.callInBackground(new Callable<Object>() {
                                @Override
                                public Object call() throws Exception {

                                    // A new ack (transactionId 0 or less) is stored as a failed
                                    // ack before the push, so the payload is already persisted if
                                    // the push never succeeds. A retry passes its existing id, so
                                    // no second row is stored. Both reply callbacks get this id.
                                    final long failedTransactionId = transactionId <= 0 ?  ConversationManager.getInstance().storeFailedMessageAck(layerId, json) : transactionId;
                                    // A reply with a null status is sent down the same error path
                                    // as a failed publish, using the stored id.
                                    phoenixChannel.push("message", actualObj).receive(null, new IMessageCallback() {
                                        @Override
                                        public void onMessage(Envelope envelope) {
                                            new PublishMessageAckCallback(layerId,json,failedTransactionId).errorCallback(null,null);
                                        }
                                    })
                                            .receive("ok", new PublishMessageAckCallback(layerId, json, failedTransactionId));
                                    return null;
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }



                        return;
                    }
                }
            }
            // This is reached when the channel map is null, the read-acks channel is not joined,
            // or it cannot push. The error path then gets the caller's transactionId unchanged,
            // which is 0 or less for a new ack.
            new PublishMessageAckCallback(layerId,json,transactionId).errorCallback(null,null);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.crashlyticsLog(e);
        }
    }

    /**
     * Returns the saved pair, or null for a duplicate, a missing conversation node or any
     * exception.
     */
    protected SavedMessage saveChatMessage(String message) {
        try {
            ModelMessage msg = mJsonParser.fromJson(message, ModelMessage.class);
            // Messages are deduplicated by uuid. A repeat is skipped and returns null without
            // sending a second delivery ack.
            if (!messageExists(msg.getMessage().uuid)) {
                // The delivery ack is saved and sent before the message itself is stored. It has
                // already been sent if conv is null or saving fails below.
                sendDeliveryAck(saveDeliveryAck(msg.getMessage().uuid, 0));
                ConversationManager conversationManager = ConversationManager.getInstance();
                MessageSender sender = MessageSender.create(msg);
                String content = msg.getMessageContent();
                NodeConversation conv = msg.getConversation();
                // With no conversation node, nothing is saved and null is returned from the end of
                // the method.
                if(conv != null) {
                    String convUuid = conv.getUuid();
                    boolean isGroup = conv.mode;
                    Timber.d("^^^ isGroup: %s", isGroup);
                    MessageHistoryManager.AttachmentHolder attachmentHolder = MessageHistoryManager.convert(msg.getContentType(), Lists.newArrayList(msg.getAttachments())); //Tells whether there are attachments such as a contact vCard
                    MessageHistoryManager.getInstance().addContactsIfRequired(attachmentHolder.contacts);
                    ChatMessage message1;
                    Timber.d("AMS: Created At: " + msg.getPnNative().message.createdAt);
                    // BigDecimal plus Locale.ENGLISH always yields a '.' decimal separator,
                    // whatever the device locale, and keeps three decimals rounded half up. For
                    // example, 1700000000.1236 is formatted as "1700000000.124".
                    BigDecimal decimal = new BigDecimal(msg.getPnNative().message.createdAt);
                    Date createdAtInUTC = Utils.toDateWithMillis(String.format(Locale.ENGLISH, "%.3f", decimal));

                    Timber.d("Created At: %s", createdAtInUTC);
                    if (!isGroup) {
                        message1 = conversationManager.saveMessageIncoming(sender, msg.getMessageContent(), msg.getContentType(), !attachmentHolder.attachments.isEmpty(), attachmentHolder.attachments, msg.getConversationSecret(), msg.getMessageExpiresIn(), convUuid, msg.getMessage().getUuid(), createdAtInUTC,false,msg.getMessage().externalSource); //attachmentHolder.attachments are list of Message attachments..
                        Timber.d("message----->" + message1);
                    } else {
                        message1 = conversationManager.saveMessageIncomingGroup(conv.getUuid(), conv.getName(), content, msg.getContentType(), sender, !attachmentHolder.attachments.isEmpty(), attachmentHolder.attachments, msg.getMessage().getUuid(), createdAtInUTC,false);
                    }
                    if (message1 != null) {
                        Timber.d("Saved Message: %s", message1.toString());
                        Conversation conversation = ConversationManager.getInstance().updateLastMessageForConversation(message1.getConversation().getId()); //Update last message conversations only
                        if (conversation != null) {
                            Timber.d("reloaded conversation: %s", conversation.getConvName());
                            EventBus.getDefault().post(new ConversationItemAdapter.ConversationUpdatedEvent(conversation));
                        }
                    }
                    // Acks already stored for this message uuid are replayed as read acks and then
                    // deleted, so each is applied once. When any exist, no unread notification is
                    // added.
                    List<TempAck> tempAcks = ConversationManager.getInstance().getTempAcksForMessage(msg.getMessage().uuid);
                    if (tempAcks != null && tempAcks.size() > 0) {
                        Timber.d("Temp acks found");
                        MessageAcknowledHandler handler = new MessageAcknowledHandler();
                        for (TempAck ack : tempAcks) {
                            handler.handle(ack.getPayload(), "read_ack");
                        }
                        ConversationManager.getInstance().deleteTempAcksForMessage(msg.getMessage().uuid);
                    } else {
                        Timber.d("No Temp acks found.. adding to unread notification");

                        if (msg.getPnGcm() != null) {
                            String title = msg.getPnGcm().data.title;
                            String summary = msg.getPnGcm().data.summary;
                            ModelMessage.PnNative pnNative = msg.getPnGcm().data.gcmNative;
                            NotificationDisplayManager.getInstance().addUnreadNotification(title, summary, pnNative);
                        } else {
                            LogUtils.crashlyticsLog(AlrerelMessengerService.class.getSimpleName(), msg+"");
                            LogUtils.crashlyticsLog(new Exception("PnGcm Missing"));
                        }

                        // Messages are counted separately depending on whether any activity is
                        // running.
                        if (AbstractBaseActivity.runningActivitiesCount == 0) {
                            PrefHelper.increaseBG_PUBNUB_MessageCount();
                        } else {
                            PrefHelper.increaseFG_PUBNUB_messageCount();

                        }
                    }
                    // chatMessage is null here when the save call returned null.
                    SavedMessage savedMessage = new SavedMessage(conv, message1);
                    return savedMessage;
                }
            }else{
                LogUtils.crashlyticsLog(this.getClass().getName(), "Message exists. Skipping");
                return null;
            }
        }catch (Exception ex)
        {
            LogUtils.crashlyticsLog(this.getClass().getName(), "Unable to process message");
            LogUtils.crashlyticsLog(ex);
        }
        return null;
    }

    /*-------------------------PUBNUB MESSAGE HANDLER----------------------------------*/

    class ConversationUpdatedEvent implements PubnubEventHandler {

        @Override
        public void handle(String message, String channel) {
            // The conversation details are stored before the broadcasts, so receivers read the
            // updated data.
            ModelConversationUpdated convUpdated = mJsonParser.fromJson(message, ModelConversationUpdated.class);
            Timber.d("Parsed Message ConversationUpdatedEvent: %s", mJsonParser.toJson(convUpdated));
            ConversationManager.getInstance().updateConversationDetails(convUpdated, false);

            // A generic message-received broadcast goes out first. A local broadcast then carries
            // the conversation uuid, title and description.
            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());
            Intent i = new Intent(IntentFactory.conversationUpdated());
            i.putExtra("conv_uuid", convUpdated.getConversation().getUuid());
            i.putExtra("title", convUpdated.getConversation().getName());
            i.putExtra("description", convUpdated.getConversation().getDescription());
            LocalBroadcastManager.getInstance(AlrerelMessengerService.this).sendBroadcast(i);
        }
    }

}
