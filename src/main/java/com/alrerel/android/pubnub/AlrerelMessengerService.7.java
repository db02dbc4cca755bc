package com.alrerel.android.pubnub;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.util.Log;
import bolts.Continuation;
import bolts.Task;

import channels.Channel;
import channels.Envelope;
import channels.IMessageCallback;
import channels.Socket;
import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.contacts.DeviceContactsObserver;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.events.NetworkDownEvent;
import com.alrerel.android.events.NetworkUpEvent;
import com.alrerel.android.events.NotifyIncomingMessageEvent;
import com.alrerel.android.events.UpdateAckEvent;
import com.alrerel.android.gcm.RegisterGcmIntentService;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.common.FailedTransaction;
import com.alrerel.android.persist.db.common.TempAck;
import com.alrerel.android.persist.db.common.UnreadNotification;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.pubnub.json.NodeConversation;
import com.alrerel.android.receiver.ConnectivityChangeObserver;
import com.alrerel.android.receiver.PollAlarmReceiver;
import com.alrerel.android.request.model.DeliveryAckRequest;
import com.alrerel.android.utils.BundleBuilder;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Maps;
import com.alrerel.android.utils.PollUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import de.greenrobot.event.EventBus;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A sticky service that holds the Phoenix socket, sends incoming JSON to handlers by key, sends
 * delivery acks and retries failed transactions.
 */
