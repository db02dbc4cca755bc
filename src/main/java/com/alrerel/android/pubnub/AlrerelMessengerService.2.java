package com.alrerel.android.pubnub;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Messenger;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import channels.Channel;
import channels.ChannelState;
import channels.Envelope;
import channels.IMessageCallback;
import channels.Socket;
import com.alrerel.android.Installation;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.gcm.RegisterGcmIntentService;
import com.alrerel.android.request.model.ContactSearchRequest;
import com.alrerel.android.response.model.ContactSearchResponse;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PollUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import timber.log.Timber;

/**
 * Bound service that keeps one Phoenix socket with its joined channels and serves contact search
 * over the search channel. Clients reach it through the Messenger returned from onBind.
 */
public class AlrerelMessengerService extends Service {
    private static final String TAG = AlrerelMessengerService.class.getName();

    private boolean socketReconnecting;
    protected ProfileManager mProfileManager;
    private boolean isNoConnectivity = false;
    private boolean isPubnubShutDown = false;
    private AtomicBoolean phoenixConnecting = new AtomicBoolean(false);
    /**
     * Written from a background continuation and read from the search continuation, so it is
     * volatile. It stays null until the first connect completes.
     */
    private volatile Map<String, Channel> phoenixChannels;
    private Socket phoenixWebSocket;
    private String webSocketUrl;
    private boolean phoenixLogEnabled = true;
    private ObjectMapper mapper = new ObjectMapper();
    /**
     * Incoming client messages are handled by IncomingMessageHandler, which holds this service.
     */
    final Messenger mMessenger = new Messenger(new IncomingMessageHandler(this));
    private CancellationTokenSource searchCancelTokenSource;
    private SearchListener searchListener;
    private ObjectNode authPayload;

