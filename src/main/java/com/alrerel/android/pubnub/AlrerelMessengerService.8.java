package com.alrerel.android.pubnub;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import bolts.Continuation;
import bolts.Task;
import channels.Envelope;
import channels.IMessageCallback;
import channels.Socket;
import com.alrerel.android.bots.BotsManager;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.events.NetworkDownEvent;
import com.alrerel.android.events.NetworkUpEvent;
import com.alrerel.android.network.response.model.CompanySettings;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.bots.Bot;
import com.alrerel.android.persist.db.broadcasts.BroadcastCard;
import com.alrerel.android.persist.db.common.FailedTransaction;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.pubnub.json.MeChannelMessage;
import com.alrerel.android.pubnub.json.ModelCompanySettings;
import com.alrerel.android.pubnub.json.ModelPresence;
import com.alrerel.android.pubnub.json.bot.ModelBotActionsAdded;
import com.alrerel.android.pubnub.json.bot.ModelBotActionsRemoved;
import com.alrerel.android.pubnub.json.bot.ModelBotActionsUpdated;
import com.alrerel.android.pubnub.json.bot.ModelBotDisabled;
import com.alrerel.android.pubnub.json.bot.ModelBotEnabled;
import com.alrerel.android.pubnub.json.bot.ModelBotUpdated;
import com.alrerel.android.utils.Connectivity;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Maps;
import com.alrerel.android.utils.PrefHelper;
import com.google.common.reflect.TypeToken;
import com.google.gson.JsonParseException;

