/*
 * Keeps one Phoenix socket with its joined channels for the signed-in user. Each incoming envelope
 * goes to a handler chosen by a key in its JSON. Outgoing chat messages are saved first and then
 * published over a channel, or over REST when the channel cannot push. Bound screens register a
 * Messenger through IncomingMessageHandler under a conversation uuid, or under "**" for a client
 * that listens to all conversations. The static mClients map is then read by handlers and publish
 * callbacks to push results back to the open screen. initPubnub, run on every onStartCommand,
 * connects once in the background and publishes phoenixWebSocket and phoenixChannels together from
 * its continuation, so most senders check phoenixChannels for null first. Sends that do not go
 * through are stored as failed transactions and replayed by retryFailedTransactions and
 * processFailedTransactions, which socket errors, finished publishes and server-channel messages
 * trigger.
 */
package com.alrerel.android.pubnub;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import bolts.CancellationTokenSource;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import channels.Channel;
import channels.ChannelState;
import channels.Envelope;
import channels.IErrorCallback;
import channels.IMessageCallback;
import channels.ISocketCloseCallback;
import channels.ISocketOpenCallback;
import channels.Socket;
import com.alrerel.android.AlrerelApp;
import com.alrerel.android.AuthTokenManager;
import com.alrerel.android.Installation;
import com.alrerel.android.R;
import com.alrerel.android.bots.BotsManager;
import com.alrerel.android.broadcasts.BroadcastManager;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.common.NotificationDisplayManager;
import com.alrerel.android.common.NotificationSoundService;
import com.alrerel.android.components.CompanyContactService;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.contacts.DeviceContactsObserver;
import com.alrerel.android.jobs.ContactWatcherJob;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.controllers.MessageController;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.conversations.MessageHistoryManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.events.ChatMessageStageChanged;
import com.alrerel.android.events.CompanyAssignedEvent;
import com.alrerel.android.events.NetworkDownEvent;
import com.alrerel.android.events.NetworkUpEvent;
import com.alrerel.android.events.NotifyIncomingMessageEvent;
import com.alrerel.android.events.UpdateAckEvent;
import com.alrerel.android.events.conversation.ConversationCreateFailureEvent;
import com.alrerel.android.events.conversation.ConversationCreateSuccessEvent;
import com.alrerel.android.gcm.RegisterGcmIntentService;
import com.alrerel.android.jobs.CompanyBotsSyncJob;
import com.alrerel.android.jobs.CompanyContactSyncJob;
import com.alrerel.android.jobs.DeviceInitializationJob;
import com.alrerel.android.model.CardResponse;
import com.alrerel.android.model.ContactAttachmentData;
import com.alrerel.android.model.LocationAttachmentData;
import com.alrerel.android.model.MessageAttachments;
import com.alrerel.android.model.MessageData;
import com.alrerel.android.model.cards.UploadableAttachment;
import com.alrerel.android.model.cards.input.CardInput;
import com.alrerel.android.network.messaging.MessageSender;
import com.alrerel.android.network.response.model.CompanySettings;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.bots.Bot;
import com.alrerel.android.persist.db.broadcasts.BroadcastCard;
import com.alrerel.android.persist.db.common.FailedTransaction;
import com.alrerel.android.persist.db.common.TempAck;
import com.alrerel.android.persist.db.common.UnreadNotification;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.pubnub.json.MeChannelMessage;
import com.alrerel.android.pubnub.json.ModelAck;
import com.alrerel.android.pubnub.json.ModelActivity;
import com.alrerel.android.pubnub.json.ModelAppVersionChanged;
import com.alrerel.android.pubnub.json.ModelBroadcast;
import com.alrerel.android.pubnub.json.ModelCompanyAssigned;
import com.alrerel.android.pubnub.json.ModelCompanyContactRefresh;
import com.alrerel.android.pubnub.json.ModelCompanySettings;
import com.alrerel.android.pubnub.json.ModelContactAvatarUpdated;
import com.alrerel.android.pubnub.json.ModelContactJoined;
import com.alrerel.android.pubnub.json.ModelContactUpdated;
import com.alrerel.android.pubnub.json.ModelConversationAdminChanged;
import com.alrerel.android.pubnub.json.ModelConversationMember;
import com.alrerel.android.pubnub.json.ModelConversationUpdated;
import com.alrerel.android.pubnub.json.ModelMessage;
import com.alrerel.android.pubnub.json.ModelMuteState;
import com.alrerel.android.pubnub.json.ModelNewConversation;
import com.alrerel.android.pubnub.json.ModelPresence;
import com.alrerel.android.pubnub.json.ModelTypingStatus;
import com.alrerel.android.pubnub.json.ModelUserLeft;
import com.alrerel.android.pubnub.json.ModelUserLeftCompany;
import com.alrerel.android.pubnub.json.ModelUserPrompt;
import com.alrerel.android.pubnub.json.ModelWorkEmail;
import com.alrerel.android.pubnub.json.NodeConversation;
import com.alrerel.android.pubnub.json.bot.ModelBotActionsAdded;
import com.alrerel.android.pubnub.json.bot.ModelBotActionsRemoved;
import com.alrerel.android.pubnub.json.bot.ModelBotActionsUpdated;
import com.alrerel.android.pubnub.json.bot.ModelBotDisabled;
import com.alrerel.android.pubnub.json.bot.ModelBotEnabled;
import com.alrerel.android.pubnub.json.bot.ModelBotUpdated;
import com.alrerel.android.receiver.ConnectivityChangeObserver;
import com.alrerel.android.receiver.PollAlarmReceiver;
import com.alrerel.android.request.model.AlienUserMessageRequest;
import com.alrerel.android.request.model.ContactSearchRequest;
import com.alrerel.android.request.model.ConversationRequest;
import com.alrerel.android.request.model.DeliveryAckRequest;
import com.alrerel.android.response.model.ContactSearchResponse;
import com.alrerel.android.response.model.ConversationResponse;
import com.alrerel.android.response.model.DeviceInitializationResponse;
import com.alrerel.android.response.model.FormSubmissionResponse;
import com.alrerel.android.response.model.SuccessResponse;
import com.alrerel.android.response.model.UploadAttachmentResponse;
import com.alrerel.android.serializer.CardInputDeserializer;
import com.alrerel.android.serializer.CardResponseDeserializer;
import com.alrerel.android.ui.AbstractBaseActivity;
import com.alrerel.android.ui.TabActivity;
import com.alrerel.android.ui.adapters.ConversationItemAdapter;
import com.alrerel.android.utils.AlrerelDownloadManager;
import com.alrerel.android.utils.AttachmentUtils;
import com.alrerel.android.utils.BundleBuilder;
import com.alrerel.android.utils.CollectionAdapter;
import com.alrerel.android.utils.Connectivity;
import com.alrerel.android.utils.FileUtils;
import com.alrerel.android.utils.ImageUtils;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Maps;
import com.alrerel.android.utils.PollUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.ResetStuckMessagesInProgressState;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import de.greenrobot.event.EventBus;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;

import timber.log.Timber;

/**
 * Android service that routes realtime messages and events from the Phoenix
 * socket to their handlers and keeps the socket, presence channel and
 * connectivity state in step.
 * <p>
 * Bound service that keeps one Phoenix socket with its joined channels and serves contact search
 * over the search channel. Clients reach it through the Messenger returned from onBind.
 * <p>
 * Service that turns outgoing chat messages into JSON and sends them, either over a Phoenix
 * channel or over REST. Bound clients are reached through mClients, keyed by conversation uuid.
 * <p>
 * Service that exchanges messages, acks and status updates between client and server.
 * <p>
 * A sticky service that holds the Phoenix socket, sends incoming JSON to handlers by key, sends
 * delivery acks and retries failed transactions.
 * <p>
 * A service that receives channel envelopes and routes each event type to its handler. It keeps
 * per-conversation Messenger clients in the static mClients map, keyed by conversation uuid.
 */
public class AlrerelMessengerService extends Service {

    private static final String TAG = AlrerelMessengerService.class.getName();
    /**
     * Key of the client that listens to all conversations. The code below looks up the literal
     * "**" rather than this constant, so the two must stay equal.
     */
    public static final String GLOBAL_KEY = "**";

    /**
     * Intent action matched in onStartCommand; the comparison there uses the same literal string,
     * so a change here must be made in both places.
     */
    public static final String ENABLE_GCM_PUSH_POLL_RECEIVER = "enable_gcm_push_poll_receiver";

    /**
     * Static, so it outlives any one service instance. Set true after the global presence channel
     * joins and false after it is left, both on background threads. The register command (98)
     * reconnects presence whenever this is false.
     */
    private static boolean isPresenceConnected = false;

    // payload passed when joining phoenix channels
    private ObjectNode authPayload;

    /**
     * Created in onCreate and read for the layer id and access token by connect, search and
     * callback code. Nothing that uses it may run before onCreate.
     */
    protected ProfileManager mProfileManager;

    private int isHistorySyning = 0;
    /**
     * Set true by stopPubnub and cleared by initPubnub. While it is true, publishToServer marks
     * the message with sent value 2 and stores it as a failed transaction instead of publishing.
     */
    private boolean isPubnubShutDown = false;
    /**
     * Static flag behind isRunning. onStartCommand sets it, and onDestroy and the early stop in
     * onCreate clear it.
     */
    static public AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Written only by the success continuation of initPubnub, together with phoenixChannels. It is
     * null until the first connect and join have both finished, so every user checks it first.
     */
    private Socket phoenixWebSocket;