    class ReceiveMessageCallback extends PubnubCallback {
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
            // Storing the history token too lets the messages channel resume from this token on
            // the next subscribe.
            PrefHelper.storeLastTimeToken(timeToken);
            PrefHelper.storeLastHistoryTimeToken(timeToken);

        }
    }

    class BroadcastCallback extends PubnubCallback {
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
            PrefHelper.storeBroadcastLastTimeToken(timeToken);
        }
    }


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
            PrefHelper.storeLastTimeMeToken(String.valueOf(timeToken));
        }
    }

    /**
     * Starts the socket connect in the background and returns at once. The socket and channels are
     * published later by the continuation. GCM registration is handled on every call, whether or
     * not a connect starts.
     */
    public void initPubnub() {
        final String layerId = mProfileManager.getLayerId();
        final String accessToken = mProfileManager.getAccessToken();
        final String deviceId = Installation.id(this);
        final String userAgent = System.getProperty("http.agent");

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
                    // The check and the set happen under one lock so two overlapping calls cannot
                    // both open a socket. A call made while connecting, or after a socket exists,
                    // does nothing.
                    synchronized (phoenixConnecting) {
                        if (phoenixConnecting.get() || phoenixWebSocket != null) {
                            return null;
                        }
                        phoenixConnecting.set(true);
                    }
                    SocketResult result = new SocketResult();
                    final Logger logger = Logger.getLogger("Socket");
                    logger.setLevel(Level.ALL);

                    webSocketUrl = Uri.parse("wss://socket.chat-service.example/socket/websocket").buildUpon().
                            appendQueryParameter("access_token", accessToken).
                            appendQueryParameter("device_uuid", deviceId).
                            appendQueryParameter("user_agent", userAgent).
                            build().toString();
                    // Socket logging goes to Logcat only while phoenixLogEnabled is true.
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
                    result.socket.onClose(socketCloseCallback);
                    result.socket.connect();
                    // Channels are joined on the socket before it is published, so a published
                    // socket always comes with its channel map.
                    result.channels = subscribeToPhoenixChannels(result.socket, layerId);
                    return result;
                }
            }).onSuccess(new Continuation<SocketResult, Object>() {
                @Override
                public Object then(Task<SocketResult> task) throws Exception {
                    Log.d("PHOENIX12", Thread.currentThread().getName());
                    phoenixWebSocket = task.getResult().socket;
                    phoenixChannels = task.getResult().channels;
                    Log.d("PHOENIX123set", phoenixConnecting.get() + "");
                    // The flag is cleared only here, after both fields are set.
                    phoenixConnecting.set(false);

                    return null;
                }
            }, Task.BACKGROUND_EXECUTOR);

        } catch (Exception e) {
            e.printStackTrace();
        }
        isNoConnectivity = !Utils.isNetworkAvailable(this);
        isPubnubShutDown = false;
        String gcmRegistrationId = PrefHelper.getGCMRegistrationId();
        // With no stored registration id, a registration job is queued. Otherwise the GCM
        // heartbeat alarm is removed.
        if(gcmRegistrationId == null) {
            Intent intent = new Intent();
            ComponentName comp = new ComponentName(getPackageName(), RegisterGcmIntentService.class.getName());
            intent.setComponent(comp);
            JobIntentService.enqueueWork(this, comp, getResources().getInteger(com.alrerel.android.R.integer.register_gcm_service), intent);
        } else {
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
     * Forces every channel into error and reconnects the socket so the channels rejoin. The
     * socketReconnecting flag is set first so close and error callbacks can tell this apart. An
     * IOException is only printed.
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

    private Map<String, Channel> subscribeToPhoenixChannels(Socket socket, String layerId) throws IOException {
        // Synchronized because the search continuation reads it from another thread.
        Map<String, Channel> channels = Collections.synchronizedMap(new HashMap<String, Channel>(10));

        // channelNames, handlers and timeTokens are parallel arrays of ten entries. Index i in
        // each must refer to the same channel, and i is also passed to CustomAuthPayloadProvider.
        // The server channels are formatted with an empty string instead of the layer id.
        final String[] channelNames = new String[] { Channels.MESSAGES.format(layerId), Channels.ME.format(layerId),
                Channels.CONTROL.format(layerId), Channels.BROADCAST.format(layerId),
                Channels.SERVER_ONE_ONE_MESSAGES.format(""), Channels.SERVER_GROUP_MESSAGES.format(""),
                Channels.SERVER_READ_ACKS.format(""), Channels.SERVER_DELIVERY_ACKS.format(""),
                Channels.SERVER_ACTIVITY.format(""), Channels.SEARCH.format(layerId) };
        final IMessageCallback handler = new IMessageCallback() {
            @Override
            public void onMessage(Envelope envelope) {
                System.out.println("server group message received" + envelope.getPayload());
            }
        };
        final IMessageCallback[] handlers = new IMessageCallback[] {
                new ReceiveMessageCallback(), new MeCallback(), new ControlCallback(), new BroadcastCallback(),
                handler, handler, handler, handler, handler, new SearchCallback() };

        // Each token is read from the same preference its callback's storeTimeToken writes.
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
        // authPayload is rebuilt for every channel so one channel's time_token never carries into
        // the next.
        for (int i = 0; i < channelNames.length; i++) {
            String accessToken = mProfileManager.getAccessToken();
            authPayload = new ObjectNode(JsonNodeFactory.instance).
                    put("access_token", accessToken).put("layer_id", layerId);
            // Zero, negative and the -1 placeholders send no time_token, so those channels join
            // without resuming.
            if(timeTokens[i] > 0) {
                authPayload.put("time_token", timeTokens[i]);
            }
            String chan = channelNames[i];
            // The logged copy drops access_token so the token never reaches the log.
            ObjectNode loggedPayload = authPayload.deepCopy();
            loggedPayload.remove("access_token");
            LogUtils.d(TAG + "-CHANNEL", "Channel: " + chan + " Time Token: " + timeTokens[i] + " Payload: " + loggedPayload.toString());
            Channel channel = socket.chan(chan, authPayload,
                    new CustomAuthPayloadProvider(i, accessToken, layerId), getMessageCallback(chan, layerId));
            channel.join();
            channel.on(PhoenixEvents.MESSAGE.toString(), handlers[i]);
            channels.put(chan, channel);
        }
        return channels;
    }


    /**
     * Builds the request with the query, the page and a fixed 5.
     */
    private void performContactSearch(String query, int page) {
        ContactSearchRequest request = new ContactSearchRequest(query, page, 5);
        performContactSearch(request);
    }

    /**
     * Debounces searches. Each call cancels the pending one and waits 1000 ms, so only the last
     * query in a burst is pushed. The listener is replaced on every call, so results and failures
     * go to the latest caller.
     */
    private void performContactSearch(final ContactSearchRequest request) {
        searchListener = request.responseHandler;
        if(searchCancelTokenSource != null) {
            searchCancelTokenSource.cancel();
        }
        searchCancelTokenSource = new CancellationTokenSource();
        // Passing the token to continueWith means a cancelled delay skips the continuation, and
        // superseded searches never report.
        Task.delay(1000, searchCancelTokenSource.getToken()).continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                Channel phoenixChannel = null;
                if(phoenixChannels != null) {
                    phoenixChannel = phoenixChannels.get(Channels.SEARCH.format(mProfileManager.getLayerId()));
                     if (phoenixChannel != null && phoenixChannel.canPush()) {
                        if (phoenixChannel != null) {
                            try {
                                JsonNode actualObj = mapper.valueToTree(request);
                                phoenixChannel.push("message", actualObj).receive("error", new IMessageCallback() {
                                    @Override
                                    public void onMessage(Envelope envelope) {
                                        // An "unmatched topic" error triggers a rejoin, and the
                                        // search still fails. The caller has to search again after
                                        // the rejoin.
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
                // Any path that cannot push falls through to here and reports failure. Only an
                // ERRORED channel also triggers a rejoin.
                if (phoenixChannel != null && phoenixChannel.getState() == ChannelState.ERRORED) {
                    leaveAndRejoinChannels();
                }
                searchListener.onSearchFailed(1);
                return null;
            }
        }, searchCancelTokenSource.getToken());
    }

    /**
     * Returns null for the me, control, broadcast and search channels. Those channels get only the
     * MESSAGE handler bound in subscribeToPhoenixChannels.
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
                    // Expects response.time_token in the payload. A payload without it throws
                    // here.
                    long timeToken = responseNode.get("time_token").asLong();
                    updateTimeDifference(String.valueOf(timeToken));
                }
            };
        }
        return messageHandler;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * A payload that does not map to ContactSearchResponse is only printed, and the listener gets
     * neither completion nor failure.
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
}
