package com.alrerel.android.pubnub;
import android.app.Service;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import bolts.CancellationTokenSource;
import bolts.Task;

import channels.Channel;
import channels.IErrorCallback;
import channels.ISocketCloseCallback;
import channels.ISocketOpenCallback;
import channels.Socket;
import com.alrerel.android.AlrerelApp;
import com.alrerel.android.bots.BotsManager;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.contacts.DeviceContactsObserver;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.jobs.DeviceInitializationJob;
import com.alrerel.android.model.CardResponse;
import com.alrerel.android.model.cards.input.CardInput;
import com.alrerel.android.persist.db.bots.Bot;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.pubnub.json.ModelConversationAdminChanged;
import com.alrerel.android.pubnub.json.ModelConversationMember;
import com.alrerel.android.pubnub.json.bot.ModelBotActionsAdded;
import com.alrerel.android.pubnub.json.bot.ModelBotActionsRemoved;
import com.alrerel.android.pubnub.json.bot.ModelBotActionsUpdated;
import com.alrerel.android.pubnub.json.bot.ModelBotDisabled;
import com.alrerel.android.pubnub.json.bot.ModelBotEnabled;
import com.alrerel.android.request.model.DeliveryAckRequest;
import com.alrerel.android.response.model.ContactSearchResponse;
import com.alrerel.android.serializer.CardInputDeserializer;
import com.alrerel.android.serializer.CardResponseDeserializer;
import com.alrerel.android.utils.CollectionAdapter;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Maps;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.ResetStuckMessagesInProgressState;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/**
 * Android service that routes realtime messages and events from the Phoenix
 * socket to their handlers and keeps the socket, presence channel and
 * connectivity state in step.
 */
public class AlrerelMessengerService extends Service {

    private static final String TAG = AlrerelMessengerService.class.getName();
    public static final String GLOBAL_KEY = "**";

    public static final String ENABLE_GCM_PUSH_POLL_RECEIVER = "enable_gcm_push_poll_receiver";

    /**
     * Static, so the presence state is shared by all service instances.
     */
    private static boolean isPresenceConnected = false;

    // payload passed when joining phoenix channels
    private ObjectNode authPayload;

    protected ProfileManager mProfileManager;

    private int isHistorySyning = 0;
    private boolean isPubnubShutDown = false;
    /**
     * Public and static, so callers can check the state through isRunning without a service
     * instance.
     */
    static public AtomicBoolean running = new AtomicBoolean(false);

    private Socket phoenixWebSocket;