public class AlrerelMessengerService extends Service {
    protected void reloadContactsAndNotifyUi() {
        ContactsController.instance().loadCompanyContactsFromDB();
        ContactsController.instance().loadContactsFromDB();
        // The contact loads above run on the caller's thread. The two broadcasts are posted to the
        // UI thread 4000 ms later.
        AlrerelApp.runOnUiThreadWithDelay(new Runnable() {
            @Override
            public void run() {
                // Reload contacts UI
                Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.contactJoined());
                Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());
            }
        }, 4000L);
    }
    /**
     * Static, so the handler registrations are shared by every instance of the service. The keys
     * are top-level JSON keys for sJsonModelMap and event_type values for sJsonEventMap.
     */
    private static Map<String, PubnubMessageHandler> sJsonModelMap = Maps.newHashMap();
    private static Map<String, PubnubEventHandler> sJsonEventMap = Maps.newHashMap();
    private ObjectMapper mapper = new ObjectMapper();
    private boolean phoenixLogEnabled = true;
    /**
     * Volatile because background tasks read this map while another thread may replace it.
     */
    private volatile Map<String, Channel> phoenixChannels;
    private boolean isNoConnectivity = false;
    private boolean isPubnubShutDown = false;
    /* Websocket Client fields */
    private Socket phoenixWebSocket;
    private String webSocketUrl;
    /**
     * Set on every start command and cleared in onDestroy.
     */
    public static AtomicBoolean running = new AtomicBoolean(false);
    private ConnectivityObserver mConnectivityBroadRec;
    private DeviceContactsObserver mContactObserver;
    public static class PhoenixLogEnableEvent {
        public boolean logEnabled = false;
    }

    public static class DisconnectPhoenixEvent { }
    public static class ReconnectPhoenixEvent { }

    private void retryFailedDeliveryAcks() {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    List<DeliveryAckRequest.DeliveryAckModel> failedDeliveryAcks =
                            DBHelper.getAllByFieldValue("delivered", false, DeliveryAckRequest.DeliveryAckModel.class);
                    // A null or empty result sends nothing.
                    if (failedDeliveryAcks != null && failedDeliveryAcks.size() > 0)
                        sendDeliveryAckList(failedDeliveryAcks);
                } catch (SQLException e) {

                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Returns the model even when the insert fails. In that case the row is not stored, and
     * retryFailedDeliveryAcks will never pick it up.
     */
    public static DeliveryAckRequest.DeliveryAckModel saveDeliveryAck(String messageUUID, int type) {
        DeliveryAckRequest.DeliveryAckModel deliveryAckModel = new DeliveryAckRequest.DeliveryAckModel(messageUUID, type);
        try {
            DBHelper.create(deliveryAckModel);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return deliveryAckModel;
    }


    public void onEvent(final DeliveryAckRequest.DeliveryAckModel deliveryAckModel) {
        sendDeliveryAck(deliveryAckModel);
    }

    private void sendDeliveryAck(DeliveryAckRequest.DeliveryAckModel deliveryAckModel) {
        if(phoenixChannels != null) {
            final Channel phoenixChannel = phoenixChannels.get(Channels.SERVER_DELIVERY_ACKS.format(""));
            // When the channel is missing or cannot push, nothing is sent. The saved row keeps
            // delivered false and waits for retryFailedDeliveryAcks.
            if (phoenixChannel != null && phoenixChannel.canPush()) {
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        ObjectMapper mapper = new ObjectMapper(); // jackson's objectmapper
                        try {
                            DeliveryAckRequest deliveryAckRequest = new DeliveryAckRequest();
                            // Type 0 goes into the message field; any other type goes into the
                            // broadcast field.
                            if (deliveryAckModel.type == 0) {
                                deliveryAckRequest.setMessage(new DeliveryAckRequest.Message(deliveryAckModel.message_uuid, deliveryAckModel.delivered_at));
                            } else {
                                deliveryAckRequest.setBroadcast(new DeliveryAckRequest.Message(deliveryAckModel.message_uuid, deliveryAckModel.delivered_at));
                            }
                            // The request is serialised with mJsonParser and read back as a
                            // Jackson tree, because push takes a JsonNode.
                            JsonNode actualObj = mapper.readTree(mJsonParser.toJson(deliveryAckRequest));
                            // The row is marked delivered only on an "ok" reply. A push that gets
                            // no reply or another status leaves delivered false, so
                            // retryFailedDeliveryAcks sends it again.
                            phoenixChannel.push("message", actualObj).receive("ok", new IMessageCallback() {
                                @Override
                                public void onMessage(Envelope envelope) {
                                    try {
                                        deliveryAckModel.delivered = true;
                                        DBHelper.update(deliveryAckModel);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
            }
        }
    }

    private void sendDeliveryAckList(final List<DeliveryAckRequest.DeliveryAckModel> deliveryAckModels) {
        if(phoenixChannels != null) {
            final Channel phoenixChannel = phoenixChannels.get(Channels.SERVER_DELIVERY_ACKS.format(""));
            if (phoenixChannel != null) {
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        ObjectMapper mapper = new ObjectMapper(); // jackson's objectmapper
                        try {
                            // The try wraps the whole loop, so an IOException on one ack skips
                            // every ack after it in this batch.
                            for(final DeliveryAckRequest.DeliveryAckModel deliveryAckModel: deliveryAckModels) {
                                DeliveryAckRequest deliveryAckRequest = new DeliveryAckRequest();
                                if (deliveryAckModel.type == 0) {
                                    deliveryAckRequest.setMessage(new DeliveryAckRequest.Message(deliveryAckModel.message_uuid, deliveryAckModel.delivered_at));
                                } else {
                                    deliveryAckRequest.setBroadcast(new DeliveryAckRequest.Message(deliveryAckModel.message_uuid, deliveryAckModel.delivered_at));
                                }
                                JsonNode actualObj = mapper.readTree(mJsonParser.toJson(deliveryAckRequest));
                                phoenixChannel.push("message", actualObj).receive("ok", new IMessageCallback() {
                                    @Override
                                    public void onMessage(Envelope envelope) {
                                        try {
                                            deliveryAckModel.delivered = true;
                                            DBHelper.update(deliveryAckModel);
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
            }
        }
    }

    public void onEvent(NotifyIncomingMessageEvent event) {
        notifyIncomingMessage(event.conversation, event.newMessage);
    }


    /**
     * A null conversation is replaced by an empty NodeConversation, so uuid can be null here.
     */
    protected void notifyIncomingMessage(NodeConversation conversation, final ChatMessage newMessage) {
        NodeConversation nodeConversation = Optional.fromNullable(conversation).or(new NodeConversation());
        String uuid = nodeConversation.getUuid();

        //check if a client is bound for this conversation
        boolean isClientConnected = isClientConnected(uuid, newMessage.getConversation().getUuid());
        if (isClientConnected) {
            // When mode is false, the view copy is sent to the client bound to the message's
            // conversation and an UpdateAckEvent follows. When mode is true, the seen update and
            // read ack run in the background while the client gets the message right away.
            if(!(nodeConversation.mode)) {
                try {
                    //notify about the incoming message.
                    ChatMessage chatMessage = ConversationManager.getInstance().getMessageForView(newMessage.getConversation().getUuid(), newMessage.getUuid());
                    // Clients get code 95 with the message as obj on all three paths, so keep them
                    // the same.
                    Message handlerMsg = Message.obtain(null, 95, chatMessage);
                    getClient(newMessage.getConversation().getUuid()).send(handlerMsg);

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                EventBus.getDefault().post(new UpdateAckEvent());
            }else {
                ChatMessage chatMessage = ConversationManager.getInstance().getMessageForView(nodeConversation.getUuid(), newMessage.getUuid());
                Message handlerMsg = Message.obtain(null, 95, chatMessage);
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        Timber.d("Updating the message seen to true");
                        ConversationManager.getInstance().updateMessageSeen(newMessage);
                         return null;
                    }
                }).onSuccess(new Continuation<Object, Object>() {
                    @Override
                    public Object then(Task<Object> task) throws Exception {

                        Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.unreadCountChanged());
                        AlrerelContact self = ContactsManager.getInstance().getSelf(false);
                        Timber.e(">>> Sending Message Ack when the chat screen is open");
                        sendMessageAck(new BundleBuilder()
                                .putString("msgUuid", newMessage.getUuid())
                                .putString("layerId", self.getLayerId())
                                .putString("firstName", self.getFirstName())
                                .putString("lastName", self.getLastName())
                                .build());

                        Dao<UnreadNotification, ?> unreadNotificationDao = DBHelper.getDao(UnreadNotification.class);
                        DeleteBuilder<UnreadNotification, ?> deleteBuilder = unreadNotificationDao.deleteBuilder();
                        deleteBuilder.where().eq("msg_uuid", newMessage.getUuid());
                        deleteBuilder.delete();
                        return null;
                    }
                });

                try {
                    //notify about the incoming message.
                    getClient(uuid).send(handlerMsg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The "**" client listens to every conversation. It gets the message as it arrived,
            // not the copy from getMessageForView.
            boolean isListeningBroadcast = isClientConnected("**");
            if (isListeningBroadcast) {
                //otherwise notify the client listening to all conversations
                Message handlerMsg = Message.obtain(null, 95, newMessage);
                try {
                    getClient("**").send(handlerMsg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public void onEvent(final TempAck tempAck) {
        MessageAcknowledHandler handler = new MessageAcknowledHandler();
        handler.handle(tempAck.getPayload(), "read_ack");

    }

    private void parseAndForward(final String jsonString) {
        try {
            // Parse failures are caught and logged here. A failure inside the handler happens in
            // the background task and is held by that Task instead.
            String key = getHandlerKey(jsonString);
            Timber.e("Found a key : " + key);
            if (key != null) {
                final String finalKey = key;
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        sJsonModelMap.get(finalKey).handle(jsonString, finalKey);
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            LogUtils.crashlyticsLog("MessageHistory Processing", "Failed JSON");
            LogUtils.crashlyticsLog(e);
        }
    }

    /**
     * Returns the first top-level key with a registered handler, in the document order Gson keeps,
     * or null when none match. Input that is not a JSON object throws from getAsJsonObject.
     */
    private String getHandlerKey(String jsonString) {
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(jsonString).getAsJsonObject();

        String foundKey = null;
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            String key = entry.getKey();
            Timber.d("getHandlerKey: " + key);
            if (sJsonModelMap.containsKey(key)) {
                foundKey = key;
                break;
            }
        }

        return foundKey;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running.set(true);
        initPubnub();
        // After a sticky restart the intent is null, so only initPubnub runs.
        if (intent != null) {
            String action = intent.getAction();
            if ("enable_gcm_push_poll_receiver".equals(action)) {
                enablePushNotification();
                // Completing the wakeful intent releases the wake lock its receiver took. Each
                // action must complete through the receiver that started it.
                PollAlarmReceiver.completeWakefulIntent(intent);
            } else if ("enable_gcm_push_connectivity".equals(action)) {
                enablePushNotification();
                ConnectivityChangeObserver.completeWakefulIntent(intent);
            } else {
                try {
                    if(phoenixWebSocket != null) {
                        PollUtils.removeGCMHeartbeatAlarm(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    public void onEventBackgroundThread(PhoenixLogEnableEvent phoenixLogEnableEvent) {
        phoenixLogEnabled = phoenixLogEnableEvent.logEnabled;
    }

    /**
     * The endpoint is replaced before disconnecting, and only ReconnectPhoenixEvent puts
     * webSocketUrl back.
     */
    public void onEventBackgroundThread(DisconnectPhoenixEvent disconnectPhoenixEvent) {
        if (phoenixWebSocket != null) {
            phoenixWebSocket.setEndpointUri("");
            try {
                phoenixWebSocket.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing if the socket was never created. Otherwise it restores the endpoint, then
     * leaves and rejoins the channels.
     */
    public void onEventBackgroundThread(ReconnectPhoenixEvent reconnectPhoenixEvent) {
        if (phoenixWebSocket != null) {
            phoenixWebSocket.setEndpointUri(webSocketUrl);
            leaveAndRejoinChannels();
        }
    }

    @Override
    public void onDestroy() {
        //register for push when there is no GCM registration id yet
        enablePushNotification();
        // stopPubnub runs in the background, so it can finish after running is false and
        // super.onDestroy has returned.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                stopPubnub();
                return null;
            }
        });

        if (mContactObserver != null) {
            mContactObserver.stop();
            mContactObserver = null;
        }
        // The receiver is unregistered only when it was registered, because unregistering an
        // unknown receiver throws.
        if(mConnectivityBroadRec != null)
            unregisterReceiver(mConnectivityBroadRec);
        EventBus.getDefault().unregister(this);
        running.set(false);
        super.onDestroy();
    }

    private void enablePushNotification() {
        String gcmRegistrationId = PrefHelper.getGCMRegistrationId();
        // Registration is queued only while no GCM id is stored. The job id comes from resources,
        // and every enqueue for this service must use that same id.
        if(TextUtils.isEmpty(gcmRegistrationId)) {
            try {
                Intent intent = new Intent();
                ComponentName comp = new ComponentName(getPackageName(), RegisterGcmIntentService.class.getName());
                intent.setComponent(comp);
                JobIntentService.enqueueWork(this, comp,
                        getResources().getInteger(com.alrerel.android.R.integer.register_gcm_service), intent);
            } catch (Exception e) {
                Log.e("AlrerelMessengerService", "Exception while starring service", e);
            }

        }
    }

    private void stopPubnub() {
        if(phoenixWebSocket != null) {
            try {
                phoenixWebSocket.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Set even when the socket is null or disconnect throws.
        isPubnubShutDown = true;
    }

    /*
     Dispatches a control message to the handler registered for its event_type
      */
    private void parseAndForwardControl(final String jsonString) {
        JsonParser parser = new JsonParser();
        final JsonObject jsonObject = parser.parse(jsonString).getAsJsonObject();
        if (jsonObject.has("event_type")) {
            Timber.d("Found a key : event_type");
            final String value = jsonObject.get("event_type").getAsString();
            Timber.d("Found a value : " + value);
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    sJsonEventMap.get(value).handle(jsonString, "event_type");
                    return null;
                }
            });
        }
    }

    /**
     * Parse and log the request message, we dont want to crash the app if some prob
     *
     * @param message object
     */
    private void messageLog(String chanel, Object message) {
        try {
            if (message instanceof JSONObject) {
                JSONObject obj = (JSONObject) message;
                Timber.d("Received msg json object  : %s : %s ", chanel, obj.toString());
            } else if (message instanceof String) {
                String obj = (String) message;
                Timber.d("Received msg string : %s : %s ", chanel, obj);
            } else if (message instanceof JSONArray) {
                JSONArray obj = (JSONArray) message;
                Timber.d("Received msg array : %s : %s ", chanel, obj.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onEventMainThread(NetworkUpEvent event) {
        Timber.d("Network up event");
    }

    public void onEventMainThread(NetworkDownEvent event) {

    }

    public void onEventMainThread(ChatMessage msg) {
        retryMessageSend(msg);
    }

    private void retryFailedTransactions() {
        // Skipped entirely while there is no connectivity.
        if (!isNoConnectivity) {
            Task.callInBackground(new Callable<List<Conversation>>() {
                @Override
                public List<Conversation> call() throws Exception {
                    return DBHelper.getConvesationsForUnsentMessages();
                }
            }).continueWithTask(new Continuation<List<Conversation>, Task<Void>>() {
                @Override
                public Task<Void> then(Task<List<Conversation>> task) throws Exception {
                    if (!task.isFaulted()) {
                        List<Conversation> conversations = task.getResult();
                        Timber.d("!!! Conversations: %s", conversations);

                        for (Conversation conversation : conversations) {
                            ConversationManager.getInstance().storeFailedMessage(conversation);
                        }

                    } else {
                        Timber.e("!!! Error: ", task.getError());
                    }

                    return null;
                }
            }).continueWith(new Continuation<Void, Object>() {
                @Override
                public Object then(Task<Void> task) throws Exception {
                    processFailedTransactions();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    private void processFailedTransactions() {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                processFailedTransactionsThreadSafe();
                return null;
            }
        });
    }

    /**
     * Synchronized so overlapping calls never walk the failed-transaction list at the same time.
     * Conversation entries are chained on newTask, so each waits for the one before it, while
     * MESSAGE_ACK entries are published at once outside the chain.
     */
    private synchronized void processFailedTransactionsThreadSafe() {
        Timber.d("!!! Processing failed Transactions...");
        final List<FailedTransaction> transactions = ConversationManager.getInstance().getFailedTransactions();
        Timber.e("!!! Transactions Count: %s", transactions.size());
        Task<Object> newTask = Task.forResult(null);
        final ConversationManager convManager = ConversationManager.getInstance();

        for (final FailedTransaction model : transactions) {
            Timber.d("#@# Publishing failed transaction process event");
            // Posted with false before each transaction is handled. In this method, the matching
            // post with true happens only when the conversation row is gone.
            EventBus.getDefault().post(new MessagePollService.ProcessingEvent("FailedTransaction",
                    model.getId(), false));
            switch (model.getType()) {
                case MESSAGE_ACK:
                    Timber.d("!!! Message Ack");
                    publishMessageAck(model.getUuid(), model.getPayload(), model.getId());
                    break;
                case CONVERSATION:
                    Timber.d("!!! Conversation case");
                    newTask = newTask.continueWithTask(

                            new Continuation<Object, Task<Object>>() {
                                @Override
                                public Task<Object> then(Task<Object> objectTask) throws Exception {
                                    Timber.d("!!! Continuing with conversation task");
                                    final Task<Object>.TaskCompletionSource completedTask = Task.create();

                                    // The payload holds the conversation id as a decimal string. A
                                    // non-numeric payload throws NumberFormatException, which
                                    // faults this step and is logged below.
                                    final long convId = Long.parseLong(model.getPayload());
                                    Timber.d("!!! Conv Id: %s", convId);
                                    try {
                                        final Conversation conversation =
                                                DBHelper.getById(convId, Conversation.class);

                                        // The conversation row no longer exists, so its failed
                                        // transaction is cleared and reported as done. The result
                                        // is null, and that null is what
                                        // retryMessageSendForConversation receives.
                                        if (conversation == null) {
                                            Timber.d("!!! deleting conversation..");
                                            convManager.clearFailedTransaction(model.getId());
                                            EventBus.getDefault().post(new MessagePollService.ProcessingEvent("FailedTransaction",
                                                    model.getId(), true));
                                            completedTask.setResult(null);
                                        } else {
                                            Timber.d("!!! Processing conversation: %s", conversation);

                                            if (conversation.isSynced()) {
                                                completedTask.setResult(conversation);
                                            } else {
                                                completedTask.setResult(conversation);

                                                Timber.d("!!! Creating Server conversation...");
                                                AlrerelMessengerService.this.createServerConversation(conversation)
                                                        .continueWith(new Continuation<Conversation, Object>() {
                                                            @Override
                                                            public Object then(Task<Conversation> conversationTask) throws Exception {
                                                                Timber.d("!!! Server conversation created");

                                                                if (conversationTask.isFaulted()) {
                                                                    throw conversationTask.getError();
                                                                } else {
                                                                    completedTask.setResult(conversation);
                                                                }

                                                                return null;
                                                            }
                                                        });
                                            }
                                        }
                                    } catch (SQLException sqe) {
                                        sqe.printStackTrace();
                                    }

                                    return completedTask.getTask();
                                }
                            }).continueWith(new Continuation<Object, Object>() {
                        @Override
                        public Object then(Task<Object> objectTask) throws Exception {
                            if (!objectTask.isFaulted()) {
                                final Conversation conversation = (Conversation) objectTask.getResult();
                                Timber.d("!!! Retrying message sending for conversation: %s", conversation);
                                retryMessageSendForConversation(conversation);
                            } else {
                                Timber.e("!!! Exception", objectTask.getError());
                            }
                            return null;
                        }
                    });
                    break;
            }
        }
    }

}