import de.greenrobot.event.EventBus;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class AlrerelMessengerService extends Service {

    /**
     * Presence handlers keyed by the top-level keys of a presence payload. PresenceCallback calls
     * only the handlers whose key appears in the payload; keys with no entry here are ignored.
     */
    private static Map<String, PubnubMessageHandler> sJsonModelMap = Maps.newHashMap();

     /**
      * May be null. Every use in this class checks for null first, and a null socket is treated as
      * "nothing to rejoin or disconnect".
      */
     private Socket phoenixWebSocket;
     private boolean isNoConnectivity = false;



    /**
     * Retries only the first failed message of the conversation per call. When none is left, the
     * conversation's failed transaction is cleared. A null conversation does nothing.
     */
    public void retryMessageSendForConversation(Conversation conversation) {
        if (conversation != null) {
            final ConversationManager manager = ConversationManager.getInstance();
            Task.callInBackground(new Callable<ChatMessage>() {
                @Override
                public ChatMessage call() throws Exception {
                    Timber.d("!!! Finding first failed message");
                    return manager.getFirstFailedMessage(conversation.getId());
                }
            }).onSuccessTask(new Continuation<ChatMessage, Task<ChatMessage>>() {
                public Task<ChatMessage> then(Task<ChatMessage> dataTask) throws Exception {
                    ChatMessage message = dataTask.getResult();
                    if (message == null) {
                        Timber.d("Removing the conversation: %s", conversation.getUuid());
                        // Read the transaction before clearing it, so its id is still available
                        // for the ProcessingEvent posted below.
                        FailedTransaction transaction=ConversationManager.getInstance().getFailedTransaction(conversation);
                        manager.clearFailedTransaction(conversation.getUuid());
                        if(transaction!=null) {
                            EventBus.getDefault().post(new MessagePollService.ProcessingEvent("FailedTransaction",transaction.getId(),true));
                        }
                        return null;
                    } else {
                        Timber.d("!!! Chat Message to Retry: %s", message);
                        return Task.forResult(message);
                    }
                }
            }).onSuccess(new Continuation<ChatMessage, Object>() {
                @Override
                public Object then(Task<ChatMessage> dataTask) throws Exception {
                    ChatMessage message = dataTask.getResult();
                    // Only messages whose sent state is 0 or 2 are retried. A message in any other
                    // state is left as it is.
                    if (message != null && (message.getSent() == 2 || message.getSent() == 0)) {
                        Timber.d("!!! Retrying failed message...%s", message);
                        retryMessageSend(message);
                    }
                    return null;
                }
            });
        }
    }

    private ChatMessage saveMessageGroupFromMeChannel(MeChannelMessage model, boolean hasAttachments, List<Attachment> attachments) {
        MeChannelMessage.Conversation conversationObject = model.getMessage().getConversation();
        MeChannelMessage.Message msgObject = model.getMessage();
        ContactsManager contactsManager = ContactsManager.getInstance();
        ConversationManager conversationManager = ConversationManager.getInstance();
        Conversation conv = conversationManager
                .saveMessageGroupChatFromMeChannel(conversationObject.getUuid(), contactsManager.getSelf(true), msgObject
                        .getContent(), msgObject.getContentType(), hasAttachments, attachments, msgObject
                        .getUuid(), true, "", "", model.getMessage().getCreatedAtDate());
        // Returns the conversation's latest message, which is the one just saved only if nothing
        // newer was stored in between.
        ChatMessage chatMessage = conversationManager.getLastMessage(conv.getUuid());
        return chatMessage;
    }

    class TypingCallback extends PubnubCallback {

        @Override public void errorCallback(String channel, Error pubnubError) {
            super.errorCallback(channel, pubnubError);
        }

        @Override public void reconnectCallback(String s, Object o) {
            Timber.d("===> Pubnub %s re connected; message received: %s", s, o);
        }

        /**
         * Time tokens from the typing channel are not kept.
         */
        @Override public void storeTimeToken(String timeToken) {

        }
    }

    private void subscribeTypingStatus() {
    }

    private void unSubscribeTypingStatus() {
    }

    class BroadcastCallback extends PubnubCallback {
        @Override public void successCallback(String channel, Object message, String timetoken) {
            super.successCallback(channel, message, timetoken);
        }

        @Override public void errorCallback(String channel, Error pubnubError) {
            super.errorCallback(channel, pubnubError);
        }

        @Override public void reconnectCallback(String s, Object o) {
            super.reconnectCallback(s, o);
        }

        /**
         * Broadcast tokens are stored apart from the me and control tokens, so each channel keeps
         * its own position.
         */
        @Override public void storeTimeToken(String timeToken) {
            PrefHelper.storeBroadcastLastTimeToken(timeToken);
        }
    }

    /**
     * Returns false when the lookup throws, so a database error looks the same as "not stored
     * yet".
     */
    private boolean messageExists(String uuid) {
        boolean isExist = false;
        try {
            ChatMessage message = DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class);
            if (message != null) {
                isExist = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExist;
    }

    private boolean broadcastCardExists(String uuid) {
        boolean isExist = false;
        try {
            BroadcastCard broadcastCard = DBHelper.getByFieldValue("uuid", uuid, BroadcastCard.class);
            if (broadcastCard != null) {
                isExist = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExist;
    }

    // Stores the difference between local time and the server time token (first 13 digits are millis)
    private void updateTimeDifference(String timetoken) {
        long userTime = System.currentTimeMillis();
        try {
            long serverTimeInMillis = Long.parseLong(timetoken.substring(0, 13));
            long timeDifference = userTime - serverTimeInMillis;
            PrefHelper.storeTimeDifference(timeDifference);
        } catch (Exception e) {
            LogUtils.crashlyticsLog(e);
        }
    }

    class MeCallback extends PubnubCallback {

        @Override public void successCallback(String channel, Object message, String timetoken) {
            super.successCallback(channel, message, timetoken);
        }

        @Override public void errorCallback(String channel, Error pubnubError) {
            super.errorCallback(channel, pubnubError);
        }

        @Override public void reconnectCallback(String channel, Object message) {
            super.reconnectCallback(channel, message);
        }

        @Override public void storeTimeToken(String timeToken) {
            PrefHelper.storeLastTimeMeToken(String.valueOf(timeToken));
        }
    }

    class ControlCallback extends PubnubCallback implements IMessageCallback {

        @Override public void onMessage(Envelope envelope) {
            // Control messages arriving through the socket carry no server token, so local millis
            // times 1000 is stored instead, e.g. 1234 ms becomes "1234000".
            String timetoken =(System.currentTimeMillis()*1000L)+"";
            try {
                // Only JsonParseException is caught. Any other exception skips storeTimeToken
                // below.
                parseAndForwardControl(envelope.getPayload().toString());
            } catch (JsonParseException jpe) {
                jpe.printStackTrace();
            }
            // Stored whether or not the payload parsed.
            storeTimeToken(timetoken);
        }

        @Override public void successCallback(String channel, Object message, String timetoken) {
            Timber.d("Control Message Received Channel...: %s at time %s", channel, timetoken);
            Timber.d("Message Received...: %s", message.toString());
            String json = message.toString();
            try {
                parseAndForwardControl(json);
            } catch (JsonParseException jpe) {
                jpe.printStackTrace();
            }
            // The server token is stored even when parsing failed.
            storeTimeToken(timetoken);
        }
        @Override public void errorCallback(String channel, Error pubnubError) {
            super.errorCallback(channel, pubnubError);
        }

        @Override public void reconnectCallback(String s, Object o) {
            Timber.d("===> Pubnub %s re connected; message received: %s", s, o);
        }

        @Override public void storeTimeToken(String timeToken) {
            PrefHelper.storeControlLastTimeToken(timeToken);
        }
    }

    class CompanySettingsEvent implements PubnubEventHandler {

        @Override
        public void handle(String message, String channelName) {
            ModelCompanySettings modelCompanySettings = mJsonParser.fromJson(message, ModelCompanySettings.class);
            Timber.d("Parsed Message ModelCompanySettings: %s", mJsonParser.toJson(modelCompanySettings));
            // The whole model is stored first. The separate flags below are updated only when the
            // payload carries a settings object.
            PrefHelper.setCompanySettings(modelCompanySettings);
            CompanySettings settings = modelCompanySettings.getCompany().getSettings();
            if (settings != null) {
                PrefHelper.setShouldHideCalendarFeature(settings.hideCalendar);
                PrefHelper.setShouldHideCompanyPhoneNumber(settings.hideCompanyNumbers);
                PrefHelper.setShouldSyncDeviceContacts(settings.syncDeviceContacts);
                PrefHelper.setisAppLockPinEnabled(settings.appLockEnabled);
                PrefHelper.setUseInternalStorage(settings.useInternalStorage);
                PrefHelper.blockRootedDevices(settings.blockRootedDevices);
            }
        }
    }

    class BotActionsUpdatedEvent implements PubnubEventHandler {
        @Override
        public void handle(String message, String channelName) {
            ModelBotActionsUpdated modelBotActionsUpdated = mJsonParser.fromJson(message, ModelBotActionsUpdated.class);
            Timber.d("Parsed Message ModelBotActionsUpdated: %s", mJsonParser.toJson(modelBotActionsUpdated));
            // The action change is applied before the bot is read back, so the posted event
            // carries the updated bot.
            BotsManager.getInstance().updateBotAction(modelBotActionsUpdated);
            Bot bot = BotsManager.getInstance().getBotByUuid(modelBotActionsUpdated.getBot().getUuid());
            EventBus.getDefault().post(new com.alrerel.android.events.bot.BotActionsUpdatedEvent(bot));
        }
    }

    class BotActionsRemovedEvent implements PubnubEventHandler {
        @Override
        public void handle(String message, String channelName) {
            ModelBotActionsRemoved modelBotActionsRemoved = mJsonParser.fromJson(message, ModelBotActionsRemoved.class);
            Timber.d("Parsed Message ModelBotActionsRemoved: %s", mJsonParser.toJson(modelBotActionsRemoved));
            // Removed first, then read back, as in the added and updated handlers.
            BotsManager.getInstance().removeBotAction(modelBotActionsRemoved);
            Bot bot = BotsManager.getInstance().getBotByUuid(modelBotActionsRemoved.getBot().getUuid());
            EventBus.getDefault().post(new com.alrerel.android.events.bot.BotActionsUpdatedEvent(bot));
        }
    }

    class BotActionsAddedEvent implements PubnubEventHandler {
        @Override
        public void handle(String message, String channelName) {
            ModelBotActionsAdded modelBotActionsAdded = mJsonParser.fromJson(message, ModelBotActionsAdded.class);
            Timber.d("Parsed Message ModelBotActionsAdded: %s", mJsonParser.toJson(modelBotActionsAdded));
            BotsManager.getInstance().addActionToBot(modelBotActionsAdded);
            Bot bot = BotsManager.getInstance().getBotByUuid(modelBotActionsAdded.getBot().getUuid());
            EventBus.getDefault().post(new com.alrerel.android.events.bot.BotActionsUpdatedEvent(bot));
        }
    }

    class BotEnabledEvent implements PubnubEventHandler {
        @Override
        public void handle(String message, String channelName) {
            ModelBotEnabled modelBotUpdated = mJsonParser.fromJson(message, ModelBotEnabled.class);
            Timber.d("Parsed Message ModelBotEnabled: %s", mJsonParser.toJson(modelBotUpdated));
            // Only a generic BotUpdatedEvent is posted, with no bot attached, so listeners have to
            // reload.
            BotsManager.getInstance().enableBot(modelBotUpdated.getBot());
            EventBus.getDefault().post(new com.alrerel.android.events.bot.BotUpdatedEvent());
        }
    }

    class BotDeletedEvent implements PubnubEventHandler {
        @Override
        public void handle(String message, String channelName) {
            ModelBotDisabled modelBotDisabled = mJsonParser.fromJson(message, ModelBotDisabled.class);
            Timber.d("Parsed Message ModelBotDisabled: %s", message);
            // The bot is deleted locally by uuid, not kept in a disabled state.
            BotsManager.getInstance().deleteBotByUuid(modelBotDisabled.getBot().getUuid());
            EventBus.getDefault().post(new com.alrerel.android.events.bot.BotUpdatedEvent());
        }
    }

    class BotUpdatedEvent implements PubnubEventHandler {
        @Override
        public void handle(String message, String channelName) {
            ModelBotUpdated modelBotUpdated = mJsonParser.fromJson(message, ModelBotUpdated.class);
            Timber.d("Parsed Message BotUpdatedEvent: %s", mJsonParser.toJson(modelBotUpdated));
            BotsManager.getInstance().updateBotDetails(modelBotUpdated.getBot());
            // Failures while looking up the conversation are swallowed so that the BotUpdatedEvent
            // below is still posted.
            try{
                String layer_id=modelBotUpdated.getBot().getLayerId();
                Conversation conversation = ConversationManager.getInstance().getConversationByLayerIdAndSecret(layer_id,false);
                if(conversation!=null)
                {
                    String conversation_uuid=conversation.getUuid();
                    // Messages are reloaded only when isClientConnected is true for the bot's
                    // conversation.
                    if(isClientConnected(conversation_uuid)) {
                        Intent intent=new Intent("com.alrerel.action.ACTION_RELOAD_MESSAGES");
                        LocalBroadcastManager.getInstance(AlrerelMessengerService.this).sendBroadcast(intent);
                    }
                }
            }catch (Exception e){e.printStackTrace();}
            EventBus.getDefault().post(new com.alrerel.android.events.bot.BotUpdatedEvent());
        }
    }

    /**
     * Reacts to network connectivity changes.
     */
    public class ConnectivityObserver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isNoConnectivity = !Connectivity.isConnected(context);
            // Connectivity is back.
            if (!isNoConnectivity) { // leave and rejoin
                Task.callInBackground(new Callable<Object>() {
                    @Override public Object call() throws Exception {
                        // A socket that has joined before rejoins at once.
                        if(phoenixWebSocket != null && phoenixWebSocket.joinedOnce) {
                            leaveAndRejoinChannels();
                        } else  {
                            // Otherwise wait 30 seconds. If the socket joined during the wait,
                            // nothing is done.
                            Task.delay(30000L).onSuccess(new Continuation<Void, Object>() {
                                @Override public Object then(Task<Void> task) throws Exception {
                                    if(phoenixWebSocket != null && !phoenixWebSocket.joinedOnce) {
                                        leaveAndRejoinChannels();
                                    }
                                    return null;
                                }
                            });
                        }
                        return null;
                    }
                });
            }

            if (isNoConnectivity) {
                EventBus.getDefault().post(new NetworkDownEvent(intent));
                // The disconnect runs in the background and checks the flag again, so it is
                // skipped if connectivity came back before the task ran.
                Task.callInBackground(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        if(isNoConnectivity)
                            try {
                                if(phoenixWebSocket != null) {
                                    phoenixWebSocket.disconnect();
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        return null;
                    }
                });
            } else {
                EventBus.getDefault().post(new NetworkUpEvent(intent));
            }
        }
    }

    class PresenceCallback extends PubnubCallback {
        @Override public void successCallback(String channel, Object message, String timetoken) {
            Timber.d("Message Received Channel...: %s", channel);
            Timber.d("Message Received...: %s", message.toString());

            try {
                // Parsed only to find which keys are present. Each matching handler gets the whole
                // raw message, not just its own entry.
                Map<String, List<ModelPresence.PresenceUser>> data =  mJsonParser.fromJson(message.toString(),
                        new TypeToken<HashMap<String, List<ModelPresence.PresenceUser>>>() {}.getType());
                Timber.e("PRESENCE KEYS: ===> %s", data.keySet());
                Timber.e("PRESENCE: ===> %s", data);
                for (String key : data.keySet()) {
                    if (sJsonModelMap.containsKey(key)) {
                        sJsonModelMap.get(key).handle(message.toString(), key);
                    }
                }
            } catch (JsonParseException jpe) {
                jpe.printStackTrace();
            }
            // Called after handling, but storeTimeToken does nothing here, so presence tokens are
            // not kept. GlobalPresenceCallback inherits this.
            storeTimeToken(timetoken);
        }

        @Override public void errorCallback(String s, Error pubnubError) {
            super.errorCallback(s, pubnubError);
         }

        @Override
        public void storeTimeToken(String timeToken) {

        }

    }

    class GlobalPresenceCallback extends PresenceCallback {

    }

    /**
     * A failed-transaction id above 0 marks a retry of a stored transaction. 0 or less marks a
     * first attempt.
     */
    class PublishMessageAckCallback extends PubnubCallback {

        String mLayerId;
        String mJsonPayload;
        long mFailedTransactionId;

        PublishMessageAckCallback(String uuid, String payloadJson, long failedTransactionId) {
            // The uuid argument is kept as mLayerId and is the key used when a failed ack is
            // stored.
            mLayerId = uuid;
            mJsonPayload = payloadJson;
            mFailedTransactionId = failedTransactionId;
        }

        @Override
        public void onMessage(Envelope msg) {
            // The envelope's content is ignored. Success is always reported with the payload that
            // was sent.
            successCallback("", mJsonPayload);
        }

        public void successCallback(String channel, Object responseJsonString) {
            Timber.d("Status published successfully: %s", responseJsonString);
            // On a first attempt a success needs no cleanup, because nothing was stored yet.
            if (mFailedTransactionId > 0) {
                ConversationManager.getInstance().clearFailedTransactionAsync(mFailedTransactionId);
                EventBus.getDefault().post(new MessagePollService.ProcessingEvent("FailedTransaction",mFailedTransactionId,true));
            }

        }

        @Override
        public void errorCallback(String channel, Error error) {
            // A first attempt that fails stores the payload so it can be retried. A retry that
            // fails only raises its repeat-failure count.
            if (mFailedTransactionId <= 0) {
                ConversationManager.getInstance().storeFailedMessageAckAsync(mLayerId, mJsonPayload);

            } else {
                ConversationManager.getInstance().updateCountForRepeatFailureAsync(mFailedTransactionId);
                // The ProcessingEvent for a retried transaction is posted on failure as well as on
                // success.
                EventBus.getDefault().post(new MessagePollService.ProcessingEvent("FailedTransaction",mFailedTransactionId,true));
            }

        }

        @Override
        public void successCallback(String channel, Object message, String timetoken) {

        }

        @Override
        public void storeTimeToken(String timeToken) {

        }
    }
}