    /**
     * Called by the socket on an error. It marks the socket as joined once, so that later
     * connectivity checks take the rejoin path, and it flags a reconnect so that the next open
     * rejoins every channel.
     */
    IErrorCallback socketErrorCallback = new IErrorCallback() {
        public void onError(String reason) {
            // The flag writes run on a background task while retryFailedTransactions below starts
            // at once, so the retry does not wait for the flags.
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // Null until the first connect's continuation publishes the socket.
                    if (phoenixWebSocket != null) {
                        phoenixWebSocket.joinedOnce = true;
                    }
                    socketReconnecting = true;
                    return null;
                }
            });
            // Replays stored failed sends; retryFailedTransactions itself does nothing while
            // isNoConnectivity is set.
            retryFailedTransactions();
        }
    };

    /**
     * Called by the socket when it opens. Channels are rejoined only when a close, an error or
     * leaveAndRejoinChannels set socketReconnecting. The first open after initPubnub finds the
     * flag false and rejoins nothing, because subscribeToPhoenixChannels joins the channels
     * itself.
     */
    ISocketOpenCallback socketOpenCallback = new ISocketOpenCallback() {

        public void onOpen() {
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // Null until the first connect's continuation publishes the socket.
                    if (phoenixWebSocket != null) {
                        phoenixWebSocket.joinedOnce = true;
                    }
                    // The flag is cleared before the rejoin loop, so a second open event does not
                    // rejoin every channel a second time.
                    if (socketReconnecting) {
                        socketReconnecting = false;
                        // phoenixChannels can still be null here on the first open, because it is
                        // only published after every channel has joined.
                        if (phoenixChannels != null) {
                            for (Channel channel : phoenixChannels.values()) {
                                // Each channel in the map is asked to rejoin, including the
                                // presence and typing channels added at run time.
                                channel.rejoinUntilConnected();
                            }
                        }
                    }
                    return null;
                }
            });
        }
    };

    /**
     * Registered with onClose before connect. It has the same effect as the error callback except
     * the failed-transaction retry: the next open then rejoins every channel.
     */
    ISocketCloseCallback socketCloseCallback = new ISocketCloseCallback() {

        public void onClose() {
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // Null until the first connect's continuation publishes the socket.
                    if (phoenixWebSocket != null) {
                        phoenixWebSocket.joinedOnce = true;
                    }
                    socketReconnecting = true;
                    return null;
                }
            });
        }
    };
    /**
     * Guard that lets only one connect run at a time. It is checked and set inside a block
     * synchronized on the object itself, and cleared on success or when connect or join throws.
     */
    private AtomicBoolean phoenixConnecting = new AtomicBoolean(false);
    /**
     * Toggled by PhoenixLogEnableEvent. The socket logger built in initPubnub prints to Log.d only
     * while this is true.
     */
    private boolean phoenixLogEnabled = true;

    /**
     * Maps a channel topic to its joined Channel. It is volatile so that other threads see the map
     * the connect continuation publishes, and the map itself is a synchronized map. Presence and
     * typing channels are added and removed after the first ten.
     */
    private volatile Map<String, Channel> phoenixChannels;

    /**
     * Started in onCreate only when contacts are already synced, and stopped in onDestroy.
     */
    private DeviceContactsObserver  mContactObserver;

    /**
     * Handles the "logout" event_type. The payload is ignored and the whole app logs out.
     */
    class UserLogoutEvent implements PubnubEventHandler {
        @Override
        public void handle(String jsonMessage, String channel) {
            LogUtils.d(TAG, "User logged out from Dashboard");
            AlrerelApp.logout();
        }
    }

    class ConversationAdminChanged implements PubnubEventHandler {
        @Override
        public synchronized void handle(String jsonMessage, String channel) {
            ModelConversationAdminChanged mConvAdmin = mJsonParser.fromJson(jsonMessage,
                    ModelConversationAdminChanged.class);
            Timber.d("Parsed Message Conv Admin Changed : %s", mJsonParser.toJson(mConvAdmin));
            if (mConvAdmin != null && mConvAdmin.getConversation() != null ) {
                // The broadcast goes out only when updateAdmin reports at least one changed row; a
                // result of 0 or less leaves the UI as it is.
                int res = ConversationManager.getInstance().updateAdmin(mConvAdmin);
                if (res > 0) {
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.conversationAdminChanged());
                }
            }
        }
    }

    /**
     * Handles "conversation_members_added". It stores the member and a control message, then
     * notifies listeners both through Ui.sendBroadcast and through a local broadcast for member
     * screens.
     */
    class ConversationMemberAdded implements PubnubEventHandler {
        @Override
        public void handle(String jsonMessage, String channel) {
            ModelConversationMember memberAdded = mJsonParser.fromJson(jsonMessage, ModelConversationMember.class);
            Timber.d("Parsed Message: %s", mJsonParser.toJson(memberAdded));
            ConversationManager.getInstance().addMemberToConversation(memberAdded);
            ConversationManager.getInstance().addControlMessageToConversation(memberAdded);
            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());
            LocalBroadcastManager.getInstance(AlrerelMessengerService.this)
                    .sendBroadcast(IntentFactory.addRemoveConversationMembers());
        }
    }

    /**
     * Jackson mapper that turns search requests and typing payloads into trees and search replies
     * back into ContactSearchResponse. Several other methods create their own mapper instead.
     */
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Gson used for every incoming handler payload and every outgoing status or ack model.
     * Snake_case JSON names map to Java field names, dates use Utils.TIMESTAMP_DATE_FORMAT, and
     * collections, delivery acks, card inputs and card responses go through the registered
     * adapters.
     */
    final Gson mJsonParser = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat(Utils.TIMESTAMP_DATE_FORMAT)
            .registerTypeHierarchyAdapter(Collection.class, new CollectionAdapter())
            .registerTypeAdapter(DeliveryAckRequest.class, new DeliveryAckRequest.Serializer())
            .registerTypeAdapter(CardInput.class, new CardInputDeserializer())
            .registerTypeAdapter(CardResponse.Response.class, new CardResponseDeserializer())
            .create();

    /**
     * Static map from a conversation uuid, or "**", to the Messenger of the bound client.
     * IncomingMessageHandler writes it and background tasks read it; it is a plain HashMap.
     */
    static HashMap<String, Messenger> mClients = new HashMap<String, Messenger>();

    /**
     * Its binder is what onBind returns. The handler holds the service only weakly, so a bound
     * client does not keep a destroyed instance alive.
     */
    final Messenger mMessenger = new Messenger(new IncomingMessageHandler(this));

    /**
     * Shared by all PubnubCallback instances: set from each received envelope and passed to that
     * callback's storeTimeToken.
     */
    private String lastTimeToken;
    /**
     * Second intent action matched in onStartCommand by the same literal string.
     */
    private static final String ENABLE_GCM_PUSH_CONNECTIVITY = "enable_gcm_push_connectivity";
    // Connectivity state flags used when publishing.
    private boolean isNoConnectivity = false;

    /**
     * Built by initPubnub with the access token, device id and user agent in its query.
     * ReconnectPhoenixEvent puts it back as the endpoint after DisconnectPhoenixEvent has set an
     * empty one.
     */
    private String webSocketUrl;

    /**
     * The static handler maps are filled here, before onCreate runs, so every new instance puts
     * fresh handler objects under the same keys.
     */
    public AlrerelMessengerService() {
        addMessageHandlers();
    }

    // Event: bot_actions_updated
    class BotActionsUpdatedEvent implements PubnubEventHandler {

        /**
         * Applies the changed action, then reads the bot back by uuid so that the posted event
         * carries the stored state rather than the parsed payload.
         */
        @Override
        public void handle(String jsonMessage, String channel) {
            ModelBotActionsUpdated botActionsUpdated = mJsonParser.fromJson(jsonMessage, ModelBotActionsUpdated.class);
            Timber.d("Parsed Message ModelBotActionsUpdated: %s", mJsonParser.toJson(botActionsUpdated));
            // Save the updated
            BotsManager.getInstance().updateBotAction(botActionsUpdated);
            // The bot is read after the update, so listeners see the bot with the changed action
            // already saved.
            Bot uBot = BotsManager.getInstance().getBotByUuid(botActionsUpdated.getBot().getUuid());
            EventBus.getDefault().post(new com.alrerel.android.events.bot.BotActionsUpdatedEvent(uBot));
        }
    }

    // Event: bot_actions_removed
    class BotActionsRemovedEvent implements PubnubEventHandler {

        /**
         * Handles "bot_actions_removed" the same way as an update: remove the action, reload the
         * bot and post BotActionsUpdatedEvent, so listeners use one event for all action changes.
         */
        @Override
        public void handle(String jsonMessage, String channel) {
            ModelBotActionsRemoved botActionsRemoved = mJsonParser.fromJson(jsonMessage, ModelBotActionsRemoved.class);
            Timber.d("Parsed Message ModelBotActionsRemoved: %s", mJsonParser.toJson(botActionsRemoved));
            BotsManager.getInstance().removeBotAction(botActionsRemoved);
            Bot uBot = BotsManager.getInstance().getBotByUuid(botActionsRemoved.getBot().getUuid());
            EventBus.getDefault().post(new com.alrerel.android.events.bot.BotActionsUpdatedEvent(uBot));
        }
    }

    // Event: bot_actions_added
    class BotActionsAddedEvent implements PubnubEventHandler {

        /**
         * Handles "bot_actions_added": the action is attached to the stored bot and the reloaded
         * bot is posted with the same event as updates and removals.
         */
        @Override
        public void handle(String jsonMessage, String channel) {
            ModelBotActionsAdded botActionsAdded = mJsonParser.fromJson(jsonMessage, ModelBotActionsAdded.class);
            Timber.d("Parsed Message ModelBotActionsAdded: %s", mJsonParser.toJson(botActionsAdded));
            BotsManager.getInstance().addActionToBot(botActionsAdded);
            Bot uBot = BotsManager.getInstance().getBotByUuid(botActionsAdded.getBot().getUuid());
            EventBus.getDefault().post(new com.alrerel.android.events.bot.BotActionsUpdatedEvent(uBot));
        }
    }

    // Event: bot_enabled
    class BotEnabledEvent implements PubnubEventHandler {

        /**
         * Handles "bot_enabled". The parsed bot is stored as enabled, and a BotUpdatedEvent with
         * no payload tells listeners to reload their bot lists.
         */
        @Override
        public void handle(String jsonMessage, String channel) {
            ModelBotEnabled modelBotUpdated = mJsonParser.fromJson(jsonMessage, ModelBotEnabled.class);
            Timber.d("Parsed Message ModelBotEnabled: %s", mJsonParser.toJson(modelBotUpdated));
            BotsManager.getInstance().enableBot(modelBotUpdated.getBot());
            EventBus.getDefault().post(new com.alrerel.android.events.bot.BotUpdatedEvent());
        }
    }

    // Event: bot_deleted
    class BotDeletedEvent implements PubnubEventHandler {
        /**
         * Handles "bot_deleted" by deleting the stored bot with the uuid from the payload, then
         * posting a BotUpdatedEvent so that lists reload.
         */
        @Override
        public void handle(String jsonMessage, String channel) {
            ModelBotDisabled modelBotDisabled = mJsonParser.fromJson(jsonMessage, ModelBotDisabled.class);
            Timber.d("Parsed Message ModelBotDisabled: %s", jsonMessage);
            BotsManager.getInstance().deleteBotByUuid(modelBotDisabled.getBot().getUuid());
            EventBus.getDefault().post(new com.alrerel.android.events.bot.BotUpdatedEvent());
        }
    }
    /**
     * Fills three lookup tables. sJsonModelMap keys are top-level JSON field names found by
     * getHandlerKey; sJsonEventMap keys are values of the event_type field, read by EventHandler
     * and parseAndForwardControl; sJsonUserPromptMap keys are values of the user_prompt field. A
     * new message type needs an entry in the right table.
     */
    private void addMessageHandlers() {

        // A message carrying an event_type field goes to EventHandler, which forwards it again by
        // that field's value through sJsonEventMap.
        sJsonModelMap.put("event_type", new EventHandler());
        // Incoming chat messages carry a pn_native field; ChatMessageHandler saves them and
        // notifies clients.
        sJsonModelMap.put("pn_native", new ChatMessageHandler());
        sJsonModelMap.put("read_ack", new MessageAcknowledHandler());
        sJsonModelMap.put("typing_status", new TypingStatusHandler());
        sJsonModelMap.put("users_left", new UserLeft());
        sJsonModelMap.put("user_prompt", new UserPromptHandler());
        // The only user prompt registered; UserPromptHandler finds it by the value of the
        // user_prompt field.
        sJsonUserPromptMap.put("contact_joined", new ContactPrompt());
        // Me-channel payloads have a top-level message field and go to MeChannelMessageHandler.
        sJsonModelMap.put("message", new MeChannelMessageHandler());
        sJsonModelMap.put("card", new BroadcastHandler());
        sJsonModelMap.put("broadcast_ack", new BroadcastAckHandler());


        // Presence payloads are keyed "0", "1" or "2". All three go to the same PresenceHandler,
        // which reads the user list under the key it was given and passes that key on to
        // updatePresence.
        sJsonModelMap.put("0", new PresenceHandler());
        sJsonModelMap.put("1", new PresenceHandler());
        sJsonModelMap.put("2", new PresenceHandler());

        // Event handlers, keyed by the value of event_type. Both the muted and unmuted events
        // share MuteStateEvent, which tells them apart by the event type in the payload.
        sJsonEventMap.put("conversation_updated", new ConversationUpdatedEvent());
        sJsonEventMap.put("conversation_members_muted", new MuteStateEvent());
        sJsonEventMap.put("conversation_members_unmuted", new MuteStateEvent());
        sJsonEventMap.put("conversation_members_removed", new ConversationMemberRemoved());
        sJsonEventMap.put("conversation_members_added", new ConversationMemberAdded());
        sJsonEventMap.put("new_conversation", new NewConversation());
        sJsonEventMap.put("contact_avatar_updated", new ContactAvatarUpdated());
        sJsonEventMap.put("contact_joined", new ContactJoinedPrompt());
        sJsonEventMap.put("contact_updated", new ContactUpdated());
        sJsonEventMap.put("company_contacts_refresh", new CompanyContactRefresh());
        sJsonEventMap.put("user_left_company", new UserLeftCompany());
        sJsonEventMap.put("company_assigned", new CompanyAssigned());
        sJsonEventMap.put("work_email_changed", new WorkEmailChanged());
        sJsonEventMap.put("app_version_changed", new AppVersionChanged());
        sJsonEventMap.put("conversation_admin_changed", new ConversationAdminChanged());
        sJsonEventMap.put("logout", new UserLogoutEvent());
        sJsonEventMap.put("phone_changed", new PhoneChangedHandler());

        // Bot and company-settings events are in the same table, so control-channel payloads reach
        // them through parseAndForwardControl.
        sJsonEventMap.put("bot_enabled", new BotEnabledEvent());
        sJsonEventMap.put("bot_updated", new BotUpdatedEvent());
        sJsonEventMap.put("bot_deleted", new BotDeletedEvent());
        sJsonEventMap.put("bot_actions_added", new BotActionsAddedEvent());
        sJsonEventMap.put("bot_actions_removed", new BotActionsRemovedEvent());
        sJsonEventMap.put("bot_actions_updated", new BotActionsUpdatedEvent());
        sJsonEventMap.put("company_settings_changed", new CompanySettingsEvent());

    }

    /**
     * Whether the @{link AlrerelMessengerService} is running.
     */
    static public boolean isRunning() {
        // Reflects onStartCommand and onDestroy only; a service instance that stopped itself in
        // onCreate leaves it false.
        return running.get();
    }

    /**
     * common singleton api to access the api clients for @{link AlrerelMessengerService}
     */
    public Messenger getClient(String clientUuid) {
        // checkNotNull throws NullPointerException for a null uuid; a uuid with no registered
        // client returns null instead.
        Preconditions.checkNotNull(clientUuid);
        return mClients.get(clientUuid);
    }

    /**
     * common singleton api to check that there is a connected client for @{link AlrerelMessengerService}
     */
    public static boolean isClientConnected(String... clientUuid) {
        // Returns true as soon as any of the given uuids is a key. A null element is looked up as
        // the empty string, and a null array returns false.
        if (clientUuid != null) {
            for (String uuid : clientUuid) {
                uuid = Optional.fromNullable(uuid).or("");
                if (mClients.containsKey(uuid)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * True when no screen at all is bound, which decides between a system notification and an
     * in-app one.
     */
    public static boolean noClientConnected() {
        return mClients.isEmpty();
    }

    @Override
    public void onCreate() {
        // The profile manager is created before cannotProceed, because that check reads the layer
        // id and access token from it.
        super.onCreate();
        mProfileManager = new ProfileManager(this);
        Timber.d("### New Contact :: Adding the contact watch job");
        // Without a layer id and an access token the service stops itself before registering a
        // receiver or EventBus, so onDestroy has to cope with fields that were never set.
        if (cannotProceed()) {
            running.set(false);
            AlrerelMessengerService.this.stopSelf();
            return;
        }

        // Runs ResetStuckMessagesInProgressState once per creation; an exception from starting it
        // is only logged.
        try {
            ResetStuckMessagesInProgressState task = new ResetStuckMessagesInProgressState();
            task.execute((Void) null);
        } catch (Exception e) {
            e.printStackTrace();
            Timber.e("Exception while connecting to pubnub");
        }

        // Registered for CONNECTIVITY_ACTION and unregistered in onDestroy; its handler keeps
        // isNoConnectivity current and drives rejoins.
        mConnectivityBroadRec = new AlrerelMessengerService.ConnectivityObserver();
        // add an observer to keep track of the network connectivity
        registerReceiver(mConnectivityBroadRec, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // A contact watcher job is queued on every creation of the service.
        AlrerelApp.getJobManager().addJobInBackground(new ContactWatcherJob());
        // The device contacts observer is started only after the first contacts sync; before that,
        // no observer runs.
        if (PrefHelper.isContactsSynced()) {
            mContactObserver = new DeviceContactsObserver(this, new Handler());
            mContactObserver.start();
        }
        // If Device init completed do not initiate the Device init task.
        if (!PrefHelper.getDeviceInitializationStatus()
                && !PrefHelper.getDeviceInitializationActive()
                && !PrefHelper.isDataReset()) {
            // Kick off the device initialization.
            AlrerelApp.getJobManager().addJobInBackground(new DeviceInitializationJob());
        }
        // EventBus registration happens on a background task, so the onEvent methods (ChatMessage,
        // TempAck, DeliveryAckModel and the Phoenix events) start receiving only once this task
        // has run.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                EventBus.getDefault().register(AlrerelMessengerService.this);
                return null;
            }
        });

    }

    private boolean cannotProceed() {
        // Only when both values are empty does the service refuse to run; either one present lets
        // it continue.
        String layerId = mProfileManager.getLayerId();
        String accessToken = mProfileManager.getAccessToken();
        return TextUtils.isEmpty(layerId) && TextUtils.isEmpty(accessToken);
    }


    /**
     * Returns whether the socket is connected right now. When it is not, and it has joined at
     * least once, a background rejoin starts, but this call still returns false. Before the first
     * connect the socket is null, so the result is false and nothing starts.
     */
    private boolean checkAndConnectSocket() {
        boolean isConnected = false;
        if (phoenixWebSocket != null && phoenixWebSocket.isConnected()) {
            isConnected = true;
        }
        if (!isConnected && phoenixWebSocket != null && phoenixWebSocket.joinedOnce) {
            leaveAndRejoinChannels();
        }
        return isConnected;
    }

    private void connectToGlobalPresenceChannel() {
        // Does nothing until the first connect has published phoenixChannels.
        if (phoenixChannels != null) {
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    if (phoenixWebSocket != null) {
                        // authPayload at this point is whatever the last pass of
                        // subscribeToPhoenixChannels left, and that pass has no time token, so the
                        // presence join carries only the access token and layer id.
                        Channel presChannel = phoenixWebSocket.chan(Channels.GLOBAL_PRESENCE.format(""), authPayload, null, null);
                        try {
                            presChannel.join();
                            // Each call joins a new channel object and replaces any earlier entry
                            // under the same topic.
                            phoenixChannels.put(Channels.GLOBAL_PRESENCE.format(""), presChannel);
                            // Set only when join returns without an IOException; a failed join
                            // leaves it false, so the next register command tries again.
                            isPresenceConnected = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            });
        }
    }


    private void disconnectFromGlobalPresenceChannel() {
        // The channel is removed from the socket before it is left. The map entry stays, and the
        // next connectToGlobalPresenceChannel overwrites it.
        if (phoenixChannels != null) {
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    if (phoenixChannels != null) {
                        Channel presChannel = phoenixChannels.get(Channels.GLOBAL_PRESENCE.format(""));
                        if (presChannel != null) {
                            try {
                                phoenixWebSocket.remove(presChannel);
                                presChannel.leave();
                                isPresenceConnected = false;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return null;
                }
            });
        }
    }

    private void retryMessageSend(ChatMessage message) {
        // Reloads the message and then chooses between upload and publish. It is called for
        // messages posted on EventBus, for the retry command (88) and for failed transactions.
        Timber.d("!!! Retrying Message: %s", message);

        Conversation c = null;
        // Re-reading by uuid gives the stored sent state and attachment. If the message is gone, c
        // stays null and nothing is sent.
        ChatMessage refreshedMsg = ConversationManager.getInstance().getMessageByUuid(message.getUuid());
        if (refreshedMsg != null) {
            // refresh message and conversation.
            message = refreshedMsg;
            c = message.getConversation();
        }

        if (c != null) {
            Timber.d("!!! Conversation new? %s", c.isNewConversation()+"");
            Timber.d("!!! Conversation : " + c);
            Timber.d("!!! Message : " + message);

            // Sent value 3 is written before the upload or publish starts, the same value
            // publishToServer writes when it is connected.
            ConversationManager.getInstance().updateMessageSent(message, 3);

            if (message.isAttachment()) {
                Attachment attachment = message.getLastAttachment();

                Timber.d("!!! Message has an attachment and the type is : " + attachment.getAttachmentType());
                // An uploadable attachment is published directly when its progress is 2 or when it
                // already has a server uuid. Otherwise it is uploaded first through the retry
                // overload of uploadAttachments, which stops once the try count is above 2.
                if (attachment.isAttachmentUploadable()) {
                    if (attachment.getProgress() == 2) {
                        publishToServer(message, c, c.getMembersAsList(), attachment);
                    } else if (attachment.getServerUuid() > 0L) {
                        // Already known to the server, so the message is published without a new
                        // upload.
                        publishToServer(message, c, c.getMembersAsList(), attachment);
                    } else {
                        uploadAttachments(c, message, attachment);
                    }
                } else {
                    // Attachments that need no upload, such as contacts or locations, are
                    // published with their stored info.
                    publishToServer(message, c, c.getMembersAsList(), attachment);
                }
            } else {
                publishToServer(message, c, c.getMembersAsList(), null);
            }
        }
    }

    /**
     * Static handler tables filled by addMessageHandlers; they are shared by every instance of the
     * service.
     */
    private static Map<String, PubnubMessageHandler> sJsonModelMap  = Maps.newHashMap();
    private static Map<String, PubnubEventHandler> sJsonEventMap = Maps.newHashMap();
    private static Map<String, PubnubMessageHandler> sJsonUserPromptMap = Maps.newHashMap();

    private boolean isAlreadyRetrying;

    /**
     * This is a callback interface when search completes.
     * <p/>
     */
    public interface SearchListener {
        /**
         * The failure paths of performContactSearch always report this code, whether the cause is
         * the network, a missing channel or an error reply.
         */
        int ERROR_NO_NETWORK = 1;

        void onSearchComplete(ContactSearchResponse contactSearchResponse);

        void onSearchFailed(int errorCode);
    }

    /**
     * Holds the listener of the latest search request. SearchCallback delivers every reply to
     * whoever is stored when it arrives, so a late reply to an older query reaches the newer
     * listener.
     */
    private SearchListener searchListener;
    /**
     * Replaced by each search. Cancelling the previous source drops that query's pending delayed
     * push.
     */
    private CancellationTokenSource searchCancelTokenSource;

    private ConnectivityObserver mConnectivityBroadRec;
    /**
     * Set by a close, an error and leaveAndRejoinChannels, and consumed by the next open callback,
     * which rejoins every channel.
     */
    private boolean socketReconnecting;

    /**
     * Handler at index 1, for the Me channel. Incoming envelopes go through the base onMessage to
     * parseAndForward, whose "message" key selects MeChannelMessageHandler. Only the token store
     * differs from the base.
     */
    class MeCallback extends PubnubCallback {
        @Override
        public void successCallback(String channel, Object message, String timetoken) {
            super.successCallback(channel, message, timetoken);
        }

        @Override
        public void errorCallback(String channel, Error pubnubError) {
            super.errorCallback(channel, pubnubError);
        }

        @Override
        public void reconnectCallback(String channel, Object message) {
            super.reconnectCallback(channel, message);
        }

        @Override
        public void storeTimeToken(String timeToken) {
            // The stored value is the token subscribeToPhoenixChannels and
            // CustomAuthPayloadProvider send when the Me channel next joins.
            PrefHelper.storeLastTimeMeToken(String.valueOf(timeToken));
        }
    }

    /**
     * Starts the single socket connect on a background task and returns at once; socket and
     * channels appear later, in the continuation. It also refreshes the connectivity flag, clears
     * the shutdown flag, and either enqueues GCM registration when no registration id is stored or
     * removes the heartbeat alarm. It runs on every onStartCommand, so the phoenixConnecting guard
     * is what keeps repeated starts from opening more sockets.
     */
    public void initPubnub() {
        final String layerId = mProfileManager.getLayerId();
        final String accessToken = mProfileManager.getAccessToken();
        final String deviceId = Installation.id(this);
        final String userAgent = System.getProperty("http.agent");

        // Initial join payload. subscribeToPhoenixChannels rebuilds it once per channel and leaves
        // the last version in this field.
        authPayload = new ObjectNode(JsonNodeFactory.instance).
                put("access_token", accessToken).put("layer_id", layerId);

        // Holds the connected socket and its joined channels until they are published to the service
        class SocketResult {
            Socket socket;
            Map<String, Channel> channels;
        }

        try {
            Task.callInBackground(new Callable<SocketResult>() {
                public SocketResult call() throws Exception {
                    // Check and set happen under the same monitor, so two starts cannot both pass.
                    // An already published socket also ends the attempt, and the task then returns
                    // null.
                    synchronized (phoenixConnecting) {
                        if (phoenixConnecting.get() || phoenixWebSocket != null) {
                            return null;
                        }
                        phoenixConnecting.set(true);
                    }
                    SocketResult result = new SocketResult();
                    final Logger logger = Logger.getLogger("Socket");
                    logger.setLevel(Level.ALL);

                    // The access token, device id and user agent are sent as query parameters of
                    // the socket address.
                    webSocketUrl = Uri.parse("wss://socket.chat-service.example/socket/websocket").buildUpon().
                            appendQueryParameter("access_token", accessToken).
                            appendQueryParameter("device_uuid", deviceId).
                            appendQueryParameter("user_agent", userAgent).
                            build().toString();
                    // The socket gets the error and open callbacks and a logger that prints only
                    // while phoenixLogEnabled is true.
                    result.socket = new Socket(webSocketUrl, 25000, socketErrorCallback, socketOpenCallback, new channels.Logger("SocketDebug") {
                        @Override
                        public void log(Level level, String msg) {
                            if (phoenixLogEnabled) {
                                Log.d(tag, msg);
                            }
                        }

                        @Override
                        public void log(Level level, String msg, Object param1) {
                            if (phoenixLogEnabled) {
                                Log.d(tag, msg + " : " + param1);
                            }
                        }
                    });
                    // The close callback is registered before connect, so even the first close
                    // sets socketReconnecting.
                    result.socket.onClose(socketCloseCallback);
                    // Channels are joined on the socket before it is published, so a published
                    // socket always comes with its channel map. A failed connect or join clears
                    // the flag, so a later call can connect again.
                    try {
                        result.socket.connect();
                        result.channels = subscribeToPhoenixChannels(result.socket, layerId);
                    } catch (Exception e) {
                        phoenixConnecting.set(false);
                        throw e;
                    }
                    return result;
                }
            }).onSuccess(new Continuation<SocketResult, Object>() {
                // Runs on the background executor only when the connect task succeeded. Both
                // fields are written before the flag clears, so a later initPubnub sees the socket
                // and returns early.
                @Override
                public Object then(Task<SocketResult> task) throws Exception {
                    Log.d("PHOENIX12", Thread.currentThread().getName());
                    phoenixWebSocket = task.getResult().socket;
                    phoenixChannels = task.getResult().channels;
                    Log.d("PHOENIX123set", phoenixConnecting.get() + "");
                    phoenixConnecting.set(false);

                    return null;
                }
            }, Task.BACKGROUND_EXECUTOR);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Computed when initPubnub is called, independent of how the connect task ends;
        // publishToServer and retryFailedTransactions read it.
        isNoConnectivity = !Utils.isNetworkAvailable(this);
        isPubnubShutDown = false;
        String gcmRegistrationId = PrefHelper.getGCMRegistrationId();
        // A null registration id enqueues the registration job. Here only null counts as missing,
        // while enablePushNotification also treats an empty string as missing.
        if(gcmRegistrationId == null) {
            Intent intent = new Intent();
            ComponentName comp = new ComponentName(getPackageName(), RegisterGcmIntentService.class.getName());
            intent.setComponent(comp);
            // The job id comes from the register_gcm_service integer resource, the same one
            // enablePushNotification uses.
            JobIntentService.enqueueWork(this, comp, getResources().getInteger(com.alrerel.android.R.integer.register_gcm_service), intent);
        } else {
            // With a registration id present, the GCM heartbeat alarm is removed.
            PollUtils.removeGCMHeartbeatAlarm(this);
        }
    }

    private void logStackTrace() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for(StackTraceElement el : stack) {
            Log.d("PHOENIX", el.getClassName()+":"+el.getMethodName()+":"+el.getLineNumber());
        }
    }

    /**
     * Marks a reconnect, errors every channel through triggerChannelError and connects the socket
     * again; the open callback then rejoins each channel in phoenixChannels. It runs in the
     * background and does nothing before the first socket exists. An IOException from connect is
     * only printed.
     */
    private void leaveAndRejoinChannels() {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                if (phoenixWebSocket != null) {
                    Timber.d("leaveAndRejoinChannels: phoenixWebSocket not null");
                    try {
                        socketReconnecting = true;
                        phoenixWebSocket.triggerChannelError();
                        phoenixWebSocket.connect();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                return null;
            }
        });
    }

    /**
     * Joins ten channels in a fixed order. channelNames, handlers and timeTokens share their
     * indices, and CustomAuthPayloadProvider is given the same index so that it can rebuild the
     * payload on a rejoin. A failed join throws IOException back to initPubnub, which clears
     * phoenixConnecting so a later start can try again.
     */
    private Map<String, Channel> subscribeToPhoenixChannels(Socket socket, String layerId) throws IOException {
        // Synchronized map, because presence and typing code adds and removes entries from other
        // threads later.
        Map<String, Channel> channels = Collections.synchronizedMap(new HashMap<String, Channel>(10));

        // The order matters: indices 0 to 3 (messages, Me, control, broadcast) resume from stored
        // tokens and index 9 is search; CustomAuthPayloadProvider uses the same index table.
        final String[] channelNames = new String[] { Channels.MESSAGES.format(layerId), Channels.ME.format(layerId),
                Channels.CONTROL.format(layerId), Channels.BROADCAST.format(layerId),
                Channels.SERVER_ONE_ONE_MESSAGES.format(""), Channels.SERVER_GROUP_MESSAGES.format(""),
                Channels.SERVER_READ_ACKS.format(""), Channels.SERVER_DELIVERY_ACKS.format(""),
                Channels.SERVER_ACTIVITY.format(""), Channels.SEARCH.format(layerId) };
        // Shared handler for the five server channels; it only prints the payload. The work for
        // those topics is done by the callback from getMessageCallback passed to chan.
        final IMessageCallback handler = new IMessageCallback() {
            @Override
            public void onMessage(Envelope envelope) {
                System.out.println("server group message received" + envelope.getPayload());
            }
        };
        // One handler per channel index. Indices 4 to 8 share the printing handler, and index 9
        // parses search replies.
        final IMessageCallback[] handlers = new IMessageCallback[] {
                new ReceiveMessageCallback(), new MeCallback(), new ControlCallback(), new BroadcastCallback(),
                handler, handler, handler, handler, handler, new SearchCallback() };

        // Stored resume tokens for the messages, Me, control and broadcast channels.
        long controlToken = PrefHelper.getControlLastTimeToken();
        long broadcastToken = PrefHelper.getBroadcastLastTimeToken();
        long meToken = PrefHelper.getLastTimeMeToken();
        long messagesToken = PrefHelper.getLastHistoryTimeToken();
        LogUtils.d(TAG + "-CHANNEL", "Control Time token: " + controlToken);
        // Tokens stored with an extra digit are scaled down; only the first four channels resume from a token
        final long timeTokens[] = new long[] { messagesToken > 9999999999999999L ? (messagesToken / 10) : messagesToken,
                meToken > 9999999999999999L ? (meToken / 10) : meToken,
                controlToken > 9999999999999999L ? (controlToken / 10) : controlToken,
                broadcastToken > 9999999999999999L ? (broadcastToken / 10) : broadcastToken, -1, -1, -1, -1, -1, -1 };
        // Example of the scaling above: a stored 17-digit token such as 12345678901234567 is
        // greater than sixteen nines and becomes 1234567890123456, a 16-digit token is sent
        // unchanged, and 0 or -1 fail the test below, so the channel joins without a time_token.
        for (int i = 0; i < channelNames.length; i++) {
            // The access token is read again on each pass, and a new payload is built per channel
            // so that one channel's time_token does not carry over to the next.
            String accessToken = mProfileManager.getAccessToken();
            authPayload = new ObjectNode(JsonNodeFactory.instance).
                    put("access_token", accessToken).put("layer_id", layerId);
            // Only positive tokens are sent, so indices 4 to 9 and channels with no stored token
            // join without a time_token.
            if(timeTokens[i] > 0) {
                authPayload.put("time_token", timeTokens[i]);
            }
            String chan = channelNames[i];
            // The logged copy drops access_token; the real payload keeps it.
            ObjectNode loggedPayload = authPayload.deepCopy();
            loggedPayload.remove("access_token");
            LogUtils.d(TAG + "-CHANNEL", "Channel: " + chan + " Time Token: " + timeTokens[i] + " Payload: " + loggedPayload.toString());
            // The provider rebuilds the payload from the current stored tokens whenever the
            // channel library asks for it, for example on a rejoin.
            Channel channel = socket.chan(chan, authPayload,
                    new CustomAuthPayloadProvider(i, accessToken, layerId), getMessageCallback(chan, layerId));
            // join is called before on; the message handler is attached only after join returns.
            channel.join();
            channel.on(PhoenixEvents.MESSAGE.toString(), handlers[i]);
            channels.put(chan, channel);
        }
        return channels;
    }


    private void performContactSearch(String query, int page) {
        ContactSearchRequest request = new ContactSearchRequest(query, page, 5);
        performContactSearch(request);
    }

    /**
     * Debounces searches: each call cancels the previous one-second delay, so only the last query
     * made within a second is pushed on the search channel. Replies come back through
     * SearchCallback, and every failure path calls onSearchFailed(1).
     */
    private void performContactSearch(final ContactSearchRequest request) {
        searchListener = request.responseHandler;
        if(searchCancelTokenSource != null) {
            searchCancelTokenSource.cancel();
        }
        searchCancelTokenSource = new CancellationTokenSource();
        // With Bolts, a continuation given a cancelled token does not run, so a query that was
        // superseded neither pushes nor reports a failure.
        Task.delay(1000, searchCancelTokenSource.getToken()).continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                Channel phoenixChannel = null;
                if(phoenixChannels != null) {
                    phoenixChannel = phoenixChannels.get(Channels.SEARCH.format(mProfileManager.getLayerId()));
                     // A pushable search channel ends here with null, which skips the failure
                     // report at the end; its result arrives later through SearchCallback.
                     if (phoenixChannel != null && phoenixChannel.canPush()) {
                        if (phoenixChannel != null) {
                            try {
                                JsonNode actualObj = mapper.valueToTree(request);
                                phoenixChannel.push("message", actualObj).receive("error", new IMessageCallback() {
                                    @Override
                                    public void onMessage(Envelope envelope) {
                                        // A reply with reason "unmatched topic" rejoins every
                                        // channel. Any error reply, of that kind or another,
                                        // reports failure code 1 to the current listener.
                                        if("unmatched topic".equals(envelope.getPayload().get("response").get("reason").asText())) {
                                            leaveAndRejoinChannels();
                                        }
                                        searchListener.onSearchFailed(1);
                                    }
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                                searchListener.onSearchFailed(1);
                            }
                        }
                        return null;
                    }
                }
                // When the channel is missing or cannot push, an ERRORED channel starts a rejoin
                // and the listener is told the search failed either way.
                if (phoenixChannel != null && phoenixChannel.getState() == ChannelState.ERRORED) {
                    leaveAndRejoinChannels();
                }
                searchListener.onSearchFailed(1);
                return null;
            }
        }, searchCancelTokenSource.getToken());
    }

    /**
     * Chooses the extra callback passed to chan by topic. Server one-to-one messages retry failed
     * transactions from the database, group messages and read acks process the stored ones,
     * delivery acks resend undelivered acks, and the user's messages channel records the clock
     * difference. Any other topic gets null.
     */
    private IMessageCallback getMessageCallback(final String chan, String layerId) {
        IMessageCallback messageHandler = null;
        if(Channels.SERVER_ONE_ONE_MESSAGES.format("").equals(chan)) {
            messageHandler = new IMessageCallback() {
                @Override
                public void onMessage(Envelope envelope) {
                    retryFailedTransactions();
                }
            };
        } else if(Channels.SERVER_GROUP_MESSAGES.format("").equals(chan)) {
            messageHandler = new IMessageCallback() {
                @Override
                public void onMessage(Envelope envelope) {
                    processFailedTransactions();
                }
            };
        } else if(Channels.SERVER_READ_ACKS.format("").equals(chan)) {
            messageHandler = new IMessageCallback() {
                @Override
                public void onMessage(Envelope envelope) {
                    processFailedTransactions();
                }
            };
        } else if(Channels.SERVER_DELIVERY_ACKS.format("").equals(chan)) {
            messageHandler = new IMessageCallback() {
                @Override
                public void onMessage(Envelope envelope) {
                    retryFailedDeliveryAcks();
                }
            };
        } else if(Channels.MESSAGES.format(layerId).equals(chan)) {
            messageHandler = new IMessageCallback() {
                @Override
                public void onMessage(Envelope envelope) {
                    JsonNode payload = envelope.getPayload();
                    JsonNode responseNode = payload.get("response");
                    // The reply's time_token feeds updateTimeDifference, which keeps its first 13
                    // digits as server milliseconds.
                    long timeToken = responseNode.get("time_token").asLong();
                    updateTimeDifference(String.valueOf(timeToken));
                }
            };
        }
        return messageHandler;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bound client gets the same Messenger; clients tell themselves apart by the key
        // they send with the register command.
        return mMessenger.getBinder();
    }

    /**
     * Parses search replies into ContactSearchResponse for the current listener. A reply that
     * cannot be parsed is only printed, and the listener is not told.
     */
    private class SearchCallback implements IMessageCallback {
        @Override
        public void onMessage(Envelope envelope) {
            try {
                ContactSearchResponse contactResponse = mapper.treeToValue(envelope.getPayload(), ContactSearchResponse.class);
                searchListener.onSearchComplete(contactResponse);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves and sends the message in a background thread.
     */
    public void sendOutgoingMessage(final MessageData md) {
        // A null MessageData makes this line throw before the try block, so such a call fails in
        // the caller's handler.
        final String message = md.getMessage();
        final String layerId = md.getLayerId();

        try {
            final ContactsManager cm = ContactsManager.getInstance();
            final ConversationManager conversationManager = ConversationManager.getInstance();

            // First check for conversationUUID. If present use that else check for contacts.
            String conversationUUID = null;
            // A given conversation uuid wins; otherwise the uuid of the contact with this layer id
            // is used as the conversation key.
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
            // Any chat type other than "group" takes the one-to-one path; a null chat type throws
            // and the outer catch logs it.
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
                        // Non-empty receivers mean a group with members to save; empty receivers
                        // go to the existing-conversation branch below.
                        if (!receivers.isEmpty()) {
                            Timber.d("Recipients: %s", receivers);

                            String convTitle = null;
                            // The title is kept only when it differs from the new_message string
                            // resource; otherwise null is passed, so the conversation keeps a
                            // generated name.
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
                        // One-to-one saves also carry the secret flag, expiry and secret
                        // conversation uuid from the message data.
                        conversation = conversationManager.saveMessageOutgoing(uuid, message,
                                md.getContentType(), true, md.hasAttachments(), md.toAttachments(),
                                md.isSecret(), md.getExpiresIn(), md.getSecretConvUuid(), md.msgUUID,
                                md.mExternalSource);
                    }

                    Timber.d("---- conversation : " + conversation);
                    Timber.d("---- conversation -- Message saved id : " + conversation.getMessageId());
                    Timber.d("---- Has uploadable attachments : " + md.hasUploadableAttachments());
                    // The members are copied before the publish calls below, which receive this
                    // list.
                    final List<Member> members = new ArrayList<>(conversation.getMembers());

                    // Get message and show it in the UI.
                    ChatMessage msg = DBHelper.getByFieldValue("id", conversation.getMessageId(),
                            ChatMessage.class);

                    // Update the conversation's last message so that the conversation list
                    // stays consistent.
                    Conversation conv = ConversationManager.getInstance().updateLastMessageForConversation(conversation.getId());
                    // Posted so the conversation list can redraw this row.
                    if (conv != null) {
                        EventBus.getDefault().post(new ConversationItemAdapter.ConversationUpdatedEvent(conv));
                    }

                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageSaved());
                    try {
                        // The saved message is sent to the client as code 101. getClient throws
                        // for a null uuid and returns null when nothing is registered; both end in
                        // the catch below, and the send goes on.
                        if (msg != null) {

                            ChatMessage chatMessage = ConversationManager.getInstance().getMessageForView(conversation.getUuid(), msg.getUuid());
                            Message msg1 = Message.obtain(null, 101, chatMessage);
                            getClient(uuid).send(msg1);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Timber.d(">>IS NEW CONVERSATION " + conversation.isNewConversation());

                    // A one-to-one conversation without a layer id is sent only through
                    // MessageController.sendMessageToAlienUsers, with a ModelMessage that carries
                    // just the uuid and content type.
                    if (!conversation.isGroup() && TextUtils.isEmpty(conversation.getLayerId())) {
                        // The receiver is not on Alrerel: the message goes by REST, to the
                        // receiver's e-mail or phone.
                        ModelMessage model = new ModelMessage();
                        model.setPnNative(new ModelMessage.PnNative());
                        model.getPnNative().message = new ModelMessage.NodeMessage();
                        model.getPnNative().message.uuid = msg.getUuid();
                        model.getPnNative().message.contentType = msg.getContentType();
                        MessageController.getInstance().sendMessageToAlienUsers(msg, conversation, model);
                    } else if (conversation.isNewConversation()) {
                        if (!conversation.isSecret()) {
                            String convUuid = conversation.getUuid();

                            // Code 89 carries the conversation object to the client bound under
                            // its uuid, if one is bound.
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

                            // createServerConversation does the publish in its success callback,
                            // so this branch sends nothing itself.
                            if (!conversation.isConvNameGenerated() && conversation.isNewConversation()) {
                                // Conversation name not generated yet: create the conversation on the server.
                                createServerConversation(conversation, md);
                            } else if (md.hasUploadableAttachments()) {
                                // Card responses use their own upload, which publishes only when
                                // every uploadable attachment in the card has a server uuid.
                                if(md.getAttachments().get(0) instanceof MessageAttachments.CardResponseAttachment)
                                    uploadCardResponseAttachments(conversation, msg, msg.getAttachmentsAsList(), md.getAttachments());
                                else uploadAttachments(conversation, msg, msg.getLastAttachment(), md.getAttachments());
                            } else if(md.hasAttachments()) {
                                // Attachments that need no upload publish together with the last
                                // attachment of the conversation's last message.
                                publishToServer(msg, conversation, members, conversation.getLastMessage().getLastAttachment());
                            } else {
                                publishToServer(msg, conversation, members, null);
                            }

                        } else {
                            // New secret conversation
                            if (md.hasUploadableAttachments()) {
                                // New secret conversations skip server creation and publish like
                                // existing conversations.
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
                            // Existing conversations use the same three-way choice: upload card
                            // response, upload files, or publish directly.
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
                    if (task.isFaulted()) {
                        Timber.e(task.getError(), "Exception while sending message");
                    }
                    return null;
                }
            });
        } catch (Exception ex) {
            // Only the setup before the background task can land here; errors inside the task
            // reach the continuation above.
            LogUtils.d(getClass().getSimpleName(), "Crash in send outgoing message : " + message);
            LogUtils.crashlyticsLog(ex);
        }
    }

    /**
     * Constructs header for posting to the server.
     */
    public JSONObject getHeaderJSON() {
        // This header is added to every published payload: the current auth token from
        // AuthTokenManager plus the device uuid. If a put fails, the failure is logged and a
        // partial header is returned.
        JSONObject joHeader = new JSONObject();
        String authToken = AuthTokenManager.getInstance(getApplicationContext()).get();
        try {
            joHeader.put("access_token", authToken);
            joHeader.put("device_uuid", Installation.id(getApplicationContext()));
        } catch (Exception ex) {
            LogUtils.crashlyticsLog("Unable to create header JSON");
        }
        return joHeader;
    }

    class ConversationUpdatedEvent implements PubnubEventHandler {
        @Override
        public void handle(String jsonString, String group) {
            // Handles "conversation_updated". The stored conversation is updated first, so
            // receivers of the local broadcast read the new name and description.
            ModelConversationUpdated conversationUpdated = mJsonParser.fromJson(jsonString, ModelConversationUpdated.class);
            Timber.d("Parsed Message ConversationUpdatedEvent: %s", mJsonParser.toJson(conversationUpdated));

            ConversationManager.getInstance().updateConversationDetails(conversationUpdated,false);
            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());

            Intent i = new Intent(IntentFactory.conversationUpdated());
            // The local intent carries uuid, name and description, so receivers need not read the
            // database.
            i.putExtra("conv_uuid", conversationUpdated.getConversation().getUuid());
            i.putExtra("title", conversationUpdated.getConversation().getName());
            i.putExtra("description", conversationUpdated.getConversation().getDescription());

            LocalBroadcastManager.getInstance(AlrerelMessengerService.this).sendBroadcast(i);
        }
    }

    /**
     * Builds the JSON for one chat message and then submits a form over REST, marks the message
     * failed, or publishes it through publishInternalAsync. It is synchronized on the service, so
     * two builds never interleave, but the publish itself finishes asynchronously in the
     * callbacks, which set the final sent state and notify clients.
     */
    public synchronized void publishToServer(final  ChatMessage message, final Conversation conversation,
                                             List<Member> members, Attachment attachment) {

    ArrayList<Task<Void>> tasks = Lists.newArrayList();

    final String channel;
    // Group messages go to the server group channel and all others to the one-to-one channel; the
    // channels map is keyed by these names.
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
        // Groups are sent under their local uuid and one-to-one conversations under the server
        // conversation uuid; sendMessageAck and sendTypingStatus follow the same rule.
        if (conversation.isGroup()) {
            jsonConversation.put("uuid", conversation.getUuid());
        }
        else {
            jsonConversation.put("uuid", conversation.getServerConvUuid());
        }
        jsonConversation.put("mode", conversation.isGroup());
        // Receivers, with layer id and email when present, are sent only for a new conversation.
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

        // created_at is in seconds, corrected by the stored clock difference. Example: created at
        // 1500000000500 ms with a stored difference of 500 gives 1500000000000, then 1500000000
        // after the division.
        double currentDateTimeInMillis = message.getCreated_at().getTime() - PrefHelper.getTimeDifference();
        BigDecimal b = new BigDecimal(currentDateTimeInMillis);

        // Dividing by 1000 always ends in a finite decimal, so BigDecimal.divide does not throw
        // here.
        BigDecimal timeFormat = b.divide(new BigDecimal(1000));
        jsonMessage.put("created_at", timeFormat);

        Timber.d("AMS: ---Message Publish To Server: Created Time: %s %s", timeFormat, message.getContent());

        if (conversation.isSecret()) {
            jsonMessage.put("secret", true);
            jsonMessage.put("expires_in", message.getExpiresIn());

        }
        jsonMessage.put("conversation", jsonConversation);
        // Each content type adds its attachments from a builder. A builder returns null on error,
        // and org.json's put with a null value removes the key, so such a message goes out without
        // attachments.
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
                // Sent value 3 is written only when connected and not shut down; otherwise the
                // message keeps its earlier state until a branch below changes it.
                ConversationManager.getInstance().updateMessageSent(message, 3);
            }

            //case to check for form
            Attachment lastAttachment = message.getLastAttachment();

            // A form with an info file is submitted over REST instead of the channel. The info
            // names a private app file whose JSON is read whole and becomes the request body.
            if (!isNoConnectivity && message.getContentType().equalsIgnoreCase(MessageContentType.FORM.value()) &&
                    lastAttachment.getInfo() != null) {

                String line;
                StringBuilder stringBuilder = new StringBuilder();

                BufferedReader br = new BufferedReader(new InputStreamReader(AlrerelApp.getContext().openFileInput(lastAttachment.getInfo())));
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
                br.close();
                String jsonString = stringBuilder.toString();
                stringBuilder.setLength(0);
                JSONObject jsonObject = new JSONObject(jsonString);
                // For a new conversation, receivers and mode are written into message.conversation
                // of the stored JSON, the same fields the channel payload carries.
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
                    JSONObject jObject1 = jsonObject.getJSONObject("message").getJSONObject("conversation");
                    jObject1.put("receivers", membersArray);
                    jObject1.put("mode", conversation.isGroup());
                }

                // The try count is saved before each submission, so at most three are made.
                // Example: counts 0, 1 and 2 submit and leave 3; at 3 nothing is sent and the
                // message keeps its state.
                if(lastAttachment.getTryCount() <= 2){

                    lastAttachment.setTryCount(lastAttachment.getTryCount() + 1);
                    DBHelper.update(lastAttachment);

                    final JSONObject finalJsonObject = jsonObject;

                    try {

                        TypedInput in = new TypedByteArray("application/json", finalJsonObject.toString().getBytes("UTF-8"));
                        AlrerelApp.getApi().submitForm(in, new Callback<FormSubmissionResponse>() {
                            @Override
                            public void success(FormSubmissionResponse formResponse, Response response) {
                                // Only responses with reason "OK" or "Created" and at least one
                                // attachment update the message; any other successful response
                                // changes nothing.
                                if ("OK".equals(response.getReason()) || "Created".equals(response.getReason())) {
                                    if (formResponse != null && formResponse.message != null &&
                                            formResponse.message.attachments != null && formResponse.message.attachments.size() != 0) {
                                        ChatMessage chatMessage = ConversationManager.getInstance().getMessageByUuid(formResponse.message.uuid);
                                        Attachment attachment = chatMessage.getLastAttachment();

                                        // The first attachment's form_response replaces the local
                                        // form: title, server uri, numeric reference, and deletion
                                        // of the local info file.
                                        MeChannelMessage.AttachedForm attachedForm = formResponse.message.attachments.get(0).form_response;
                                        if (chatMessage.isAttachment() && MessageContentType.FORM.value().equals(attachment.getAttachmentType())) {
                                            attachment.setAttachmentType(MessageContentType.FORM.value());
                                            attachment.setAttachmentName(attachedForm.form_title);
                                            attachment.setServerUri(attachedForm.uuid);
                                            attachment.setServerUuid(Long.parseLong(attachedForm.reference));
                                            if (attachment.getInfo() != null) {
                                                    AlrerelApp.getContext().deleteFile(attachment.getInfo());
                                            }
                                            attachment.setInfo(null);
                                            try {
                                                Date sentDate = new Date();
                                                // createdAt from the response is in seconds.
                                                // Example: 1500000000.25 becomes 1500000000250 ms
                                                // for the sent date.
                                                sentDate.setTime((long) (formResponse.message.createdAt * 1000.0));
                                                ConversationManager.getInstance().updateMessageSent(chatMessage, 1, sentDate);


                                                DBHelper.getDao(Attachment.class).update(attachment);
                                                Conversation conv = ConversationManager.getInstance().updateLastMessageForConversation(chatMessage.getConversation().getId());
                                                if (conv != null) {
                                                    EventBus.getDefault().post(new ConversationItemAdapter.ConversationUpdatedEvent(conv));
                                                }

                                                Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageSent());
                                                // A bound client for the conversation gets the
                                                // updated message as code 101.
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
                                                // A failure while saving the response sets sent to 0
                                                // and stores a failed transaction, so the form is
                                                // retried later.
                                                LogUtils.crashlyticsLog(e);
                                                ConversationManager.getInstance().updateMessageSent(message, 0);
                                                ConversationManager.getInstance().storeFailedMessageAsync(conversation);
                                            }
                                        }
                                        // Runs after every successful form response that has
                                        // attachments.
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

                // This branch is reached when a form with an info file is offline, or when the
                // socket is shut down. The message is marked failed, and after one second the
                // bound client gets the stored message as code 101.
                ConversationManager.getInstance().updateMessageSent(message, 2);
                ConversationManager.getInstance().storeFailedMessageAsync(conversation);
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
                // The channel or REST publish. Its task completes through PublishMessageCallback
                // with a result or an error.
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
        // Errors thrown before the inner try, such as a null member contact, end here and are only
        // logged.
        LogUtils.crashlyticsLog(e);
    }


}
	
    /**
     * Wraps the first attachment's info JSON in a one-element "locations" array. Any error,
     * including no attachment or info that is not JSON, returns null.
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
     * Sends only the form response uuid, taken from the server uri of the first attachment.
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
     * Link fields of the first attachment under a "link" key; null on any error.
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
     * Cards are sent with the same "link" shape as links: uuid, name, description, showcase image
     * and url.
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

    /**
     * The stored inputs JSON of the first attachment goes out as card_response;
     * uploadCardResponseAttachments writes the server uuids into those inputs before publishing.
     */
    private JSONObject getCardResponseAttachmentJSON(ChatMessage message) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();

            List<?> attachmentsAsList = message.getAttachmentsAsList();
            Attachment attachment = (Attachment) attachmentsAsList.get(0);
            JSONObject jsonFormQuestions=new JSONObject(attachment.getInputs());
            jsonObject.put("card_response",jsonFormQuestions);

        } catch (Exception e) {
            LogUtils.crashlyticsLog(e);
            jsonObject = null;
        }
        return jsonObject;
    }


    /**
     * One file entry built from the first attachment. Its uuid is the server uuid, so the upload
     * must have finished before this is built.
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
     * Copies only the first name, last name, emails, phones and layer id present in the stored
     * contact info; anything else in the info is dropped.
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

    // The returned task is completed by PublishMessageCallback: a result on success and an error
    // on failure. publishToServer waits on it before replaying failed transactions.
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
                        JsonNode actualObj = mapper.readTree(jsonMessage.toString());
                        phoenixChannel.push("message", actualObj)
                                .receive("error", new IMessageCallback() {
                                    @Override
                                    public void onMessage(Envelope envelope) {
                                        // An error reply marks the message failed; reason
                                        // "unmatched topic" also rejoins every channel.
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
                // REST fallback on its own background task. Only status "ok" counts as success,
                // and exceptions count as failure.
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
                // With no usable channel and no network, the message fails at once and is stored
                // for a later retry.
                new PublishMessageCallback(message, task).errorCallback(null, null);
            }
            return null;
        }
    });

    return task.getTask();
}

    /**
     * Uploads every file attachment except the card response, pairing attachments and
     * attachmentList by index, so both lists must be in the same order with the card response
     * first. Each finished upload writes its server uuid into the matching UploadableAttachment
     * and saves the card's inputs, then checkAndPublishCardResponse publishes once no uuid is left
     * at 0.
     */
    private void uploadCardResponseAttachments(final Conversation conversation, final ChatMessage msg, final List<Attachment> attachmentList, final List<MessageAttachments.Attachments> attachments) {
        final MessageAttachments.CardResponseAttachment cardResponseAttachment = (MessageAttachments.CardResponseAttachment)attachments.get(0);
        final Attachment cardResponseDBAttachment = attachmentList.get(0);
        // The index starts at -1 and is raised before the skip below, so it stays aligned with
        // attachmentList even for skipped entries.
        int index = -1;
        for(MessageAttachments.Attachments attachment : attachments) {
            index++;
            String tempURI = null;
            Timber.d("!!! File Found: %s", attachment.getFile());
            if (attachment instanceof MessageAttachments.CardResponseAttachment) {
                continue;
            }
            if (attachment != null && attachment instanceof MessageAttachments.File) {
                MessageAttachments.File fileAttachment = MessageAttachments.File.class.cast(attachment);
                // Images and photos that are not GIFs are compressed to a temporary JPEG; anything
                // else is uploaded as it is, with a MIME type from its extension.
                if (!fileAttachment.getFile().endsWith("gif") && (fileAttachment.getType().equals(MessageContentType.IMAGE.value()) || fileAttachment.getType().equals(MessageContentType.PHOTO.value()))) {
                    tempURI = ImageUtils.compressImage(AlrerelMessengerService.this, fileAttachment.getFile());
                }
            }
            TypedFile typedFile = null;
            if (tempURI == null) {
                typedFile = new TypedFile(getMimeType(attachment), new File(attachment.getFile()));
            } else {
                typedFile = new TypedFile("image/jpeg", new File(tempURI));
            }
            final Attachment uploadingAttachment = attachmentList.get(index);
            Timber.e("!!! Uploading attachments in a loop");
            final String tempFilePath = tempURI;
            // Uploads start together, and each callback runs independently, in whatever order the
            // uploads finish.
            AlrerelApp.getApi().sendAttachment(typedFile, new retrofit.Callback<UploadAttachmentResponse>() {
                @Override
                public void success(UploadAttachmentResponse uploadAttachmentResponse, Response response) {
                    Timber.e("!!! Attachment Uploaded Successfully...: %s", AlrerelMessengerService.this.mJsonParser.toJson(uploadAttachmentResponse));
                    if(uploadingAttachment.getConversation() == null) {
                        uploadingAttachment.setConversation(conversation);
                    }

                    if (tempFilePath != null) {
                        File tempFile = new File(tempFilePath);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                    }
                        // Progress 2 and the server response are saved on the attachment row; the
                        // returned row carries the server uuid and size used below.
                        Attachment dbAttachment = ConversationManager.getInstance().updateAttachmentInfo(uploadingAttachment, 2, uploadAttachmentResponse);
                        // Store the server UUID of the uploaded file in the matching card input and persist the card response
                        outer:
                        for(CardResponse.Response response1 : cardResponseAttachment.cardResponse.response) {
                            // Matches are searched in two shapes only: a top-level uploadable
                            // response, or one nested as section, then section, then uploadable.
                            // An attachment matches when its local_uuid equals the stored
                            // attachment's uuid.
                            if(response1 instanceof CardResponse.UploadableAttachmentResponse) {
                                CardResponse.UploadableAttachmentResponse uploadableAttachmentResponse = (CardResponse.UploadableAttachmentResponse) response1;
                                if(uploadableAttachmentResponse.attachments != null) {
                                    boolean isFound = false;
                                    for (UploadableAttachment uploadableAttachment : uploadableAttachmentResponse.attachments) {
                                        if (uploadableAttachment.local_uuid.equals(dbAttachment.getUUID())) {
                                            uploadableAttachment.serverUUID = dbAttachment.getServerUuid();
                                            uploadableAttachment.size = dbAttachment.getSize();
                                            isFound = true;
                                            break;
                                        }
                                    }
                                    if (isFound) {
                                        cardResponseDBAttachment.setInputs(CardInputDeserializer.gson.toJson(cardResponseAttachment.cardResponse));
                                        try {
                                            DBHelper.update(cardResponseDBAttachment);
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                        // This break leaves the outer loop, so a top-level match
                                        // ends the search just as break outer does for a nested
                                        // one.
                                        break;
                                    }
                                }
                                // A top-level uploadable response without a match moves on to the
                                // next response.
                                continue;
                            }
                            if(response1 instanceof CardResponse.SectionResponse) {
                                CardResponse.SectionResponse firstSectionResponse = (CardResponse.SectionResponse) response1;
                                if(firstSectionResponse.sectionResponse != null) {
                                    for (CardResponse.Response response2 : firstSectionResponse.sectionResponse) {
                                        if (response2 instanceof CardResponse.SectionResponse) {
                                            CardResponse.SectionResponse secondSectionResponse = (CardResponse.SectionResponse) response2;
                                            if (secondSectionResponse.sectionResponse != null) {
                                                for(CardResponse.Response response3 : secondSectionResponse.sectionResponse) {
                                                    if(response3 instanceof CardResponse.UploadableAttachmentResponse) {
                                                        CardResponse.UploadableAttachmentResponse uploadableAttachmentResponse = (CardResponse.UploadableAttachmentResponse) response3;
                                                        if(uploadableAttachmentResponse.attachments != null) {
                                                            boolean isFound = false;
                                                            for (UploadableAttachment uploadableAttachment : uploadableAttachmentResponse.attachments) {
                                                                if (uploadableAttachment.local_uuid.equals(dbAttachment.getUUID())) {
                                                                    uploadableAttachment.serverUUID = dbAttachment.getServerUuid();
                                                                    uploadableAttachment.size = dbAttachment.getSize();
                                                                    isFound = true;
                                                                    break;
                                                                }
                                                            }
                                                            if (isFound) {
                                                                cardResponseDBAttachment.setInputs(CardInputDeserializer.gson.toJson(cardResponseAttachment.cardResponse));
                                                                try {
                                                                    DBHelper.update(cardResponseDBAttachment);
                                                                } catch (SQLException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                break outer;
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
                        Timber.e("!!! Upload complete, publishing the message to pubnub...");
                        Timber.e("!!! Conversation: %s", conversation );
                        // Called after every finished upload; until the last one arrives, the
                        // check finds a 0 server uuid and publishes nothing.
                        checkAndPublishCardResponse(msg, conversation, new ArrayList<Member>(conversation.getMembers()), cardResponseAttachment);
                        Intent intent = new Intent("com.alrerel.video.refresh");
                        intent.putExtra("serverUuid", dbAttachment.getServerUuid());
                        // Sent locally with the server uuid, so a receiver for this action can
                        // refresh its view of the file.
                        LocalBroadcastManager.getInstance(AlrerelMessengerService.this).sendBroadcast(intent);
                        Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageSaved());
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // Any failed upload marks the whole message with sent value 2 and stores it as
                    // a failed transaction.
                    Timber.e(retrofitError, "!!! Error in uploading attachment " + msg);
                    if (msg != null) {
                        ConversationManager.getInstance().updateMessageSent(msg, 2);
                        ConversationManager.getInstance().storeFailedMessageAsync(msg.getConversation());
                    }
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageFailed());
                    ChatMessage chatMessage = ConversationManager.getInstance().getMessageForView(msg.getConversation().getUuid(), msg.getUuid());
                    EventBus.getDefault().post(new ChatMessageStageChanged(chatMessage, ""));
                }
            });
        }
    }

    // Publishes the card response only once every uploadable attachment in it has a server UUID
    private void checkAndPublishCardResponse(ChatMessage msg, Conversation conversation, ArrayList<Member> members, MessageAttachments.CardResponseAttachment cardResponseAttachment) {
        for(CardResponse.Response response : cardResponseAttachment.cardResponse.response) {
            if(response instanceof CardResponse.UploadableAttachmentResponse) {
                CardResponse.UploadableAttachmentResponse uploadableAttachmentResponse = (CardResponse.UploadableAttachmentResponse) response;
                if(uploadableAttachmentResponse.attachments != null) {
                    for (UploadableAttachment uploadableAttachment : uploadableAttachmentResponse.attachments) {
                        // A server uuid of 0 means that attachment has not been uploaded yet, so
                        // publishing waits for its upload callback.
                        if (uploadableAttachment.serverUUID == 0) {
                            return;
                        }
                    }
                }
                continue;
            }
            if(response instanceof CardResponse.SectionResponse) {
                CardResponse.SectionResponse firstSectionResponse = (CardResponse.SectionResponse) response;
                if(firstSectionResponse.sectionResponse != null) {
                    for (CardResponse.Response response2 : firstSectionResponse.sectionResponse) {
                        if (response2 instanceof CardResponse.SectionResponse) {
                            CardResponse.SectionResponse secondSectionResponse = (CardResponse.SectionResponse) response2;
                            for(CardResponse.Response response3 : secondSectionResponse.sectionResponse) {
                                if(response3 instanceof CardResponse.UploadableAttachmentResponse) {
                                    CardResponse.UploadableAttachmentResponse uploadableAttachmentResponse = (CardResponse.UploadableAttachmentResponse) response3;
                                    if(uploadableAttachmentResponse.attachments != null) {
                                        for (UploadableAttachment uploadableAttachment : uploadableAttachmentResponse.attachments) {
                                            if (uploadableAttachment.serverUUID == 0) {
                                                return;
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
        // The card response message is published with its first attachment, whose inputs now hold
        // every server uuid.
        publishToServer(msg, conversation, members, msg.getAttachmentsAsList().get(0));
    }

    /**
     * Uploads each entry in attachments. Every successful upload updates the single attachmnt row
     * and calls publishToServer with it, so the message is published once per finished upload.
     */
    private void uploadAttachments(final Conversation conversation, final ChatMessage msg, final Attachment attachmnt, final List<MessageAttachments.Attachments> attachments) {
        for(MessageAttachments.Attachments attachment : attachments) {
            String tempURI = null;
            Timber.d("!!! File Found: %s", attachment.getFile());
            if (attachment != null && attachment instanceof MessageAttachments.File) {
                MessageAttachments.File fileAttachment = MessageAttachments.File.class.cast(attachment);
                // Same compression rule as the card upload: non-GIF images and photos are sent as
                // temporary JPEGs.
                if (!fileAttachment.getFile().endsWith("gif") && (fileAttachment.getType().equals(MessageContentType.IMAGE.value()) || fileAttachment.getType().equals(MessageContentType.PHOTO.value()))) {
                    tempURI = ImageUtils.compressImage(AlrerelMessengerService.this, fileAttachment.getFile());
                }
            }
            TypedFile typedFile = null;
            if (tempURI == null) {
                typedFile = new TypedFile(getMimeType(attachment), new File(attachment.getFile()));
            } else {
                typedFile = new TypedFile("image/jpeg", new File(tempURI));
            }
            Timber.e("!!! Uploading attachments in a loop");
            final String tempFilePath = tempURI;
            AlrerelApp.getApi().sendAttachment(typedFile, new retrofit.Callback<UploadAttachmentResponse>() {
                @Override
                public void success(UploadAttachmentResponse uploadAttachmentResponse, Response response) {
                    Timber.e("!!! Attachment Uploaded Successfully...: %s", AlrerelMessengerService.this.mJsonParser.toJson(uploadAttachmentResponse));
                    if (attachmnt.getConversation() == null) {
                        attachmnt.setConversation(conversation);
                    }

                    // The temporary compressed file is deleted only after a successful upload;
                    // after a failure it stays on disk.
                    if (tempFilePath != null) {
                        File tempFile = new File(tempFilePath);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                    }
                    // The row is updated before publishing, because the attachment JSON in
                    // publishToServer reads the server uuid.
                    Attachment dbAttachment = ConversationManager.getInstance().updateAttachmentInfo(attachmnt, 2, uploadAttachmentResponse);
                    Timber.e("!!! Upload complete, publishing the message to pubnub...");
                    Timber.e("!!! Conversation: %s", conversation );
                    publishToServer(msg, conversation, new ArrayList<Member>(conversation.getMembers()),dbAttachment);
                    Intent intent = new Intent("com.alrerel.video.refresh");
                    intent.putExtra("serverUuid", dbAttachment.getServerUuid());
                    LocalBroadcastManager.getInstance(AlrerelMessengerService.this).sendBroadcast(intent);
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageSaved());
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // Sets sent value 2 and stores a failed transaction, so retryMessageSend can
                    // upload again later.
                    Timber.e(retrofitError, "!!! Error in uploading attachment " + msg);
                    if (msg != null) {
                        ConversationManager.getInstance().updateMessageSent(msg, 2);
                        ConversationManager.getInstance().storeFailedMessageAsync(msg.getConversation());
                    }
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageFailed());
                    ChatMessage chatMessage = ConversationManager.getInstance().getMessageForView(msg.getConversation().getUuid(), msg.getUuid());
                    EventBus.getDefault().post(new ChatMessageStageChanged(chatMessage, ""));
                }
            });
        }
    }

    /**
     * Retry path for one stored attachment. The try count is checked before the upload and raised
     * with each attempt, so uploads stop after three: counts 0, 1 and 2 upload, and 3 returns at
     * once.
     */
    private void uploadAttachments(final Conversation conversation, final ChatMessage msg, final Attachment attachment) {
        Timber.d("!!! About to upload the attachment to the server");
        String tempURI = null;
        if (attachment != null) {
            Timber.d("Attachment: Try Count = " + attachment.getTryCount());
            if (attachment.getTryCount() > 2) {
                return;
            }
            attachment.setTryCount(attachment.getTryCount() + 1);
            ConversationManager.getInstance().updateAttachment(attachment);
            Timber.d("!!! Attachment uri: %s", attachment.getAttachmentUri());
            // The sent state is reset to 0 and a messageSaved broadcast sent, so screens show the
            // message as pending again.
            ConversationManager.getInstance().updateMessageSent(msg, 0);
            Timber.e("!!! Reset message sent status...");
            Ui
                    .sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageSaved());

            TypedFile typedFile;
            try {
                String fileURI = attachment.getLocalUri();
                // GIFs keep their MIME type and file; photos and images are recompressed to JPEG,
                // and that temporary file is deleted after success. "video/jpg" is sent as
                // "video/mp4".
                String mimeType = Utils.getAttachmentTypeOfGallery(attachment.getLocalUri(), attachment.getAttachmentType());
                LogUtils.d(TAG, "Retry File: " + fileURI + " , " + mimeType);
                if (mimeType.toLowerCase().contains("gif")) {
                } else if (attachment.getAttachmentType().equals(MessageContentType.PHOTO.value()) || attachment.getAttachmentType().equals(MessageContentType.IMAGE.value())) {
                    mimeType = "image/jpeg";
                    fileURI = ImageUtils.compressImage(AlrerelMessengerService.this, attachment.getLocalUri());
                    tempURI = fileURI;
                }
                if(mimeType.equals("video/jpg")) {
                    mimeType = "video/mp4";
                }
                typedFile = new TypedFile(mimeType, new File(fileURI));
            } catch (NullPointerException ne) {
                if (attachment != null && attachment.getLocalUri() != null) {
                    LogUtils.crashlyticsLog("uploadAttachments", attachment.getLocalUri());
                }
                LogUtils.crashlyticsLog("uploadAttachments", "Exception in mime type determination");

                LogUtils.crashlyticsLog(new Exception("Ignore EXP: For Debugging"));

                Timber.e("!!! Exception in mime type determination", ne);
                return;
            }
            Timber.d("!!! Typed File: %s Mime Type: %s", typedFile.fileName(), typedFile.mimeType());

            final String tempFilePath = tempURI;

            AlrerelApp.getApi().sendAttachment(typedFile, new retrofit.Callback<UploadAttachmentResponse>() {
                @Override
                public void success(UploadAttachmentResponse uploadAttachmentResponse, Response response) {
                    Timber.e("!!! Attachment Uploaded Successfully...: %s", AlrerelMessengerService.this.mJsonParser.toJson(uploadAttachmentResponse));
                    if(attachment.getConversation() == null) {
                        attachment.setConversation(conversation);
                    }

                    if (tempFilePath != null) {
                        File _fileDelete = new File(tempFilePath);
                        if (_fileDelete.exists()) {
                            _fileDelete.delete();
                        }
                    }
                    Attachment _dbatachment = ConversationManager.getInstance().updateAttachmentInfo(attachment, 2, uploadAttachmentResponse);
                    Timber.e("!!! Upload complete, publishing the message to pubnub...");
                    Timber.e("!!! Conversation: %s", conversation );
                    Timber.e("!!! Attachment: %s", _dbatachment );
                    publishToServer(msg, conversation, new ArrayList(conversation.getMembers()), _dbatachment);
                    Intent _intent = new Intent("com.alrerel.video.refresh");
                    _intent.putExtra("serverUuid",_dbatachment.getServerUuid());
                    // This refresh intent goes through Ui.sendBroadcast, while the other upload
                    // paths send it with LocalBroadcastManager.
                    Ui.sendBroadcast(AlrerelMessengerService.this, _intent);
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageSaved());
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // A failed retry upload marks the message and stores a failed transaction just
                    // as a first upload does.
                    Timber.e(retrofitError, "---Error in uploading attachment " + msg);
                    if (msg != null) {
                        ConversationManager.getInstance().updateMessageSent(msg, 2);
                        ConversationManager.getInstance().storeFailedMessageAsync(msg.getConversation());
                    }
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageFailed());
                    ChatMessage chatMessage = ConversationManager.getInstance().getMessageForView(msg.getConversation().getUuid(), msg.getUuid());
                    EventBus.getDefault().post(new ChatMessageStageChanged(chatMessage, ""));
                }
            });
        }
    }

    /**
     * Creates the conversation on the server, then sends its last message: attachments are
     * uploaded first, an attachment that needs no upload is published with the message, and a
     * plain message is just published. If there is no last message, only a messageSent broadcast
     * goes out.
     */
    private void createServerConversation(final Conversation conversation, final MessageData data) {
        AlrerelApp.getApi().createConversation(ConversationRequest.create(conversation, data), new retrofit.Callback<ConversationResponse>() {
            @Override
            public void success(ConversationResponse conversationResponse, Response response) {
                Timber.d("SUCCESS RESPONSE FOR CREATE CONV " + data.hasGroupAvatar());
                if ( conversationResponse != null && conversationResponse.getConversation() != null ) {
                    // The server's mode value is converted with Utils.parseBooleanToOneZero before
                    // it is stored.
                    conversationResponse.getConversation().setMode(Utils.parseBooleanToOneZero(conversationResponse.getConversation().getMode()));
                }
                Conversation _conv = ConversationManager.getInstance().updateConversationServerInfo(conversationResponse);
                EventBus.getDefault().post(new ConversationCreateSuccessEvent(_conv));
                List<Member> memberList = new ArrayList(_conv.getMembers());
                ChatMessage msg = _conv.getLastMessage();
                if (msg == null) {
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageSent());
                } else if(data.hasUploadableAttachments()) {
                    // After creation, uploads go through the list overload, which publishes after
                    // each finished upload.
                    uploadAttachments(_conv, msg, _conv.getLastMessage().getLastAttachment(), data.getAttachments());
                } else if (data.hasAttachments()) {
                    publishToServer(msg, _conv, memberList, _conv.getLastMessage().getLastAttachment());
                } else {
                    publishToServer(msg, _conv, memberList, null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Timber.e(error, "Error in creating conversation");

                // The conversation's last message is marked with sent value 2 so the retry path
                // picks it up.
                if(conversation.getLastMsg() != null) {
                    ConversationManager.getInstance().updateMessageSent(conversation.getLastMessage(), 2);
                }

                Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageFailed());
                ConversationManager.getInstance().storeFailedMessageAsync(conversation);
                int errorCode = -1;
                String errorMessage = "Unknown error while creating conversation.";
                // The error code is the HTTP status; the message is read from errors.members[0] of
                // the body. Example: a body {"errors":{"members":["x"]}} gives "x".
                if (error != null) {
                    if (error.getResponse() != null) {
                        errorCode = error.getResponse().getStatus();
                        try {
                            // A body that is not a TypedByteArray throws here and is caught below,
                            // which keeps the default message.
                            TypedByteArray body = (TypedByteArray) error.getResponse().getBody();
                            String jsonStr = new String(body.getBytes());
                            JSONObject errorJson = new JSONObject(jsonStr);
                            errorMessage = (String)errorJson.getJSONObject("errors").getJSONArray("members").get(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

                // Status 422 deletes the local conversation, so it is not retried; other failures
                // keep it for a retry.
                if(errorCode == 422) {
                    ConversationManager.getInstance().deleteConversation(conversation.getId(), null);
                }

                Timber.d(errorCode + " "+ errorMessage);
                EventBus.getDefault().post(new ConversationCreateFailureEvent(conversation, errorCode, errorMessage));
            }
        });
    }

    private void uploadGroupAvatar(Conversation conversation, MessageData messagedata) {
        Timber.d("CALL GROUP AVATAR UPDATE API");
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
        // The task completes only from the Retrofit callback, with the updated conversation or the
        // RetrofitError.
        final Task<Conversation>.TaskCompletionSource pendingTask = Task.create();

        // create request object
        Map<String, ConversationRequest> conversationRequest =
                ConversationRequest.create(conversation, null);

        // now create conversation on server
        AlrerelApp.getApi().createConversation(conversationRequest, new retrofit.Callback<ConversationResponse>() {
            @Override
            public void success(final ConversationResponse conversationResponse, Response response) {
                if (conversationResponse != null && conversationResponse.getConversation() != null) {
                    conversationResponse.getConversation().setMode(Utils.parseBooleanToOneZero(conversationResponse.getConversation().getMode()));
                }
                // The same server-info update the message path uses, after the same mode
                // conversion.
                Conversation updatedConv = ConversationManager.getInstance().updateConversationServerInfo(conversationResponse);
                pendingTask.setResult(updatedConv);
            }

            @Override
            public void failure(RetrofitError error) {
                Timber.e(error, "Error in creating conversation");
                // On failure the conversation is stored again as a failed transaction and the task
                // faults, so processFailedTransactionsThreadSafe skips the resend.
                ConversationManager.getInstance().storeFailedMessageAsync(conversation);
                pendingTask.setError(error);
            }
        });

        return pendingTask.getTask();
    }


    /**
     * Picks a MIME type from the file extension. Contacts, locations and calendar entries always
     * get application/octet-stream. The split is at the last dot that has characters after it.
     * Example: "photo.final.JPG" gives ".JPG", and the key whose value equals ".JPG" exactly is
     * returned; "archive" and "file." give no extension.
     */
    private String getMimeType(MessageAttachments.Attachments attachment) {
        // Return simple mime type if available for this content type.

        List<String> excludeTypes = Lists.newArrayList();
        excludeTypes.add(MessageContentType.CONTACT.value());
        excludeTypes.add(MessageContentType.LOCATION.value());
        excludeTypes.add(MessageContentType.CALENDAR.value());
        if (!excludeTypes.contains(attachment.getType())) {
            String[] split = attachment.getFile().split("\\.(?=[^\\.]+$)");
            if (split.length < 2) {
                // File name without an extension
                Timber.d("What is the file name : %s", attachment.getFile());
                return "application/octet-stream";
            }
            String file_ext = "." + split[1];
            for (String key : AttachmentUtils.sMimeTypeExtension.keySet()) {
                String value = AttachmentUtils.sMimeTypeExtension.get(key);
                // The comparison is case-sensitive, so a file with an upper-case extension not
                // listed in the map falls back to application/octet-stream.
                if (file_ext.equals(value)) {
                    return key;
                }
            }
        }

        // No explicit MIME type for this type.
        return "application/octet-stream";
    }


    /**
     * Sends a typing status for a stored conversation. An empty uuid returns at once, and a
     * missing conversation or empty member list faults the chain so nothing is pushed.
     */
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
                        List<Member> membersToDeliver = new ArrayList<>(storedConv.getMembers());
                        // Throwing here faults the task, so the next onSuccessTask step is
                        // skipped.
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

                        // One-to-one uses the server conversation uuid and the caller's secret
                        // flag; groups use the local uuid with secret false.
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

                        // Channel name formatted with null. The push below happens only if
                        // subscribeTypingStatus has put a channel under this name.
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
                                Channel channel = phoenixChannels == null ? null : phoenixChannels.get(channelName);
                                // The status is pushed only when that channel is joined and can
                                // push; otherwise it is dropped without a retry.
                                if (channel != null && channel.canPush()) {
                                    channel.push("message", mapper.readTree(messages.get(channelName).toString()));
                                }
                            }
                        }
                        return null;
                    }
                });
    }

    /**
     * Pushes a ModelActivity for the conversation, with the header, on the server activity
     * channel. It returns early without a uuid, before the channel map exists, or when the
     * activity channel is missing.
     */
    public void sendUserVisit(Bundle data) {
        Timber.d("sendUserVisit");
        String uuid = data.getString("uuid");
        final String layerId = data.getString("layerId");
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        if (phoenixChannels == null) {
            Timber.d("sendUserVisit phoenixChannels is null");
            return;
        }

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
                    JsonNode actualObj = mapper.readTree(jsonMap.toString());
                    // The push runs on a further background task; replies are only logged, and the
                    // visit is not stored for a retry.
                    Task.callInBackground(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {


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

    /**
     * A missing conversation throws inside the task, so callers get a faulted task and their
     * onSuccess steps are skipped.
     */
    public Task<Conversation> findConversationAsync(final String uuid, final String layerId) {
        final ConversationManager manager = ConversationManager.getInstance();
        return Task.callInBackground(new Callable<Conversation>() {
            @Override
            public Conversation call() throws Exception {
                Conversation conversation = manager.getConversation(uuid, layerId);	//Get individual conversation or group conversation
                if(conversation == null) {
                    throw new RuntimeException(String.format("Conversation is NULL for UUID: %s and LayerId: %s", uuid, layerId));
                }
                return conversation;
            }
        });
    }


    /**
     * Acts only for conversations no screen is showing. One-to-one payloads carry the server
     * conversation uuid, which is mapped to the local uuid first.
     */
    public void updateBadgeOrNotifications(ModelMessage message) {
        String conversation_uuid = message.getConversation().getUuid();
        if(!message.getConversation().mode){
            Conversation tempConv = ConversationManager.getInstance().getConversationByServerConvUUID(conversation_uuid);
            conversation_uuid = tempConv.getUuid();
        }
        if(!isClientConnected(conversation_uuid)){
            // Example: with only "**" bound, mClients has size 1, so the tone job is queued when
            // sounds are on, and an in-app notification follows.
            if(isClientConnected("**") && mClients.size() == 1) {
                // Only the main screen is open: the in-app notification is silent, so the tone plays here.
                if (PrefHelper.getPlaySoundsStatus()) {
                    JobIntentService.enqueueWork(this, NotificationSoundService.class,
                            getResources().getInteger(com.alrerel.android.R.integer.notification_sound), new Intent());
                }
            }
            ModelMessage.NodeData data = message.getPnGcm().data;

            // With no client bound at all a system notification is shown; with some other screen
            // bound an in-app one is shown.
            if (noClientConnected()) {
                // Show as alert
                NotificationDisplayManager.getInstance().displayNotification(data.title, data.summary, message);
            } else {
                NotificationDisplayManager.getInstance().displayInAppNotification(data.title, data.summary, message);
            }
        }
    }

    /**
     * Builds a read ack for a stored message and publishes it through publishMessageAck with
     * transaction id 0, which stores a new failed-transaction row before pushing. A missing uuid,
     * message or conversation, or an empty member list, sends nothing.
     */
    public void sendMessageAck(final Bundle data) {
        Task.callInBackground(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                Timber.d(">>> Sending Message Ack: %s", data);
                String msgUuid = data.getString("msgUuid");
                String layerId = data.getString("layerId");
                String self_first_name = data.getString("firstName");
                String self_last_name = data.getString("lastName");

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
                                    // The user object and the message_uuid are removed from
                                    // read_ack; a nested message object with uuid, sender layer id
                                    // and conversation uuid takes their place.
                                    jsonData.remove("user");
                                    // The result is unused, but getString throws JSONException
                                    // when read_at is absent, which skips the publish through the
                                    // catch below.
                                    jsonData.getJSONObject("read_ack").getString("read_at");
                                    jsonData.getJSONObject("read_ack").remove("message_uuid");
                                    long now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
                                    now -= PrefHelper.getTimeDifference();
                                    // read_at is server seconds. Example: now 1500000000500 ms
                                    // with a stored difference of 500 gives 1500000000.0.
                                    double timeStamp = now / 1000.0;
                                    jsonData.getJSONObject("read_ack").remove("read_at");
                                    jsonData.getJSONObject("read_ack").put("read_at", timeStamp);
                                    JSONObject jsonMessage = new JSONObject();
                                    jsonMessage.put("uuid", msg.getUuid());
                                    JSONObject jsonUser = new JSONObject();

                                    if (msg.getContact() != null && msg.getContact().getLayerId() != null) {
                                        jsonUser.put("layer_id", msg.getContact().getLayerId());
                                    }
                                    jsonMessage.put("user", jsonUser);
                                    // Same conversation-key rule as publishToServer: local uuid
                                    // for groups, server uuid for one-to-one.
                                    jsonMessage.put("conversation_uuid", c.isGroup() ? c.getUuid() : c.getServerConvUuid());
                                    jsonData.getJSONObject("read_ack").put("message", jsonMessage);
                                    JSONObject jsonHeader = getHeaderJSON();
                                    jsonData.put("header", jsonHeader);


                                    Timber.d("READ_ACKS %s", jsonData.toString());
                                    // Id 0 makes publishMessageAck store a new failed-transaction
                                    // row for this ack.
                                    publishMessageAck(layerId, jsonData.toString(), 0);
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
            // Any case without a pushable channel falls through to errorCallback below, which
            // stores the ack for a retry.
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

                                    // A new ack (id 0 or less) is stored before the push, so it
                                    // survives if no reply comes; an ok reply clears it by the
                                    // returned id.
                                    final long failedTransactionId = transactionId <= 0 ?  ConversationManager.getInstance().storeFailedMessageAck(layerId, json) : transactionId;
                                    // The callback registered under a null status routes to
                                    // errorCallback, which bumps the repeat count of the stored
                                    // id.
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



                        // Return here, so the error path below runs only when no push was
                        // scheduled.
                        return;
                    }
                }
            }
            // With an id of 0 or less a new failed ack is stored; with a stored id its repeat
            // count is raised.
            new PublishMessageAckCallback(layerId,json,transactionId).errorCallback(null,null);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.crashlyticsLog(e);
        }
    }

    /**
     * Saves an incoming message once; a uuid already in the database returns null. It sends a
     * type-0 delivery ack first, stores the message on the one-to-one or group path, refreshes the
     * conversation's last message, and then either replays read acks that arrived early or adds an
     * unread notification. It returns null on any exception or when the payload has no
     * conversation.
     */
    protected SavedMessage saveChatMessage(String message) {
        try {
            ModelMessage msg = mJsonParser.fromJson(message, ModelMessage.class);
            if (!messageExists(msg.getMessage().uuid)) {
                // The delivery ack row is created before sending, so an ack that gets no ok reply
                // is still on disk for retryFailedDeliveryAcks.
                sendDeliveryAck(saveDeliveryAck(msg.getMessage().uuid, 0));
                ConversationManager conversationManager = ConversationManager.getInstance();
                MessageSender sender = MessageSender.create(msg);
                String content = msg.getMessageContent();
                NodeConversation conv = msg.getConversation();
                if(conv != null) {
                    String convUuid = conv.getUuid();
                    boolean isGroup = conv.mode;
                    Timber.d("^^^ isGroup: %s", isGroup);
                    // Contact attachments also add their contacts to the local address data before
                    // the message is saved.
                    MessageHistoryManager.AttachmentHolder attachmentHolder = MessageHistoryManager.convert(msg.getContentType(), Lists.newArrayList(msg.getAttachments())); //Tells whether there are attachments such as a contact vCard
                    MessageHistoryManager.getInstance().addContactsIfRequired(attachmentHolder.contacts);
                    ChatMessage message1;
                    Timber.d("AMS: Created At: " + msg.getPnNative().message.createdAt);
                    // createdAt, in seconds with a fraction, is formatted to three decimals.
                    // Example: 1500000000.5 becomes "1500000000.500".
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
                    // Temp acks are read acks stored before their message existed. They are
                    // replayed through the normal ack handler and then deleted, and no unread
                    // notification is added.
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

                        // The notification text comes from pn_gcm; without it no unread
                        // notification is added and the gap is only logged.
                        if (msg.getPnGcm() != null) {
                            String title = msg.getPnGcm().data.title;
                            String summary = msg.getPnGcm().data.summary;
                            ModelMessage.PnNative pnNative = msg.getPnGcm().data.gcmNative;
                            NotificationDisplayManager.getInstance().addUnreadNotification(title, summary, pnNative);
                        } else {
                            LogUtils.crashlyticsLog(AlrerelMessengerService.class.getSimpleName(), msg+"");
                            LogUtils.crashlyticsLog(new Exception("PnGcm Missing"));
                        }

                        // Counts messages received while no activity is running apart from those
                        // received in the foreground.
                        if (AbstractBaseActivity.runningActivitiesCount == 0) {
                            PrefHelper.increaseBG_PUBNUB_MessageCount();
                        } else {
                            PrefHelper.increaseFG_PUBNUB_messageCount();

                        }
                    }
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

    /**
     * Reloads both contact lists now, then sends the contact and message broadcasts on the UI
     * thread after 4000 ms.
     */
    protected void reloadContactsAndNotifyUi() {
        ContactsController.instance().loadCompanyContactsFromDB();
        ContactsController.instance().loadContactsFromDB();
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
     * Posting a new instance without setting the field turns socket logging off, since the default
     * is false.
     */
    public static class PhoenixLogEnableEvent {
        public boolean logEnabled = false;
    }

    /**
     * Posted by other code to drop the socket; ReconnectPhoenixEvent brings it back with the
     * stored URL.
     */
    public static class DisconnectPhoenixEvent { }
    public static class ReconnectPhoenixEvent { }

    /**
     * Resends every stored delivery ack whose delivered column is false, in one push per row.
     */
    private void retryFailedDeliveryAcks() {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    List<DeliveryAckRequest.DeliveryAckModel> failedDeliveryAcks =
                            DBHelper.getAllByFieldValue("delivered", false, DeliveryAckRequest.DeliveryAckModel.class);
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
     * Type 0 marks a chat message and any other type a broadcast; sendDeliveryAck picks the
     * request field by it. A database error is only printed, and the ack is still returned for
     * sending.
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


    /**
     * EventBus entry point; a posted DeliveryAckModel is sent on the posting thread's path.
     */
    public void onEvent(final DeliveryAckRequest.DeliveryAckModel deliveryAckModel) {
        sendDeliveryAck(deliveryAckModel);
    }

    /**
     * Sends only when the delivery ack channel exists and can push; otherwise the stored row waits
     * for retryFailedDeliveryAcks. An ok reply sets delivered and saves the row.
     */
    private void sendDeliveryAck(DeliveryAckRequest.DeliveryAckModel deliveryAckModel) {
        if(phoenixChannels != null) {
            final Channel phoenixChannel = phoenixChannels.get(Channels.SERVER_DELIVERY_ACKS.format(""));
            if (phoenixChannel != null && phoenixChannel.canPush()) {
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        ObjectMapper mapper = new ObjectMapper(); // jackson's objectmapper
                        try {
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
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Unlike sendDeliveryAck, this does not check canPush. Each row is pushed in turn and marked
     * delivered only on its own ok reply.
     */
    private void sendDeliveryAckList(final List<DeliveryAckRequest.DeliveryAckModel> deliveryAckModels) {
        if(phoenixChannels != null) {
            final Channel phoenixChannel = phoenixChannels.get(Channels.SERVER_DELIVERY_ACKS.format(""));
            if (phoenixChannel != null) {
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        ObjectMapper mapper = new ObjectMapper(); // jackson's objectmapper
                        try {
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

    /**
     * EventBus entry point for messages saved outside this class.
     */
    public void onEvent(NotifyIncomingMessageEvent event) {
        notifyIncomingMessage(event.conversation, event.newMessage);
    }


    /**
     * Looks for a client under the payload's conversation uuid or the saved conversation's uuid.
     * For one-to-one, code 95 goes to the local conversation's client and UpdateAckEvent is
     * posted. For a group, the message is marked seen, then a read ack is sent and the unread
     * notification deleted, while code 95 goes to the client under the payload uuid. With no such
     * client, "**" gets code 95 when it is bound.
     */
    protected void notifyIncomingMessage(NodeConversation conversation, final ChatMessage newMessage) {
        // A null conversation is replaced by an empty NodeConversation, so the uuid lookups below
        // do not dereference null.
        NodeConversation nodeConversation = Optional.fromNullable(conversation).or(new NodeConversation());
        String uuid = nodeConversation.getUuid();

        //check if a client is bound for this conversation
        boolean isClientConnected = isClientConnected(uuid, newMessage.getConversation().getUuid());
        if (isClientConnected) {
            if(!(nodeConversation.mode)) {
                try {
                    //notify about the incoming message.
                    ChatMessage chatMessage = ConversationManager.getInstance().getMessageForView(newMessage.getConversation().getUuid(), newMessage.getUuid());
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


    /**
     * EventBus entry point: a stored ack is replayed as if it had just arrived on "read_ack".
     */
    public void onEvent(final TempAck tempAck) {
        MessageAcknowledHandler handler = new MessageAcknowledHandler();
        handler.handle(tempAck.getPayload(), "read_ack");

    }

    /**
     * Finds the first top-level field that names a handler and runs that handler on a background
     * task. A message with no such field is dropped, and parse errors are logged rather than
     * thrown.
     */
    private void parseAndForward(final String jsonString) {
        try {
            String key = getHandlerKey(jsonString);
            Timber.e("Found a key : " + key);
            if (key != null) {
                final String finalKey = key;
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        // The handler gets the matching key as its second argument, which
                        // key-driven handlers such as EventHandler and PresenceHandler rely on.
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
     * Gson keeps JSON fields in document order, so the first field that is a key wins. Example:
     * {"pn_native":{...},"pn_gcm":{...}} picks "pn_native".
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
        // The flag is set before the connect starts, so isRunning is already true while initPubnub
        // works.
        running.set(true);
        initPubnub();
        // After a restart of a sticky service the intent is null, so only initPubnub runs.
        if (intent != null) {
            String action = intent.getAction();
            if ("enable_gcm_push_poll_receiver".equals(action)) {
                // Both push actions finish their wakeful intent after the registration check,
                // which releases the wake lock their receiver holds.
                enablePushNotification();
                PollAlarmReceiver.completeWakefulIntent(intent);
            } else if ("enable_gcm_push_connectivity".equals(action)) {
                enablePushNotification();
                ConnectivityChangeObserver.completeWakefulIntent(intent);
            } else {
                try {
                    if(phoenixWebSocket != null) {
                        // A connected socket makes the GCM heartbeat alarm unnecessary, so it is
                        // removed.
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
        // Read by the socket logger on each call, so the change takes effect at once.
        phoenixLogEnabled = phoenixLogEnableEvent.logEnabled;
    }

    public void onEventBackgroundThread(DisconnectPhoenixEvent disconnectPhoenixEvent) {
        // The endpoint is set to an empty string before disconnecting; ReconnectPhoenixEvent puts
        // webSocketUrl back and rejoins.
        if (phoenixWebSocket != null) {
            phoenixWebSocket.setEndpointUri("");
            try {
                phoenixWebSocket.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void onEventBackgroundThread(ReconnectPhoenixEvent reconnectPhoenixEvent) {
        if (phoenixWebSocket != null) {
            // The stored URL is restored before rejoining, because leaveAndRejoinChannels calls
            // connect on the same socket.
            phoenixWebSocket.setEndpointUri(webSocketUrl);
            leaveAndRejoinChannels();
        }
    }

    @Override
    public void onDestroy() {
        //register for push when there is no GCM registration id yet
        enablePushNotification();
        // The socket is stopped on a background task, which can run after super.onDestroy has
        // returned.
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
        // The null check covers the early stop in onCreate, where the receiver was never
        // registered.
        if(mConnectivityBroadRec != null)
            unregisterReceiver(mConnectivityBroadRec);
        EventBus.getDefault().unregister(this);
        running.set(false);
        super.onDestroy();
    }

    private void enablePushNotification() {
        String gcmRegistrationId = PrefHelper.getGCMRegistrationId();
        // Both null and empty ids count as missing here.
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
        // phoenixWebSocket keeps its value after disconnect, so a later initPubnub returns at its
        // guard instead of building a new socket.
        if(phoenixWebSocket != null) {
            try {
                phoenixWebSocket.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Set after disconnect; publishToServer then stores messages as failed instead of
        // publishing.
        isPubnubShutDown = true;
    }

    /*
     Dispatches a control message to the handler registered for its event_type
      */
    private void parseAndForwardControl(final String jsonString) {
        JsonParser parser = new JsonParser();
        final JsonObject jsonObject = parser.parse(jsonString).getAsJsonObject();
        // Payloads without event_type are ignored. The value selects the handler in sJsonEventMap,
        // and the handler runs on a background task.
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

    /**
     * A ChatMessage posted on EventBus is retried on the main thread, including the database read
     * inside retryMessageSend.
     */
    public void onEventMainThread(ChatMessage msg) {
        retryMessageSend(msg);
    }

    /**
     * Only when connected: finds conversations with unsent messages, stores a failed transaction
     * for each, then processes all stored transactions. Nothing happens while isNoConnectivity is
     * set.
     */
    private void retryFailedTransactions() {
        if (!isNoConnectivity) {
            Task.callInBackground(new Callable<List<Conversation>>() {
                @Override
                public List<Conversation> call() throws Exception {
                    return DBHelper.getConvesationsForUnsentMessages();
                }
            }).continueWithTask(new Continuation<List<Conversation>, Task<Void>>() {
                @Override
                public Task<Void> then(Task<List<Conversation>> task) throws Exception {
                    // A failed query is only logged; the processing step below still runs on the
                    // transactions already stored.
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
                // Scheduled on the UI executor, but processFailedTransactions moves the work back
                // to a background thread.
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
     * Synchronized so concurrent calls read and chain transactions one at a time, though the
     * publishing continues after it returns. MESSAGE_ACK rows republish the ack with their own id,
     * whose uuid field holds the layer id. CONVERSATION rows are chained one after another on
     * newTask; other types are not handled here.
     */
    private synchronized void processFailedTransactionsThreadSafe() {
        Timber.d("!!! Processing failed Transactions...");
        final List<FailedTransaction> transactions = ConversationManager.getInstance().getFailedTransactions();
        Timber.e("!!! Transactions Count: %s", transactions.size());
        Task<Object> newTask = Task.forResult(null);
        final ConversationManager convManager = ConversationManager.getInstance();

        for (final FailedTransaction model : transactions) {
            Timber.d("#@# Publishing failed transaction process event");
            // A ProcessingEvent with false marks the start for each transaction; the paths that
            // finish post the same id with true.
            EventBus.getDefault().post(new MessagePollService.ProcessingEvent("FailedTransaction",
                    model.getId(), false));
            switch (model.getType()) {
                case MESSAGE_ACK:
                    Timber.d("!!! Message Ack");
                    publishMessageAck(model.getUuid(), model.getPayload(), model.getId());
                    break;
                case CONVERSATION:
                    Timber.d("!!! Conversation case");
                    // Each conversation waits for the one before it. continueWithTask runs even
                    // after a fault, so one failed conversation does not stop the later ones.
                    newTask = newTask.continueWithTask(

                            new Continuation<Object, Task<Object>>() {
                                @Override
                                public Task<Object> then(Task<Object> objectTask) throws Exception {
                                    Timber.d("!!! Continuing with conversation task");
                                    final Task<Object>.TaskCompletionSource completedTask = Task.create();

                                    // The payload holds the conversation row id. A payload that
                                    // does not parse faults this step, and the continuation below
                                    // logs it.
                                    final long convId = Long.parseLong(model.getPayload());
                                    Timber.d("!!! Conv Id: %s", convId);
                                    try {
                                        final Conversation conversation =
                                                DBHelper.getById(convId, Conversation.class);

                                        // A deleted conversation clears its transaction and yields
                                        // null, and retryMessageSendForConversation ignores null.
                                        if (conversation == null) {
                                            Timber.d("!!! deleting conversation..");
                                            convManager.clearFailedTransaction(model.getId());
                                            EventBus.getDefault().post(new MessagePollService.ProcessingEvent("FailedTransaction",
                                                    model.getId(), true));
                                            completedTask.setResult(null);
                                        } else {
                                            Timber.d("!!! Processing conversation: %s", conversation);

                                            // Synced conversations go straight to the resend;
                                            // unsynced ones are created on the server first and
                                            // resend only if that succeeds.
                                            if (conversation.isSynced()) {
                                                completedTask.setResult(conversation);
                                            } else {
                                                Timber.d("!!! Creating Server conversation...");
                                                AlrerelMessengerService.this.createServerConversation(conversation)
                                                        .continueWith(new Continuation<Conversation, Object>() {
                                                            @Override
                                                            public Object then(Task<Conversation> conversationTask) throws Exception {
                                                                Timber.d("!!! Server conversation created");

                                                                if (conversationTask.isFaulted()) {
                                                                    completedTask.setError(conversationTask.getError());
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
                            // A failed creation is only logged; the transaction row stays for the
                            // next pass.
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

    /**
     * Retries the first failed message of the conversation. When there is none, the conversation's
     * failed transaction is cleared and marked finished, which ends the retry loop for that
     * conversation.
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
                        FailedTransaction transaction=ConversationManager.getInstance().getFailedTransaction(conversation);
                        manager.clearFailedTransaction(conversation.getUuid());
                        if(transaction!=null) {
                            EventBus.getDefault().post(new MessagePollService.ProcessingEvent("FailedTransaction",transaction.getId(),true));
                        }
                        // A null task from onSuccessTask completes with null, so the next step
                        // gets no message and does nothing.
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
                    // Only sent values 2 and 0 are retried; a message in any other state is left
                    // alone.
                    if (message != null && (message.getSent() == 2 || message.getSent() == 0)) {
                        Timber.d("!!! Retrying failed message...%s", message);
                        retryMessageSend(message);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Saves a group message from the Me channel with self as sender and returns the conversation's
     * last message, read back after the save.
     */
    private ChatMessage saveMessageGroupFromMeChannel(MeChannelMessage model, boolean hasAttachments, List<Attachment> attachments) {
        MeChannelMessage.Conversation conversationObject = model.getMessage().getConversation();
        MeChannelMessage.Message msgObject = model.getMessage();
        ContactsManager contactsManager = ContactsManager.getInstance();
        ConversationManager conversationManager = ConversationManager.getInstance();
        Conversation conv = conversationManager
                .saveMessageGroupChatFromMeChannel(conversationObject.getUuid(), contactsManager.getSelf(true), msgObject
                        .getContent(), msgObject.getContentType(), hasAttachments, attachments, msgObject
                        .getUuid(), true, "", "", model.getMessage().getCreatedAtDate());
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

        @Override public void storeTimeToken(String timeToken) {

        }
    }

    /**
     * Joins the typing channel once. The containsKey guard prevents a second join, and the map
     * entry is put before join, so a concurrent call sees it. The join uses the current
     * authPayload.
     */
    private void subscribeTypingStatus() {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                String name = Channels.SERVER_TYPING_STATUS.format(null);
                if (phoenixChannels != null && phoenixWebSocket != null && !phoenixChannels.containsKey(name)) {
                    Channel channel = phoenixWebSocket.chan(name, authPayload, null, null);
                    phoenixChannels.put(name, channel);
                    channel.join();
                }
                return null;
            }
        });
    }

    /**
     * Removes the typing channel from the map and the socket before leaving it, so
     * sendTypingStatus stops finding it at once.
     */
    private void unSubscribeTypingStatus() {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                Channel channel = phoenixChannels == null ? null : phoenixChannels.remove(Channels.SERVER_TYPING_STATUS.format(null));
                if (channel != null) {
                    phoenixWebSocket.remove(channel);
                    channel.leave();
                }
                return null;
            }
        });
    }

    /**
     * Handler at index 3, for the broadcast channel. It stores the broadcast token that the next
     * join of that channel resumes from.
     */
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

        @Override public void storeTimeToken(String timeToken) {
            PrefHelper.storeBroadcastLastTimeToken(timeToken);
        }
    }

    /**
     * Any lookup error counts as "not stored", so the message is processed.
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

    /**
     * Same rule for broadcast cards: a lookup error lets the card be saved.
     */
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
            // Example: token "15000000000000000" keeps "1500000000000"; with a local clock of
            // 1500000000400 the stored difference is 400. A shorter token throws and is logged.
            long serverTimeInMillis = Long.parseLong(timetoken.substring(0, 13));
            long timeDifference = userTime - serverTimeInMillis;
            PrefHelper.storeTimeDifference(timeDifference);
        } catch (Exception e) {
            LogUtils.crashlyticsLog(e);
        }
    }

    /**
     * Handler at index 2, for the control channel. Payloads are dispatched by event_type, and the
     * stored token comes from the local clock, not from the payload.
     */
    class ControlCallback extends PubnubCallback implements IMessageCallback {

        @Override public void onMessage(Envelope envelope) {
            // Example: a local time of 1500000000000 ms gives "1500000000000000", 16 digits, so
            // the join-time scaling leaves it unchanged.
            String timetoken =(System.currentTimeMillis()*1000L)+"";
            try {
                parseAndForwardControl(envelope.getPayload().toString());
            } catch (JsonParseException jpe) {
                jpe.printStackTrace();
            }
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
            // Handles "company_settings_changed". The whole model is stored, and the individual
            // feature flags are written only when settings are present.
            ModelCompanySettings modelCompanySettings = mJsonParser.fromJson(message, ModelCompanySettings.class);
            Timber.d("Parsed Message ModelCompanySettings: %s", mJsonParser.toJson(modelCompanySettings));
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

    class BotUpdatedEvent implements PubnubEventHandler {
        @Override
        public void handle(String message, String channelName) {
            // Handles "bot_updated". When a screen is bound to the bot's non-secret conversation,
            // a local broadcast tells it to reload messages.
            ModelBotUpdated modelBotUpdated = mJsonParser.fromJson(message, ModelBotUpdated.class);
            Timber.d("Parsed Message BotUpdatedEvent: %s", mJsonParser.toJson(modelBotUpdated));
            BotsManager.getInstance().updateBotDetails(modelBotUpdated.getBot());
            try{
                String layer_id=modelBotUpdated.getBot().getLayerId();
                Conversation conversation = ConversationManager.getInstance().getConversationByLayerIdAndSecret(layer_id,false);
                if(conversation!=null)
                {
                    String conversation_uuid=conversation.getUuid();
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
            // Updated on every connectivity broadcast; publishToServer and retryFailedTransactions
            // read it.
            isNoConnectivity = !Connectivity.isConnected(context);
            if (!isNoConnectivity) { // leave and rejoin
                Task.callInBackground(new Callable<Object>() {
                    @Override public Object call() throws Exception {
                        // A socket that has joined once rejoins at once. Otherwise the check is
                        // repeated after 30 seconds, and a rejoin starts only if the socket exists
                        // by then and still has not joined.
                        if(phoenixWebSocket != null && phoenixWebSocket.joinedOnce) {
                            leaveAndRejoinChannels();
                        } else  {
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

            // Offline posts NetworkDownEvent and disconnects in the background, but only if the
            // device is still offline when the task runs.
            if (isNoConnectivity) {
                EventBus.getDefault().post(new NetworkDownEvent(intent));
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
     * Completes a read-ack push. Success clears the stored transaction and marks it finished.
     * Failure stores a new failed ack when there is no id yet, or raises the repeat count of the
     * stored one.
     */
    class PublishMessageAckCallback extends PubnubCallback {

        String mLayerId;
        String mJsonPayload;
        long mFailedTransactionId;

        /**
         * The first argument is the layer id passed to publishMessageAck, kept for storing a new
         * failed ack.
         */
        PublishMessageAckCallback(String uuid, String payloadJson, long failedTransactionId) {
            mLayerId = uuid;
            mJsonPayload = payloadJson;
            mFailedTransactionId = failedTransactionId;
        }

        @Override
        public void onMessage(Envelope msg) {
            // An ok reply counts as success whatever its payload; the original JSON is what gets
            // logged.
            successCallback("", mJsonPayload);
        }

        public void successCallback(String channel, Object responseJsonString) {
            Timber.d("Status published successfully: %s", responseJsonString);
            // Ids of 0 or less were never stored, so there is nothing to clear.
            if (mFailedTransactionId > 0) {
                ConversationManager.getInstance().clearFailedTransactionAsync(mFailedTransactionId);
                EventBus.getDefault().post(new MessagePollService.ProcessingEvent("FailedTransaction",mFailedTransactionId,true));
            }

        }

        @Override
        public void errorCallback(String channel, Error error) {
            if (mFailedTransactionId <= 0) {
                ConversationManager.getInstance().storeFailedMessageAckAsync(mLayerId, mJsonPayload);

            } else {
                ConversationManager.getInstance().updateCountForRepeatFailureAsync(mFailedTransactionId);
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

    /**
     * Base for the channel handlers. onMessage sets lastTimeToken from the local clock, replaces
     * it with the payload's "timetoken" when present, dispatches through parseAndForward, then
     * stores the token. Subclasses differ only in where they store it.
     */
    abstract class PubnubCallback implements IMessageCallback {

        @Override
        public void onMessage(Envelope envelope) {
            // Fallback token is local milliseconds times 1000. Example: 1500000000000 gives
            // "1500000000000000".
            lastTimeToken = System.currentTimeMillis() * 1000 + "";
            try {
                JsonParser parser = new JsonParser();
                JsonObject object = parser.parse(envelope.getPayload().toString()).getAsJsonObject();
                lastTimeToken = object.get("timetoken").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                parseAndForward(envelope.getPayload().toString());
            } catch (JsonParseException jpe) {
                LogUtils.crashlyticsLog(jpe);
                jpe.printStackTrace();
            }
            storeTimeToken(lastTimeToken);
        }

        public void successCallback(String channel, Object message, String timetoken) {
            Timber.d("Message Received Channel...: %s at timestamp %s", channel, timetoken);
            Timber.d("Message Received...: %s", message.toString());
            lastTimeToken = timetoken;
            try {
                parseAndForward(message.toString());
            } catch (JsonParseException jpe) {
                LogUtils.crashlyticsLog(jpe);
                jpe.printStackTrace();
            }
            storeTimeToken(timetoken);
        }

        public void errorCallback(String channel, Error pubnubError) {
            Timber.d("===> Pubnub error callback");
        }

        public void connectCallback(String channel, Object message) {
            Timber.d("===> Pubnub %s connected; message received: %s", channel, message);
            if (Channels.MESSAGES.format(mProfileManager.getLayerId()).equals(channel)) {
                Timber.d("===> Pubnub MESSAGE CHANNEL");
                PubnubConfig.increaseConnectCount();
            }
        }

        public void disconnectCallback(String channel, Object message) {
            Timber.d("===> Pubnub %s disconnected; message received: %s", channel, message);
            if (Channels.GLOBAL_PRESENCE.format("").equals(channel)) {
                PubnubConfig.increaseDisconnectCount();
            }
        }

        protected String extractTimeToken(String channel, Object message) {
            String lastTimeToken;
            try {
                JSONArray obj = (JSONArray) message;
                lastTimeToken = (String) obj.get(2);
                Timber.d("===> Pubnub %s disconnected; last Time Stamp : %s", channel, lastTimeToken);
            } catch (Exception exp) {
                Timber.e(exp, "exp");
                lastTimeToken = String.valueOf(System.currentTimeMillis() * 1000);
            }
            return lastTimeToken;
        }

        public void reconnectCallback(String channel, Object message) {
            Timber.d("===> Pubnub Channel Reconnect: %s", channel);
            Timber.d("===> Pubnub Channel Name: %s", Channels.MESSAGES.format(mProfileManager.getLayerId()));
            if (Channels.MESSAGES.format(mProfileManager.getLayerId()).equals(channel)) {
                Timber.d("===> Pubnub MESSAGE CHANNEL");
            }
        }

        /**
         * Each subclass decides which preference, if any, holds its channel's resume token.
         */
        public abstract void storeTimeToken(String timeToken);
    }

    /**
     * Handler at index 0, for the user's messages channel; its chat payloads reach
     * ChatMessageHandler through the "pn_native" key.
     */
    class ReceiveMessageCallback extends PubnubCallback {

        ReceiveMessageCallback() {
            super();
        }

        @Override
        public void connectCallback(String channel, Object message) {
            super.connectCallback(channel, message);
        }

        @Override
        public void reconnectCallback(String channel, Object message) {
            super.reconnectCallback(channel, message);
        }

        @Override
        public void errorCallback(String channel, Error pubnubError) {
            super.errorCallback(channel, pubnubError);
        }

        @Override
        public void storeTimeToken(String timeToken) {
            // Both tokens get the same value; the history token is the one
            // subscribeToPhoenixChannels resumes from.
            PrefHelper.storeLastTimeToken(timeToken);
            PrefHelper.storeLastHistoryTimeToken(timeToken);
        }
    }

    /**
     * Completes one publish task. Success sets the sent state and sent date and notifies the
     * client; failure marks the message and stores a failed transaction. Both finish pendingTask,
     * which publishToServer waits on.
     */
    class PublishMessageCallback extends PubnubCallback implements IMessageCallback {
        ChatMessage mChatMessage;
        Task<Void>.TaskCompletionSource pendingTask;

        public PublishMessageCallback(ChatMessage message, Task<Void>.TaskCompletionSource task) {
            super();
            mChatMessage = message;
            pendingTask = task;
        }

        @Override
        public void onMessage(Envelope envelope) {
            // The channel argument is only a label for the log line below.
            successCallback("test", envelope.getPayload().toString());
        }

        public void successCallback(String channel, Object message) {

            Timber.d("!!! Message successfully published on: %s message: %s", channel, message.toString());
            PhoenixResponse response = null;
            // The REST path passes a PhoenixResponse; the channel path passes JSON text, which
            // plain Gson parses. A parse failure leaves response null, and only the sent state is
            // updated.
            if (message instanceof PhoenixResponse) {
                response = (PhoenixResponse) message;
            } else {
                try {
                    response = new Gson().fromJson(message.toString(), PhoenixResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mChatMessage != null) {
                if (response != null) {
                    try {
                        if (response.response.time_token != null) {
                            updateTimeDifference(String.valueOf(response.response.time_token));
                        }
                        // The sent date is sentAt / 1000 in milliseconds. Without a token,
                        // currentTimeMillis times 1000, divided by 1000, gives the current time.
                        Long sentAt = response.response.time_token == null ? System.currentTimeMillis() * 1000 : response.response.time_token.longValue();
                        Date sentDate = new Date();
                        sentDate.setTime(sentAt / 1000);
                        ConversationManager.getInstance().updateMessageSent(mChatMessage, 1, sentDate);
                        Conversation conv = ConversationManager.getInstance().updateLastMessageForConversation(mChatMessage.getConversation().getId());
                        if (conv != null) {
                            EventBus.getDefault().post(new ConversationItemAdapter.ConversationUpdatedEvent(conv));
                        }
                    } catch (Exception e) {
                        // Any error while saving the date still records sent value 1, so the
                        // message does not stay pending.
                        ConversationManager.getInstance().updateMessageSent(mChatMessage, 1);
                        e.printStackTrace();
                    }
                } else {
                    ConversationManager.getInstance().updateMessageSent(mChatMessage, 1);
                }
                Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageSent());

                Timber.d("!!! Clearing failed message transations: %s", mChatMessage.getUuid());
                // Finishing the task lets publishToServer's continuation replay stored failed
                // transactions.
                pendingTask.setResult(null);

                // The bound client gets the stored message as code 100 after a
                // ChatMessageStageChanged event with the MESSAGE_SENT action.
                Message msg = Message.obtain(null, 100, mChatMessage);
                if (mChatMessage.getConversation() != null) {
                    String convUuid = mChatMessage.getConversation().getUuid();
                    if (!TextUtils.isEmpty(convUuid) && mClients.containsKey(convUuid)) {
                        try {
                            ChatMessage chatMessage = ConversationManager.getInstance().getMessageForView(convUuid, mChatMessage.getUuid());
                            EventBus.getDefault().post(new ChatMessageStageChanged(chatMessage, "com.alrerel.action.MESSAGE_SENT"));
                            mClients.get(convUuid).send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Runs on every success, whether or not a message was attached.
            retryFailedTransactions();
        }

        @Override
        public void successCallback(String channel, Object message, String timetoken) {
        }

        @Override
        public void errorCallback(String channel, Error pubnubError) {
            Timber.e("!!! ==== PUBNUB ERROR ==== %s and %s", channel, pubnubError);

            if (mChatMessage != null) {
                Timber.e("=== pubnub error setting the failed message");
                Conversation conversation = mChatMessage.getConversation();
                // Sent value 2 plus a stored failed transaction put the message on the retry path;
                // an existing transaction is posted as finished.
                ConversationManager.getInstance().updateMessageSent(mChatMessage, 2);
                ConversationManager.getInstance().storeFailedMessageAsync(conversation);
                FailedTransaction model = ConversationManager.getInstance().getFailedTransaction(conversation);

                if (model != null) {
                    EventBus.getDefault().post(new MessagePollService.ProcessingEvent("FailedTransaction", model.getId(), true));
                }
            }
            // Faulting the task skips publishToServer's onSuccess continuation.
            pendingTask.setError(new RuntimeException("some shit happened"));

            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageFailed());
            ChatMessage failedChatMessage = ConversationManager.getInstance().getMessageForView(mChatMessage.getConversation().getUuid(), mChatMessage.getUuid());
            EventBus.getDefault().post(new ChatMessageStageChanged(failedChatMessage, ""));

        }

        @Override
        public void storeTimeToken(String timeToken) {

        }
    }

    class AppVersionChanged implements PubnubEventHandler {

        @Override
        public void handle(String json, String key) {
            // Handles "app_version_changed". Only payloads whose OS name and device type are both
            // "android" are stored, and the user-closed flag is reset so the prompt shows again.
            ModelAppVersionChanged mAppVer = mJsonParser.fromJson(json, ModelAppVersionChanged.class);
            Timber.d("Parsed Message App Version Changed : %s", mJsonParser.toJson(mAppVer));
            if (mAppVer != null && mAppVer.getVersion() != null
                    && "android".equals(mAppVer.getVersion().getOsName())
                    && "android".equals(mAppVer.getVersion().getDeviceType())) {
                PrefHelper.setPushAppVersionUserClosed(false);
                PrefHelper.setPushAppVersionName(mAppVer.getVersion().getVersionName());
                PrefHelper.setPushAppVersionCode(mAppVer.getVersion().getVersionCode());
                PrefHelper.setPushAppVersionMessage(mAppVer.getVersion().getMessage());
                PrefHelper.setPushAppVersionForce(mAppVer.getVersion().isForce());
                Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.applicationUpdated());
            }
        }
    }

    class UserLeftCompany implements PubnubEventHandler {

        @Override
        public void handle(String json, String key) {
            // Handles "user_left_company". If the user is this account, all company data is
            // removed locally; otherwise the user is taken out of conversations and their contact
            // loses its company.
            ModelUserLeftCompany mUserLeft = mJsonParser.fromJson(json, ModelUserLeftCompany.class);
            Timber.d("Parsed Message User Left Company : %s", mJsonParser.toJson(mUserLeft));
            if (mUserLeft != null && mUserLeft.getUser() != null) {
                if (mUserLeft.getUser().getAlrerelId() != null) {
                    // A non-numeric Alrerel id makes parseLong throw, which aborts the rest of this
                    // handler.
                    BroadcastManager.getInstance().removeReplyToUser(Long.parseLong(mUserLeft.getUser().getAlrerelId()));
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.reloadBroadcasts(true));
                }
                int updateContactRows = 0, delOrSoftDelConvRows = 0;
                // Self: company bots removed, the listed conversations deleted and all wiped,
                // company id and name cleared on contacts, prefs and the stored email cleared,
                // then the screens are told.
                if (ContactsManager.getInstance().getSelf(false).getLayerId().equals(mUserLeft.getUser().getLayerId())) {
                    // remove all company bots
                    BotsManager.getInstance().removeAllCompanyBots();
                    // delete all conversation from local db
                    delOrSoftDelConvRows = ConversationManager.getInstance().deleteConversation(mUserLeft.getConversations());
                    ConversationManager.getInstance().wipeAllConversations();
                    try {
                        // set company id and company name as null
                        updateContactRows = DBHelper.updateCompanyIdAndNameToNull();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // remove company info from shared preference
                    PrefHelper.removeCompanyInfo();
                    mProfileManager.saveEmail(null);
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.selfRemoveFromConversation());
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.unreadCountChanged());
                    EventBus.getDefault().post(new com.alrerel.android.events.bot.BotUpdatedEvent());
                } else {
                    // delete user from conversations member
                    delOrSoftDelConvRows = ConversationManager.getInstance().deleteMemberFromAllConversations(mUserLeft);
                    updateContactRows = ContactsManager.getInstance().updateCompanyNameAndIdToNull(mUserLeft.getUser());
                    if (delOrSoftDelConvRows >= 0)
                        Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.addRemoveConversationMembers());
                }
                // Both counts start at 0, so the reload and broadcast run unless a call reports a
                // negative count.
                if (updateContactRows >= 0)
                    reloadContactsAndNotifyUi();

                if (updateContactRows >= 0 || delOrSoftDelConvRows >= 0)
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());
            }

        }
    }


    class CompanyContactRefresh implements PubnubEventHandler {

        @Override
        public void handle(String json, String key) {
            // Handles "company_contacts_refresh". CompanyContactService is started with paging
            // extras, except while a sync is running or when no company id is stored.
            ModelCompanyContactRefresh rContact = mJsonParser.fromJson(json, ModelCompanyContactRefresh.class);
            Timber.d("Parsed Message Refresh Contact : %s", mJsonParser.toJson(rContact));
            if (rContact != null && !PrefHelper.isCompanyContactsSyncing()) {
                String companyId = PrefHelper.getCompanyId();
                if (companyId != null) {
                    Intent intent = new Intent(AlrerelMessengerService.this.getApplicationContext(), CompanyContactService.class);
                    intent.putExtra("total_entries", rContact.getTotalCompanyUsers());
                    intent.putExtra("per_page", 100);
                    intent.putExtra("current_page", 0);
                    intent.putExtra("company_id", companyId);
                    AlrerelMessengerService.this.startService(intent);
                }

            }
        }
    }

    class BroadcastHandler implements PubnubMessageHandler {
        @Override
        public void handle(String json, String key) {
            // Handles top-level "card" payloads. Only cards not yet stored get a type-1 delivery
            // ack, a toast and a save.
            ModelBroadcast modelCard = mJsonParser.fromJson(json, ModelBroadcast.class);
            Timber.d("Parsed Message broadcast : %s", mJsonParser.toJson(modelCard));
            // skip cards that are already stored
            if (modelCard != null && modelCard.getCard() != null
                    && !broadcastCardExists(modelCard.getCard().getUuid())) {
                sendDeliveryAck(saveDeliveryAck(modelCard.getCard().getUuid(), 1));

                // Counts broadcasts received while no activity is running apart from those
                // received in the foreground.
                if (AbstractBaseActivity.runningActivitiesCount == 0)
                    PrefHelper.increaseBG_PUBNUB_BroadcastCount();
                else PrefHelper.increaseFG_PUBNUB_BroadcastCount();

                showToasts("New Broadcast Received");

                if (modelCard != null && modelCard.getCard() != null) {
                    try {
                        BroadcastCard bc = BroadcastManager.getInstance().saveBroadcast(modelCard);
                        // A system notification is shown only when no screen is bound; screens
                        // reload through the broadcasts below either way.
                        if (noClientConnected()) {
                            NotificationDisplayManager.getInstance().displayNotification(modelCard);
                        }
                        Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.reloadBroadcasts(bc));
                        Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.unreadCountChanged());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void showToasts(final String toast) {
            // Toasts must run on the UI thread, and handlers run on background tasks.
            AlrerelApp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Ui.toast(AlrerelMessengerService.this, toast);
                }
            });
        }
    }

    class ContactUpdated implements PubnubEventHandler {

        @Override
        public void handle(String json, String key) {
            // Handles "contact_updated". For this account the profile is updated; for others, the
            // contact row is updated. Contact screens reload only when the contact update reports
            // success, which the self path never sets.
            ModelContactUpdated uContact = mJsonParser.fromJson(json, ModelContactUpdated.class);
            Timber.d("!@#$Parsed Message Contact Updated : %s", mJsonParser.toJson(uContact));

            try {
                if (uContact != null && uContact.getUser() != null) {
                    ContactsManager cManager = ContactsManager.getInstance();
                    boolean success = false;
                    boolean updateAvatar = false;
                    String lastUpdatedAt = null;
                    Timber.d("Avatar upadted at: " + uContact.getUser().getAvatarUpdatedAt());
                    String selfLayerId = ProfileManager.getInstance().getLayerId();
                    String updatedLayerId = uContact.getUser().getLayerId();

                    // Self path: compares the new avatar timestamp with the stored one, and only a
                    // newer avatar clears the photo uri and deletes the cached medium image.
                    if (!TextUtils.isEmpty(selfLayerId) && selfLayerId.equals(updatedLayerId)) {
                        Timber.d("Self layer ID: " + selfLayerId);
                        lastUpdatedAt = ProfileManager.getInstance().getAvatarLastUpdated();
                        ProfileManager.getInstance().updateCurrentProfile(uContact);
                        updateAvatar = Utils.shouldUpdateAvatar(uContact.getUser().getAvatarUpdatedAt(), lastUpdatedAt);
                        if (updateAvatar) {
                            ProfileManager.getInstance().savePhotoUri(null);
                            File file = new File(FileUtils.getDirectory(".cache") + File.separator + "contact_medium_" + selfLayerId + ".jpg");
                            LogUtils.d(TAG, "Contact Avatar Medium Path: " + file.getAbsolutePath());
                            boolean isDeleted = file.delete();
                            LogUtils.d(TAG, "File Deleted: " + isDeleted);
                        }
                    } else {
                        AlrerelContact aContact = cManager.getContactByLayerId(updatedLayerId);
                        // The data version is read before updateAlrerelInfo for the same reason. If
                        // no contact exists for the layer id, the dereference throws and the outer
                        // catch logs it.
                        lastUpdatedAt = aContact.getDataVersion();
                        success = cManager.updateAlrerelInfo(uContact.getUser());
                        updateAvatar = Utils.shouldUpdateAvatar(uContact.getUser().getAvatarUpdatedAt(), lastUpdatedAt);
                        // For other contacts the cached medium image is deleted on every update,
                        // whatever the avatar comparison says.
                        File file = new File(FileUtils.getDirectory(".cache") + File.separator + "contact_medium_" + aContact.getLayerId() + ".jpg");
                        LogUtils.d(TAG, "Possible Avatar Medium Path: " + file.getAbsolutePath());
                        boolean isDeleted = file.delete();
                        LogUtils.d(TAG, "File Deleted: " + isDeleted);
                    }

                    Timber.d("Local Contact last updated at: " + lastUpdatedAt);
                    Timber.d("Update avatar: " + updateAvatar);
                    // A newer avatar also drops the download manager's cached file for the
                    // contact's id, so the next view downloads it again.
                    if (updateAvatar) {
                        AlrerelDownloadManager dm = AlrerelDownloadManager.instance();
                        dm.deleteAlrerelContactCachedFile(uContact.getUser().getAlrerelId());
                    }

                    Timber.d("Reload contact ui " + success);
                    if (success) {
                        reloadContactsAndNotifyUi();
                    }
                }

            } catch (Exception e) {
                LogUtils.crashlyticsLog("ContactUpdated", "Failed to update the contact");
                e.printStackTrace();
            }
        }
    }

    class WorkEmailChanged implements PubnubEventHandler {
        @Override
        public void handle(String message, String eventType) {
            // Handles "work_email_changed". It applies only to this account and only when the
            // company id matches the stored one.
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
                                        if(companyId.equals(currentCompanyId)) {
                                            PrefHelper.setCompanyEmail(email);
                                            mProfileManager.saveEmail(email);
                                            // The email has already been checked as non-empty at
                                            // this point, so verified is always set true.
                                            PrefHelper.setCompanyEmailVerified(TextUtils.isEmpty(email) ? false : true);

                                            // The self contact row is deleted so that it is built
                                            // again with the new email.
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

    class CompanyAssigned implements PubnubEventHandler {
        @Override
        public void handle(String message, String eventType) {
            // Handles "company_assigned". It applies only to this account and only when company
            // id, company name and email are all non-empty.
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
                            if(layerId.equals(contact.getLayerId())) {
                                if(!TextUtils.isEmpty(companyId) && !TextUtils.isEmpty(companyName) && !TextUtils.isEmpty(companyEmail)) {
                                    PrefHelper.setCompanyEmailVerified(true);
                                    PrefHelper.setCompanyId(companyId);
                                    PrefHelper.setCompanyName(companyName);
                                    PrefHelper.setCompanyEmail(companyEmail);

                                    ContactsManager.getInstance().deleteSelfFromDbIfExist();
                                    // Stores the new profile, queues company contact and bot sync
                                    // jobs, posts CompanyAssignedEvent, then rejoins all channels.
                                    ProfileManager profileManager = new ProfileManager(AlrerelMessengerService.this);
                                    profileManager.setCurrentProfile(user);
                                    AlrerelApp.getJobManager().addJobInBackground(new CompanyContactSyncJob());
                                    AlrerelApp.getJobManager().addJobInBackground(new CompanyBotsSyncJob());
                                    EventBus.getDefault().post(new CompanyAssignedEvent());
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
     * Handles "contact_joined". The contact is found by layer id, then by address-book uuid, email
     * and phone in that order; a found contact is updated and its member rows restored, and
     * otherwise a contact is created.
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
                    // Clears the deleted flag on every member row of that contact.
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

        /**
         * Opens TabActivity at tab position 2. FLAG_UPDATE_CURRENT keeps the one PendingIntent
         * with request code 3000 and replaces its extras.
         */
        private void postNotification(ModelContactJoined model) {
            String title = getString(R.string.app_name);
            String content = model.getPnGcm().getSummary();
            Context mContext = AlrerelMessengerService.this;
            Intent result = new Intent(AlrerelMessengerService.this, TabActivity.class);
            result.putExtra("tab_position", 2);
            result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext,
                    3000, result, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationDisplayManager.getInstance().displayGenericNotification(title, content, resultPendingIntent);
        }

    }

    class UserLeft implements PubnubMessageHandler {
        @Override
        public void handle(String message, String eventType) {
            // Handles top-level "users_left" payloads by deleting each listed layer id's contact
            // from the conversation, then telling member screens.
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
                        for (String layerId : usersLeft) {
                            conversationManager.deleteMembersFromConversation(conversation.getUuid(), ContactsManager.getInstance().getContactByLayerId(layerId));
                        }
                        Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.addRemoveConversationMembers());
                    }
                }
            }
        }
    }

    class NewConversation implements PubnubEventHandler {
        @Override
        public void handle(String message, String eventType) {
            // Handles "new_conversation". Mode is converted first; mode 0 initialises a one-to-one
            // conversation and any other value a group.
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
                    // The conversation is marked synced only when initialisation returned one; only
                    // the flag is written, so a message stored meanwhile stays its last message.
                    // The two broadcasts below are sent either way.
                    if (conversation != null) {
                        conversation.setSynced(true);
                        try {
                            DBHelper.getDao(Conversation.class).updateRaw("UPDATE conversations SET synced = 1 WHERE id = ?",
                                    String.valueOf(conversation.getId()));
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

    class ContactAvatarUpdated implements PubnubEventHandler {
        @Override
        public void handle(String message, String eventType) {
            // Handles "contact_avatar_updated". A contact already found by layer id is left
            // unchanged; otherwise the contact is found by phone, then email, and gets the layer
            // id, id, phone and avatar timestamp as its data version.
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

    class ConversationMemberRemoved implements PubnubEventHandler {
        @Override
        public void handle(String message, String eventType) {
            // Handles "conversation_members_removed". When the conversation no longer exists after
            // the removal, the self-removed broadcast goes out instead of the member-change one.
            ModelConversationMember model = mJsonParser.fromJson(message, ModelConversationMember.class);
            Timber.d("Parsed Message : %s", mJsonParser.toJson(model));
            ConversationManager.getInstance().deleteMemberFromConversation(model);
            ConversationManager.getInstance().addControlMessageToConversation(model);
            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());
            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.unreadCountChanged());
            Conversation conversation = ConversationManager.getInstance().getConversation(model.getConversation().getUuid());
            if(conversation == null)
                Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.selfRemoveFromConversation());
            else
                Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.addRemoveConversationMembers());
        }
    }

    class MuteStateEvent implements PubnubEventHandler {
        @Override
        public void handle(String message, String eventType) {
            // Handles both mute events. Only the first receiver in the payload is muted or
            // unmuted.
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
                // eventType is the matched key "user_prompt"; its value selects the prompt
                // handler, and only "contact_joined" is registered.
                String prompt = root.get(eventType).getAsString();
                Timber.d("User prompt received : " + prompt);
                sJsonUserPromptMap.get(prompt).handle(message, eventType);
            }
        }
    }

    /**
     * A prompt about a contact who joined: the contact is stored as a contact_joined event stores
     * it.
     */
    class ContactPrompt implements PubnubMessageHandler {
        @Override
        public void handle(String message, String eventType) {
            ModelUserPrompt prompt = mJsonParser.fromJson(message, ModelUserPrompt.class);
            // The prompt's contact goes through a JSON tree into the contact_joined contact type,
            // so the same ContactsManager methods apply.
            ModelContactJoined.PnNative.Contact contact = mJsonParser.fromJson(mJsonParser.toJsonTree(prompt.getContact()),
                    ModelContactJoined.PnNative.Contact.class);
            ContactsManager cManager = ContactsManager.getInstance();
            // Matching here is by layer id only, unlike ContactJoinedPrompt, which also tries
            // uuid, email and phone.
            if (cManager.getContactByLayerId(contact.getLayerId()) != null) {
                cManager.updateAlrerelInfo(contact);
            } else {
                cManager.createAlrerelContact(contact);
            }
            reloadContactsAndNotifyUi();
        }
    }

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
                // eventType is the key "event_type"; its value picks the handler. Example:
                // {"event_type":"logout"} runs UserLogoutEvent.
                String prompt = root.get(eventType).getAsString();
                Timber.d("Event received : " + prompt);
                sJsonEventMap.get(prompt).handle(message, eventType);
            }
        }
    }

    class PresenceHandler implements PubnubMessageHandler {
        @Override
        public void handle(String message, String eventType) {
            // The whole message is parsed as a map from key to user list, and only the list under
            // eventType is used.
            Map<String, List<ModelPresence.PresenceUser>> data = mJsonParser.fromJson(message, new TypeToken<HashMap<String, List<ModelPresence.PresenceUser>>>(){}.getType());
            Timber.d("--- data PRESENCE : " + data.isEmpty());
            ContactsManager cManager = ContactsManager.getInstance();

            List<ModelPresence.PresenceUser> users = data.get(eventType);
            for(ModelPresence.PresenceUser user : users) {
                if(user.getLayerId() != null) {
                    // Users without a layer id are skipped; the key is passed on unchanged.
                    cManager.updatePresence(user.getLayerId(), eventType, user.getUpdatedAt());
                }
            }
        }
    }

    class MessageAcknowledHandler implements PubnubMessageHandler {
        
        @Override
        public void handle(final String message, String eventType) {
            // Handles read acks from the channel, from temp-ack replay and from EventBus. Acks
            // without a sender layer id are ignored.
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
                        // The seen state is written in the background; the conversation it returns
                        // decides which screens are told.
                        Conversation conversation = conversationManager.setMessageSeen(ack, message);
                        return conversation;
                    }
                }).onSuccess(new Continuation<Conversation, Object>() {
                    @Override
                    public Object then(Task<Conversation> task) throws Exception {
                        Conversation conversation = task.getResult();
                        if (conversation != null) {
                            // Only a bound conversation screen gets the acked broadcast and the
                            // stage-change event; the unread count broadcast goes out for any
                            // conversation found.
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
            // Builds a transient ChatMessage of type "typing" for the sender's contact; unknown
            // senders are ignored.
            ModelTypingStatus model = mJsonParser.fromJson(message, ModelTypingStatus.class);
            Timber.d(" Parsed Message TYPING : %s"+ mJsonParser.toJson(model));
            ContactsManager manager = ContactsManager.getInstance();
            String uuid = model.getUuid();
            Timber.d(" UUID: %s", uuid);
            AlrerelContact cont = manager.getContactByLayerId(model.getSender().layerId);
            Timber.d(" Contact: %s", cont);
            if(cont != null) {
                ChatMessage msg = new ChatMessage();
                msg.setContentType("typing");
                msg.setContact(cont);
                msg.setSecret(model.typingStatus.secret);
                String key = uuid;
                // One-to-one payloads carry the server conversation uuid, which is mapped to the
                // local key the screen registered under; with no match, the raw uuid is tried.
                if (!model.getMode()) {
                    Timber.d("Looks like a 1-0-1 conversation. Looking up by serverConvUuid");
                    Conversation conversation = ConversationManager.getInstance().getConversationByServerConvUUID(uuid);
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
                    // Code 94 goes only to a client bound to this conversation; nothing is stored.
                    Message typingMsg = Message.obtain(null, 94, msg);
                    try {
                        mClients.get(key).send(typingMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    class ChatMessageHandler implements PubnubMessageHandler {

        @Override
        public synchronized void handle(final String json, String key) {
            try {
                final ModelMessage message = mJsonParser.fromJson(json, ModelMessage.class);
                SavedMessage savedMessage = saveChatMessage(json);
                // Sent even for duplicates, but clients are notified only when saveChatMessage
                // stored the message.
                Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());
                if (savedMessage != null) {
                    notifyIncomingMessage(savedMessage.c, savedMessage.chatMessage);
                    updateBadgeOrNotifications(message);
                }
            } catch (Exception e) {
                LogUtils.crashlyticsLog(getClass().getName(), "Unable to process incoming messages");
                LogUtils.crashlyticsLog(e);
            }
            // Every incoming chat message, including a failed or duplicate one, triggers a retry
            // of stored failed sends.
            retryFailedTransactions();
        }
    }

    /**
     * Pairs the payload's conversation node with the saved message for notifyIncomingMessage.
     */
    class SavedMessage {
        NodeConversation c;
        ChatMessage chatMessage;

        public SavedMessage(final NodeConversation c,
                            final ChatMessage message) {
            this.c = c;
            this.chatMessage = message;
        }

    }

    /**
     * Stores Me-channel messages as sent by self. A stored uuid is ignored unless it is a form,
     * whose stored attachment then gets the server form fields and sent value 1. A new message has
     * its attachments built by content type, is saved on the one-to-one or group path, has queued
     * acks replayed and is passed to the client.
     */
    class MeChannelMessageHandler implements PubnubMessageHandler, IMessageCallback {

        @Override
        public void onMessage(Envelope envelope) {
            // Used when this class serves directly as a channel callback; it routes to handle with
            // a fixed label.
            handle(envelope.getPayload().toString(), "test");
        }

        @Override
        public synchronized void handle(final String json, String key) {
            try {
                Timber.d("Me Channel: %s", json);
                MeChannelMessage meChannelMessage = mJsonParser.fromJson(json, MeChannelMessage.class);
                Timber.d("Me Channel: %s", meChannelMessage.getMessage().getUuid());
                MeChannelMessage.Conversation conversation = meChannelMessage.getMessage().getConversation();
                ConversationManager conversationManager = ConversationManager.getInstance();
                ContactsManager contactManager = ContactsManager.getInstance();
                String contentType = meChannelMessage.getMessage().getContentType();

                boolean messageExists = conversationManager.messageExists(meChannelMessage.getMessage().getUuid());
                // Already stored non-form messages are skipped; a form is processed once more so
                // its server fields replace the local ones.
                if (messageExists && !contentType.equals(MessageContentType.FORM.value())) {
                    // ignore messages that are already stored
                    Timber.e("IGNORING MESSAGES FROM ME CHANNEL WHICH ARE ALREADY PRESENT");
                } else if (messageExists) {
                    ChatMessage chatMessage = ConversationManager.getInstance().getMessageByUuid(meChannelMessage.getMessage().getUuid());
                    Attachment attachment = chatMessage.getLastAttachment();
                    MeChannelMessage.AttachedForm attachedForm = meChannelMessage.getMessage().getAttachments().form_response;
                    if (chatMessage.isAttachment() && MessageContentType.FORM.value().equals(attachment.getAttachmentType())) {
                        attachment.setAttachmentType(MessageContentType.FORM.value());
                        attachment.setAttachmentName(attachedForm.form_title);
                        attachment.setServerUri(attachedForm.uuid);
                        attachment.setServerUuid(Long.parseLong(attachedForm.reference));
                        attachment.setInfo(null);
                        try {
                            BigDecimal timeWithDecimal = new BigDecimal(meChannelMessage.getMessage().getCreatedAt());
                            // Example: createdAt 1500000000.5 is formatted as "1500000000.500"
                            // before conversion to a date.
                            Date sentDate = Utils.toDateWithMillis(String.format(Locale.ENGLISH, "%.3f", timeWithDecimal));
                            ConversationManager.getInstance().updateMessageSent(chatMessage, 1, sentDate);
                            DBHelper.getDao(Attachment.class).update(attachment);
                            Conversation narrowedDownConversation = ConversationManager.getInstance()
                                    .updateLastMessageForConversation(chatMessage.getConversation().getId());
                            if (narrowedDownConversation != null) {
                                final ConversationItemAdapter.ConversationUpdatedEvent event = new ConversationItemAdapter.ConversationUpdatedEvent(narrowedDownConversation);
                                EventBus.getDefault().post(event);
                            }
                            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageSent());

                            if (mClients.containsKey(narrowedDownConversation.getUuid())) {
                                final ChatMessage message = ConversationManager.getInstance().getMessageForView(narrowedDownConversation.getUuid(),
                                        meChannelMessage.getMessage().getUuid());
                                final Message handlerMsg = Message.obtain(null, 101, message);
                                try {
                                    mClients.get(narrowedDownConversation.getUuid()).send(handlerMsg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            LogUtils.crashlyticsLog(e);
                        }
                    }
                } else {
                    if (conversation != null) {
                        boolean isGroup = conversation.isMode();
                        Timber.d("^^^ isGroup: %s", isGroup);
                        List<Attachment> attachmentList = Lists.newArrayList();

                        // text and mixed messages carry no attachments
                        List<String> excludedList = Lists.newArrayList(MessageContentType.TEXT.value(), MessageContentType.MIXED.value());
                        // Text and mixed messages build no attachments, and calendar messages
                        // build none either.
                        if (!excludedList.contains(meChannelMessage.getMessage().getContentType())) {
                            if (contentType.equals(MessageContentType.IMAGE.value())
                                    || contentType.equals(MessageContentType.VIDEO.value())
                                    || contentType.equals(MessageContentType.FILE.value())
                                    || contentType.equals(MessageContentType.AUDIO.value())
                                    || contentType.equals(MessageContentType.PHOTO.value())) {
                                for (MeChannelMessage.AttachedFile file : meChannelMessage.getMessage().getAttachments().files) {
                                    Attachment newAttachment = new Attachment();
                                    newAttachment.setAttachmentName(file.name);
                                    newAttachment.setAttachmentType(file.type);
                                    newAttachment.setMimeType(file.contentType);
                                    if (file.base64 != null && !file.base64.isEmpty()) {
                                        newAttachment.setInfo(file.base64);
                                    }

                                    newAttachment.setSize(Long.valueOf(file.size));
                                    // Image and photo URLs ask for the original size; audio takes
                                    // its type from the audio string resource, and anything not
                                    // listed becomes type "file".
                                    if (contentType.equals(MessageContentType.IMAGE.value())
                                            || contentType.equals(MessageContentType.PHOTO.value())) {
                                        newAttachment.setServerUri(String.format("https://files.example/s/files/%s?size=original", file.uuid));
                                    } else if (contentType.equals(MessageContentType.VIDEO.value())) {
                                        newAttachment.setServerUri(String.format("https://files.example/s/files/%s", file.uuid));
                                    } else if (contentType.equals(MessageContentType.AUDIO.value())) {
                                        newAttachment.setServerUri(String.format("https://files.example/s/files/%s", file.uuid));
                                        newAttachment.setAttachmentType(getString(R.string.audio));
                                    } else {
                                        newAttachment.setAttachmentType("file");
                                        newAttachment.setServerUri(String.format("https://files.example/s/files/%s", file.uuid));
                                    }

                                    // The server uuid is parsed as a number from the file uuid; a
                                    // non-numeric uuid throws, and the outer catch logs it.
                                    newAttachment.setServerUuid(Long.valueOf(file.uuid));
                                    attachmentList.add(newAttachment);
                                }
                            } else if (contentType.equals(MessageContentType.FORM.value())) {
                                MeChannelMessage.AttachedForm attachedForm = meChannelMessage.getMessage().getAttachments().form_response;
                                Attachment newAttachment = new Attachment();
                                newAttachment.setAttachmentType(MessageContentType.FORM.value());
                                newAttachment.setAttachmentName(attachedForm.form_title);
                                newAttachment.setServerUri(attachedForm.uuid);
                                newAttachment.setServerUuid(Long.parseLong(attachedForm.reference));
                                attachmentList.add(newAttachment);
                                // A form message's content becomes the form title.
                                meChannelMessage.getMessage().setContent(attachedForm.form_title);
                            } else if (contentType.equals(MessageContentType.LINK.value())) {
                                MeChannelMessage.Link linkResponse = meChannelMessage.getMessage().getAttachments().link;
                                Attachment newAttachment = new Attachment();
                                newAttachment.setAttachmentType(MessageContentType.LINK.value());
                                newAttachment.setAttachmentName(linkResponse.name);
                                newAttachment.setUUID(linkResponse.uuid);
                                newAttachment.setDescription(linkResponse.description);
                                newAttachment.setLinkShowCaseUrl(linkResponse.showcase_image_url);
                                newAttachment.setLinkUrl(linkResponse.url);
                                attachmentList.add(newAttachment);
                            } else if (contentType.equals(MessageContentType.CARD.value())) {
                                MeChannelMessage.Card linkResponse = meChannelMessage.getMessage().getAttachments().card;
                                Attachment newAttachment = new Attachment();
                                newAttachment.setAttachmentType(MessageContentType.CARD.value());
                                newAttachment.setAttachmentName(linkResponse.title);
                                newAttachment.setUUID(linkResponse.uuid);
                                newAttachment.setDescription(linkResponse.description);
                                newAttachment.setLinkShowCaseUrl(linkResponse.showcase_image_uuid);
                                // Card links are stored as Gson JSON and inputs through
                                // CardInputDeserializer.gson, the same serializer that reads them
                                // back.
                                newAttachment.setLinkUrl(new Gson().toJson(linkResponse.links));
                                newAttachment.setInputs(CardInputDeserializer.gson.toJson(linkResponse.inputs));
                                attachmentList.add(newAttachment);
                                if (linkResponse.showcaseImage != null) {
                                    newAttachment.setInfo(linkResponse.showcaseImage.base_64);
                                }
                                if (linkResponse.showcase_image_meta != null && linkResponse.showcase_image_meta.mobile != null) {
                                    newAttachment.setWidth(linkResponse.showcase_image_meta.mobile.width);
                                    newAttachment.setHeight(linkResponse.showcase_image_meta.mobile.height);
                                }
                            } else if (contentType.equals(MessageContentType.CARD_CAROUSEL.value())) {
                                MeChannelMessage.CardCarousel cardCarousel = meChannelMessage.getMessage().getAttachments().card_carousel;
                                Attachment newAttachment = new Attachment();
                                newAttachment.setAttachmentType(MessageContentType.CARD_CAROUSEL.value());
                                newAttachment.setAttachmentName(cardCarousel.title);
                                newAttachment.setUUID(cardCarousel.uuid);
                                newAttachment.setDescription(cardCarousel.description);
                                newAttachment.setInputs(CardInputDeserializer.gson.toJson(cardCarousel.cards));
                                attachmentList.add(newAttachment);
                            } else if (contentType.equals(MessageContentType.CARD_RESPONSE.value())) {
                                CardResponse linkResponse = meChannelMessage.getMessage().getAttachments().cardResponse;
                                Attachment newAttachment = new Attachment();
                                newAttachment.setAttachmentType(MessageContentType.CARD_RESPONSE.value());
                                newAttachment.setLinkUrl(linkResponse.cardUuid);
                                newAttachment.setUUID(linkResponse.cardUuid);
                                newAttachment.setInputs(CardInputDeserializer.gson.toJson(linkResponse));

                                attachmentList.add(newAttachment);
                            } else if (contentType.equals(MessageContentType.CONTACT.value())) {
                                for (MeChannelMessage.AttachedContact newContact : meChannelMessage.getMessage().getAttachments().contacts) {
                                    Attachment newAttachment = new Attachment();
                                    newAttachment.setAttachmentType(MessageContentType.CONTACT.value());
                                    ContactAttachmentData ca = new ContactAttachmentData(newContact.firstName, newContact.lastName, newContact.layerId, newContact.emails, newContact.phones, newContact.position);
                                    newAttachment.setInfo(new Gson().toJson(ca));
                                    Timber.d("contact data--->" + newAttachment.getInfo());
                                    attachmentList.add(newAttachment);
                                }
                            } else if (meChannelMessage.getMessage().getContentType().equals(MessageContentType.LOCATION.value())) {

                                for (MeChannelMessage.AttachedLocation newLocation : meChannelMessage.getMessage().getAttachments().locations) {
                                    Attachment newAttachment = new Attachment();
                                    newAttachment.setAttachmentType(MessageContentType.LOCATION.value());
                                    LocationAttachmentData data = new LocationAttachmentData(newLocation.lat, newLocation.lon, newLocation.title, newLocation.description);
                                    newAttachment.setInfo(new Gson().toJson(data));
                                    Timber.d("Location data--->" + newAttachment.getInfo());
                                    attachmentList.add(newAttachment);
                                }
                            } else if (meChannelMessage.getMessage().getContentType().equals(MessageContentType.CALENDAR.value())) {
                            }
                        }

                        BigDecimal timeWithDecimal = new BigDecimal(meChannelMessage.getMessage().getCreatedAt());
                        Date createdAt = Utils.toDateWithMillis(String.format(Locale.ENGLISH, "%.3f", timeWithDecimal));
                        Timber.d("Created At: %s", createdAt);

                        boolean hasAttachments = (attachmentList != null && !attachmentList.isEmpty());

                        ChatMessage meChannelChatMessage;

                        // One-to-one saves keep the secret flag, expiry and external source;
                        // groups go through saveMessageGroupFromMeChannel.
                        if (!isGroup) {
                            meChannelChatMessage = conversationManager.saveMessageFromMeChannel(
                                    conversation.getUuid(),
                                    contactManager.getSelf(false),
                                    meChannelMessage.getMessage().getContent(),
                                    meChannelMessage.getMessage().getContentType(),
                                    hasAttachments,
                                    attachmentList,
                                    meChannelMessage.getMessage().getUuid(),
                                    false,
                                    meChannelMessage.getMessage().isSecret(),
                                    meChannelMessage.getMessage().getExpiresIn(),
                                    createdAt,
                                    meChannelMessage.getMessage().getExternalSource());
                        } else {
                            meChannelChatMessage = saveMessageGroupFromMeChannel(meChannelMessage, hasAttachments, attachmentList);

                        }

                        if (meChannelChatMessage != null) {
                            Timber.d("Saved Message: %s", meChannelChatMessage.toString());
                            // Sent value 1 is forced and saved, the value PublishMessageCallback
                            // writes after a successful publish.
                            meChannelChatMessage.setSent(1);
                            try {
                                DBHelper.update(meChannelChatMessage);
                                Conversation narrowDownConversation = ConversationManager.getInstance()
                                        .updateLastMessageForConversation(meChannelChatMessage.getConversation().getId());
                                if (narrowDownConversation != null) {
                                    final ConversationItemAdapter.ConversationUpdatedEvent event = new ConversationItemAdapter.ConversationUpdatedEvent(narrowDownConversation);
                                    EventBus.getDefault().post(event);
                                }
                            } catch (SQLException sqlEx) {
                                sqlEx.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());

                        String uuid = meChannelChatMessage.getConversation().getUuid();
                        final String msgUuid = meChannelChatMessage.getUuid();

                        // replay acks that arrived before this message was stored
                        List<TempAck> tempAckList = ConversationManager.getInstance().getTempAcksForMessage(msgUuid);
                        if (tempAckList != null && tempAckList.size() > 0) {
                            MessageAcknowledHandler ackHandler = new MessageAcknowledHandler();
                            for (TempAck ack : tempAckList) {
                                ackHandler.handle(ack.getPayload(), "read_ack");
                            }
                            ConversationManager.getInstance().deleteTempAcksForMessage(msgUuid);
                        }
                        if (!TextUtils.isEmpty(uuid)) {
                            if (mClients.containsKey(uuid)) {
                                // One-to-one: code 95 and UpdateAckEvent. Group: a background task
                                // refreshes the unread count, sends a read ack and deletes the
                                // unread notification, while the client also gets code 95.
                                if (conversation != null && !conversation.isMode()) {
                                    final ChatMessage chatMessage = ConversationManager.getInstance().getMessageForView(uuid,
                                            meChannelMessage.getMessage().getUuid());
                                    final Message handlerMessage = Message.obtain(null, 95, chatMessage);

                                    try {
                                        ChatMessage sentMessage = (ChatMessage) handlerMessage.obj;
                                        mClients.get(uuid).send(handlerMessage);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                    EventBus.getDefault().post(new UpdateAckEvent());

                                } else {
                                    final ChatMessage chatMessage = ConversationManager.getInstance().getMessageForView(uuid, msgUuid);
                                    final Message handlerMessage = Message.obtain(null, 95, chatMessage);

                                    Task.callInBackground(new Callable<Object>() {
                                        @Override
                                        public Object call() throws Exception {
                                            Timber.d("Updating the message seen to true");

                                            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.unreadCountChanged());

                                            AlrerelContact self = ContactsManager.getInstance().getSelf(false);
                                            Timber.e(">>> Sending Message Ack when the chat screen is open");

                                            sendMessageAck(new BundleBuilder().putString("msgUuid", msgUuid)
                                                    .putString("layerId", self.getLayerId())
                                                    .putString("firstName", self.getFirstName())
                                                    .putString("lastName", self.getLastName()).build());
                                            Dao<UnreadNotification, ?> unreadNotification = DBHelper.getDao(UnreadNotification.class);
                                            DeleteBuilder<UnreadNotification, ?> deleteBuilder = unreadNotification.deleteBuilder();
                                            deleteBuilder.where().eq("msg_uuid", msgUuid);
                                            deleteBuilder.delete();


                                            return null;
                                        }
                                    });

                                    try {
                                        mClients.get(uuid).send(handlerMessage);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (mClients.containsKey("**")) {
                                // send new notification to activity
                                final ChatMessage chatMessage = ConversationManager.getInstance().getMessageForView(uuid,
                                        meChannelMessage.getMessage().getUuid());
                                final Message handlerMessage = Message.obtain(null, 95, chatMessage);

                                try {
                                    mClients.get("**").send(handlerMessage);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Timber.e("UUID is null or empty");
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.crashlyticsLog(getClass().getName(), "Unable to process Me channel message");
                LogUtils.crashlyticsLog(e);
            }
        }
    }

    /**
     * Rebuilds a channel's join payload from the stored tokens each time it is asked, so a rejoin
     * resumes from the latest token rather than the first. The index is the channel's position in
     * subscribeToPhoenixChannels.
     */
    private class CustomAuthPayloadProvider implements Channel.AuthPayloadProvider {

        private int channelIndex;
        private String accessToken;
        private String layerId;

        CustomAuthPayloadProvider(int channelIndex, String accessToken, String layerId) {
            this.channelIndex = channelIndex;
            this.accessToken = accessToken;
            this.layerId = layerId;
        }

        @Override
        public JsonNode getAuthPayload() {
            // Tokens are read at call time and scaled like those in subscribeToPhoenixChannels:
            // values above sixteen nines lose their last digit.
            long lastControlTimeToken = PrefHelper.getControlLastTimeToken();
            long lastBroadcastTimeToken = PrefHelper.getBroadcastLastTimeToken();
            long lastMessagesMeTimeToken = PrefHelper.getLastTimeMeToken();
            long lastMessagesHistoryControlTimeToken = PrefHelper.getLastHistoryTimeToken();

            if(lastControlTimeToken > 9999999999999999L) {
                lastControlTimeToken = lastControlTimeToken / 10;
            }
            if(lastBroadcastTimeToken > 9999999999999999L) {
                lastBroadcastTimeToken = lastBroadcastTimeToken / 10;
            }
            if(lastMessagesMeTimeToken > 9999999999999999L) {
                lastMessagesMeTimeToken = lastMessagesMeTimeToken / 10;
            }
            if(lastMessagesHistoryControlTimeToken > 9999999999999999L) {
                lastMessagesHistoryControlTimeToken = lastMessagesHistoryControlTimeToken / 10;
            }

            // indexed by channel: history, me, control, broadcast
            long[] timeTokens = {lastMessagesHistoryControlTimeToken, lastMessagesMeTimeToken, lastControlTimeToken, lastBroadcastTimeToken, -1, -1, -1, -1, -1, -1};
            ObjectNode jsonPayload = new ObjectNode(JsonNodeFactory.instance)
                    .put("access_token", accessToken)
                    .put("layer_id", layerId);
            // Only positive tokens are sent, so channels 4 to 9 and channels without a stored
            // token rejoin without a time_token.
            if(timeTokens[channelIndex] > 0) {
                jsonPayload.put("time_token", timeTokens[channelIndex]);
            }
            return jsonPayload;
        }
    }

    /**
     * Callback passed as the object of command 103; it receives what checkAndConnectSocket
     * returned.
     */
    public interface SocketConnectionInfo {
        public void socketInfo(boolean bIsSocketConnected);
    }

    /**
     * Static, holding the service only through a WeakReference; messages arriving after the
     * service is collected are dropped. It is created in the service constructor, so it uses that
     * thread's looper.
     */
    public static class IncomingMessageHandler extends Handler { // Handler of incoming messages from clients.


        /**
         * For the register and unregister commands, the message object is the client key string.
         */
        private String getKey(Message msg) {
            return (String) msg.obj;
        }


        private final WeakReference<AlrerelMessengerService> mTarget;

        public IncomingMessageHandler(AlrerelMessengerService target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            AlrerelMessengerService target = mTarget.get();
            if (target == null) {
                return;
            }

            switch (msg.what) {
                case 98: { // register client
                    // Registration stores replyTo under the key. Presence and typing channels are
                    // joined when exactly one activity is running or presence is not connected.
                    mClients.put(getKey(msg), msg.replyTo);
                    LogUtils.d(this.getClass().getName(), "REGISTER: " + getKey(msg) + " " + msg.replyTo);
                    if(AbstractBaseActivity.runningActivitiesCount == 1 || !isPresenceConnected){
                        LogUtils.d(this.getClass().getName(), "Presence Connected");
                        target.checkAndConnectSocket();
                        target.connectToGlobalPresenceChannel();
                        target.subscribeTypingStatus();
                    }
                }
                    break;

                case 97: { // unregister client

                    // Presence and typing are left when no activity is running; the client is
                    // removed in any case.
                    if(AbstractBaseActivity.runningActivitiesCount == 0){
                        LogUtils.d(this.getClass().getName(), "Presence Disconnected");
                        target.disconnectFromGlobalPresenceChannel();
                        target.unSubscribeTypingStatus();
                    }
                    mClients.remove(getKey(msg));
                }
                    break;

                case 96: // send outgoing message
                    target.sendOutgoingMessage((MessageData) msg.obj);
                    break;

                case 102: // contact search
                    target.performContactSearch((ContactSearchRequest)msg.obj);
                    break;

                case 103: { // socket connection check
                    SocketConnectionInfo socketConnectionInfo = (SocketConnectionInfo)msg.obj;
                    // Reports the current connected state; a false result may also have started a
                    // rejoin.
                    boolean isRunning = target.checkAndConnectSocket();
                    if (socketConnectionInfo != null) {
                        socketConnectionInfo.socketInfo(isRunning);
                    }
                }
                    break;

                case 94: // send typing status
                    // Typing status is sent only on a fast connection; otherwise it is dropped.
                    if (Connectivity.isConnectedFast(target)) {
                        target.sendTypingStatus(msg.getData());
                    }
                    break;

                case 904: // typing status subscription
                    // A missing extra reads as false, which unsubscribes.
                    boolean typingStatusSubscription = msg.getData().getBoolean("typing_status_subscription");
                    if (typingStatusSubscription) {
                        target.subscribeTypingStatus();
                    } else {
                        target.unSubscribeTypingStatus();
                    }
                    break;

                case 87: // send user visit
                    Timber.d("MessageCommand.USER_VISIT");
                    target.sendUserVisit(msg.getData());
                    break;

                case 90: // send message ack
                    Timber.d(">>> Sending Message Ack: in handler now");
                    target.sendMessageAck(msg.getData());
                    break;
                case 88: // retry message
                    target.retryMessageSend((ChatMessage) msg.obj);
                    break;

                case 91: // update client key
                    // Moves a client from the old key to the new one; replyTo of this message
                    // becomes the stored Messenger, so the sender must set it.
                    Bundle b = msg.getData();
                    String oldKey = b.getString("oldToken");
                    String newKey = b.getString("newToken");
                    if (mClients.containsKey(oldKey)) {
                        mClients.remove(oldKey);
                    }
                    mClients.put(newKey, msg.replyTo);
                    break;

                default:
                    break;
            }
        }
    }

}