    /**
     * Error and close both mark the socket as joined once and set socketReconnecting. The next
     * onOpen clears the flag and rejoins every channel in phoenixChannels.
     */
    IErrorCallback socketErrorCallback = new IErrorCallback() {
        public void onError(String reason) {
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    phoenixWebSocket.joinedOnce = true;
                    socketReconnecting = true;
                    return null;
                }
            });
            // The retry starts on the callback's own thread, not inside the queued task above.
            retryFailedTransactions();
        }
    };

    ISocketOpenCallback socketOpenCallback = new ISocketOpenCallback() {

        // Channels are rejoined only when an error or close came first. On a first open
        // socketReconnecting is still false, so the loop is skipped.
        public void onOpen() {
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    phoenixWebSocket.joinedOnce = true;
                    if (socketReconnecting) {
                        socketReconnecting = false;
                        if (phoenixChannels != null) {
                            for (Channel channel : phoenixChannels.values()) {
                                channel.rejoinUntilConnected();
                            }
                        }
                    }
                    return null;
                }
            });
        }
    };

    ISocketCloseCallback socketCloseCallback = new ISocketCloseCallback() {

        public void onClose() {
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    phoenixWebSocket.joinedOnce = true;
                    socketReconnecting = true;
                    return null;
                }
            });
        }
    };
    private AtomicBoolean phoenixConnecting = new AtomicBoolean(false);
    private boolean phoenixLogEnabled = true;

    /**
     * Read and replaced from background tasks, so the field is volatile; null checks guard every
     * use before the map is assigned.
     */
    private volatile Map<String, Channel> phoenixChannels;

    private DeviceContactsObserver  mContactObserver;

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
                int res = ConversationManager.getInstance().updateAdmin(mConvAdmin);
                // Broadcasts only when updateAdmin reports a changed count above zero.
                if (res > 0) {
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.conversationAdminChanged());
                }
            }
        }
    }

    class ConversationMemberAdded implements PubnubEventHandler {
        @Override
        public void handle(String jsonMessage, String channel) {
            ModelConversationMember memberAdded = mJsonParser.fromJson(jsonMessage, ModelConversationMember.class);
            Timber.d("Parsed Message: %s", mJsonParser.toJson(memberAdded));
            // The member is stored before the control message is added. Both broadcasts go out
            // afterwards, one through Ui and one through LocalBroadcastManager.
            ConversationManager.getInstance().addMemberToConversation(memberAdded);
            ConversationManager.getInstance().addControlMessageToConversation(memberAdded);
            Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageReceived());
            LocalBroadcastManager.getInstance(AlrerelMessengerService.this)
                    .sendBroadcast(IntentFactory.addRemoveConversationMembers());
        }
    }

    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Field names map to snake case, so a field conversationId reads the JSON key conversation_id.
     * The Collection adapter is a hierarchy adapter and applies to every Collection subtype.
     */
    final Gson mJsonParser = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat(Utils.TIMESTAMP_DATE_FORMAT)
            .registerTypeHierarchyAdapter(Collection.class, new CollectionAdapter())
            .registerTypeAdapter(DeliveryAckRequest.class, new DeliveryAckRequest.Serializer())
            .registerTypeAdapter(CardInput.class, new CardInputDeserializer())
            .registerTypeAdapter(CardResponse.Response.class, new CardResponseDeserializer())
            .create();

    // Hash Maps
    static HashMap<String, Messenger> mClients = new HashMap<String, Messenger>();

    final Messenger mMessenger = new Messenger(new IncomingMessageHandler(this));

    private String lastTimeToken;
    private static final String ENABLE_GCM_PUSH_CONNECTIVITY = "enable_gcm_push_connectivity";
    private boolean isNoConnectivity = false;

    private String webSocketUrl;

    /**
     * Field initializers such as mJsonParser run before this body, and the static handler maps are
     * initialized when the class loads. Both exist before addMessageHandlers fills the maps, even
     * though some are declared further down.
     */
    public AlrerelMessengerService() {
        addMessageHandlers();
    }

    // Event: bot_actions_updated
    class BotActionsUpdatedEvent implements PubnubEventHandler {

        @Override
        public void handle(String jsonMessage, String channel) {
            ModelBotActionsUpdated botActionsUpdated = mJsonParser.fromJson(jsonMessage, ModelBotActionsUpdated.class);
            Timber.d("Parsed Message ModelBotActionsUpdated: %s", mJsonParser.toJson(botActionsUpdated));
            // Save the updated
            BotsManager.getInstance().updateBotAction(botActionsUpdated);
            Bot uBot = BotsManager.getInstance().getBotByUuid(botActionsUpdated.getBot().getUuid());
            EventBus.getDefault().post(new com.alrerel.android.events.bot.BotActionsUpdatedEvent(uBot));
        }
    }

    // Event: bot_actions_removed
    class BotActionsRemovedEvent implements PubnubEventHandler {

        @Override
        public void handle(String jsonMessage, String channel) {
            ModelBotActionsRemoved botActionsRemoved = mJsonParser.fromJson(jsonMessage, ModelBotActionsRemoved.class);
            Timber.d("Parsed Message ModelBotActionsRemoved: %s", mJsonParser.toJson(botActionsRemoved));
            // Removal happens before the reload, so the event reflects the bot without the action.
            BotsManager.getInstance().removeBotAction(botActionsRemoved);
            Bot uBot = BotsManager.getInstance().getBotByUuid(botActionsRemoved.getBot().getUuid());
            EventBus.getDefault().post(new com.alrerel.android.events.bot.BotActionsUpdatedEvent(uBot));
        }
    }

    // Event: bot_actions_added
    class BotActionsAddedEvent implements PubnubEventHandler {

        @Override
        public void handle(String jsonMessage, String channel) {
            ModelBotActionsAdded botActionsAdded = mJsonParser.fromJson(jsonMessage, ModelBotActionsAdded.class);
            Timber.d("Parsed Message ModelBotActionsAdded: %s", mJsonParser.toJson(botActionsAdded));
            // Same order as the other action handlers: store first, then reload and post.
            BotsManager.getInstance().addActionToBot(botActionsAdded);
            Bot uBot = BotsManager.getInstance().getBotByUuid(botActionsAdded.getBot().getUuid());
            EventBus.getDefault().post(new com.alrerel.android.events.bot.BotActionsUpdatedEvent(uBot));
        }
    }

    // Event: bot_enabled
    class BotEnabledEvent implements PubnubEventHandler {

        @Override
        public void handle(String jsonMessage, String channel) {
            ModelBotEnabled modelBotUpdated = mJsonParser.fromJson(jsonMessage, ModelBotEnabled.class);
            Timber.d("Parsed Message ModelBotEnabled: %s", mJsonParser.toJson(modelBotUpdated));
            // Listeners receive a BotUpdatedEvent with no payload and must reload the bots
            // themselves.
            BotsManager.getInstance().enableBot(modelBotUpdated.getBot());
            EventBus.getDefault().post(new com.alrerel.android.events.bot.BotUpdatedEvent());
        }
    }

    // Event: bot_deleted
    class BotDeletedEvent implements PubnubEventHandler {
        @Override
        public void handle(String jsonMessage, String channel) {
            ModelBotDisabled modelBotDisabled = mJsonParser.fromJson(jsonMessage, ModelBotDisabled.class);
            Timber.d("Parsed Message ModelBotDisabled: %s", jsonMessage);
            // The raw JSON is logged, and the parsed message must carry a bot uuid.
            BotsManager.getInstance().deleteBotByUuid(modelBotDisabled.getBot().getUuid());
            EventBus.getDefault().post(new com.alrerel.android.events.bot.BotUpdatedEvent());
        }
    }
    /**
     * The handler maps are static, so every service instance re-puts the same keys here and
     * replaces the earlier entries. Each handler is an inner class tied to the instance that
     * created it, so dispatch always reaches the most recently constructed service.
     */
    private void addMessageHandlers() {

        sJsonModelMap.put("event_type", new EventHandler());
        sJsonModelMap.put("pn_native", new ChatMessageHandler());
        sJsonModelMap.put("read_ack", new MessageAcknowledHandler());
        sJsonModelMap.put("typing_status", new TypingStatusHandler());
        sJsonModelMap.put("users_left", new UserLeft());
        sJsonModelMap.put("user_prompt", new UserPromptHandler());
        sJsonModelMap.put("message", new MeChannelMessageHandler());
        sJsonModelMap.put("card", new BroadcastHandler());
        sJsonModelMap.put("broadcast_ack", new BroadcastAckHandler());


        // All three keys route to PresenceHandler, each with its own instance.
        sJsonModelMap.put("0", new PresenceHandler());
        sJsonModelMap.put("1", new PresenceHandler());
        sJsonModelMap.put("2", new PresenceHandler());

        sJsonEventMap.put("conversation_updated", new ConversationUpdatedEvent());
        // Muted and unmuted share one handler class.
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
        return running.get();
    }

    /**
     * common singleton api to access the api clients for @{link AlrerelMessengerService}
     */
    public Messenger getClient(String clientUuid) {
        // A null uuid throws NullPointerException. An unregistered uuid returns null.
        Preconditions.checkNotNull(clientUuid);
        return mClients.get(clientUuid);
    }

    /**
     * common singleton api to check that there is a connected client for @{link AlrerelMessengerService}
     */
    public static boolean isClientConnected(String... clientUuid) {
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

    public static boolean noClientConnected() {
        return mClients.isEmpty();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before cannotProceed, which reads from it.
        mProfileManager = new ProfileManager(this);
        Timber.d("### New Contact :: Adding the contact watch job");
        // Stops before the connectivity receiver is registered and before EventBus registration.
        if (cannotProceed()) {
            running.set(false);
            AlrerelMessengerService.this.stopSelf();
            return;
        }

        // A failure here is only logged, and startup continues.
        try {
            ResetStuckMessagesInProgressState task = new ResetStuckMessagesInProgressState();
            task.execute((Void) null);
        } catch (Exception e) {
            e.printStackTrace();
            Timber.e("Exception while connecting to pubnub");
        }

        mConnectivityBroadRec = new AlrerelMessengerService.ConnectivityObserver();
        // add an observer to keep track of the network connectivity
        registerReceiver(mConnectivityBroadRec, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        if (PrefHelper.isContactsSynced()) {
        }
        // If Device init completed do not initiate the Device init task.
        if (!PrefHelper.getDeviceInitializationStatus()
                && !PrefHelper.getDeviceInitializationActive()
                && !PrefHelper.isDataReset()) {
            // Kick off the device initialization.
            AlrerelApp.getJobManager().addJobInBackground(new DeviceInitializationJob());
        }
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Registration is done on a background thread, so events posted right after
                // onCreate may arrive before it takes effect.
                EventBus.getDefault().register(AlrerelMessengerService.this);
                return null;
            }
        });

    }

    /**
     * True only when both the layer id and the access token are empty; either one is enough to
     * start.
     */
    private boolean cannotProceed() {
        String layerId = mProfileManager.getLayerId();
        String accessToken = mProfileManager.getAccessToken();
        return TextUtils.isEmpty(layerId) && TextUtils.isEmpty(accessToken);
    }


    /**
     * Returns only the current connection state. A disconnected socket that has joined before
     * triggers leaveAndRejoinChannels but still returns false. A null socket returns false without
     * any rejoin.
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

    /**
     * The presence channel is stored under Channels.GLOBAL_PRESENCE.format(""), the same key the
     * disconnect path uses for its lookup. If phoenixChannels is still null, nothing is scheduled.
     */
    private void connectToGlobalPresenceChannel() {
        if (phoenixChannels != null) {
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    if (phoenixWebSocket != null) {
                        Channel presChannel = phoenixWebSocket.chan(Channels.GLOBAL_PRESENCE.format(""), authPayload, null, null);
                        try {
                            // The channel is put in the map and isPresenceConnected is set only
                            // after join returns. An IOException leaves both unchanged.
                            presChannel.join();
                            phoenixChannels.put(Channels.GLOBAL_PRESENCE.format(""), presChannel);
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
        if (phoenixChannels != null) {
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    if (phoenixChannels != null) {
                        Channel presChannel = phoenixChannels.get(Channels.GLOBAL_PRESENCE.format(""));
                        if (presChannel != null) {
                            try {
                                // The channel is removed from the socket before leave is sent.
                                // isPresenceConnected is cleared only if leave does not throw.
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

    /**
     * The message is reloaded by uuid so that the retry uses its stored state and conversation. If
     * no stored message is found, c stays null and nothing is retried.
     */
    private void retryMessageSend(ChatMessage message) {
        Timber.d("!!! Retrying Message: %s", message);

        Conversation c = null;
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

            // The state is set to 3 before any branch runs, so every retry path starts from the
            // same state.
            ConversationManager.getInstance().updateMessageSent(message, 3);

            if (message.isAttachment()) {
                Attachment attachment = message.getLastAttachment();

                Timber.d("!!! Message has an attachment and the type is : " + attachment.getAttachmentType());
                if (attachment.isAttachmentUploadable()) {
                    // Attachment progress 2 publishes straight away. Otherwise the attachment is
                    // uploaded again, unless it already has a server uuid.
                    if (attachment.getProgress() == 2) {
                        publishToServer(message, c, c.getMembersAsList(), attachment);
                    } else if (attachment.getServerUuid() > 0L) {
                        // Already known to the server, so only the client side send is retried.
                        ConversationManager.getInstance().updateMessageSent(message, 1);
                        retryMessageSendForConversation(c);
                    } else {
                        uploadAttachments(c, message, attachment);
                    }
                } else {
                    // Attachments that are not uploadable are published with the message, like
                    // plain text.
                    publishToServer(message, c, c.getMembersAsList(), attachment);
                }
            } else {
                publishToServer(message, c, c.getMembersAsList(), null);
            }
        }
    }

    // This is the messaging handler Handler class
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
         * Passed to onSearchFailed when the search cannot run for lack of network.
         */
        int ERROR_NO_NETWORK = 1;

        void onSearchComplete(ContactSearchResponse contactSearchResponse);

        void onSearchFailed(int errorCode);
    }

    private SearchListener searchListener;
    private CancellationTokenSource searchCancelTokenSource;

    private ConnectivityObserver mConnectivityBroadRec;
    private boolean socketReconnecting;

}
