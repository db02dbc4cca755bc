// Replacement for the channels library (not served): a Phoenix channels client (v1 JSON frames
// {"topic","event","payload","ref"}) over an okhttp-ws WebSocket. Frames sent before the socket opens wait for
// it; a heartbeat goes to topic "phoenix" every interval; phx_reply goes to the push with the same ref; a drop
// puts every channel in ERRORED, calls the error or close callback and reconnects after a growing delay.
// Callbacks run on the WebSocket's thread.
package channels;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import okio.Buffer;

/**
 * Every socket method that reads or changes the connection, the socket, the send buffer or the
 * timers is synchronized. Each Connection acts only while it is still mConnection, so callbacks
 * from a replaced or closed socket are ignored. disconnect() throws away buffered frames and
 * unanswered pushes. A dropped connection is retried after 1000 << min(tries, 4) ms, capped at
 * 10000: 1, 2, 4 and 8 seconds, then 10 seconds from the fifth try on, until an open resets the
 * count.
 */
public class Socket {
    public volatile boolean joinedOnce;

    private final ObjectMapper mMapper = new ObjectMapper();
    private final OkHttpClient mClient = new OkHttpClient();
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "phoenix-timer");
        thread.setDaemon(true);
        return thread;
    });
    private final int mHeartbeatIntervalMs;
    private final IErrorCallback mErrorCallback;
    private final ISocketOpenCallback mOpenCallback;
    private final Logger mLogger;
    private ISocketCloseCallback mCloseCallback;
    private final List<Channel> mChannels = new CopyOnWriteArrayList<>();
    private final Map<String, Push> mPushes = new ConcurrentHashMap<>();
    private final List<String> mSendBuffer = new ArrayList<>();
    private final AtomicLong mRef = new AtomicLong();
    private volatile String mEndpointUri;
    private volatile Connection mConnection;
    private WebSocket mWebSocket;
    private ScheduledFuture<?> mHeartbeat;
    private ScheduledFuture<?> mReconnect;
    private int mReconnectTries;

    public Socket(String endpointUri, int heartbeatIntervalMs, IErrorCallback errorCallback,
                  ISocketOpenCallback openCallback, Logger logger) {
        mEndpointUri = endpointUri;
        mHeartbeatIntervalMs = heartbeatIntervalMs;
        mErrorCallback = errorCallback;
        mOpenCallback = openCallback;
        mLogger = logger;
        mClient.setReadTimeout(0, TimeUnit.MILLISECONDS);
    }

    public void onClose(ISocketCloseCallback callback) {
        mCloseCallback = callback;
    }

    public void setEndpointUri(String endpointUri) {
        mEndpointUri = endpointUri;
    }

    /**
     * Drops the current connection, if any, and opens a new one. An empty endpoint opens nothing.
     */
    public synchronized void connect() throws IOException {
        disconnect();
        if (mEndpointUri == null || mEndpointUri.isEmpty()) {
            log(Level.INFO, "connect", "no endpoint");
            return;
        }
        mConnection = new Connection();
        mConnection.mCall = WebSocketCall.create(mClient, new Request.Builder().url(mEndpointUri).build());
        mConnection.mCall.enqueue(mConnection);
    }

    /**
     * Closes the connection without calling the close callback and without reconnecting.
     */
    public synchronized void disconnect() throws IOException {
        Connection connection = mConnection;
        cancelTimers();
        dropConnection();
        if (connection == null) {
            return;
        }
        if (connection.mWebSocket == null) {
            connection.mCall.cancel();
            return;
        }
        try {
            connection.mWebSocket.close(1000, "disconnect");
        } catch (IOException | IllegalStateException e) {
            log(Level.INFO, "close", e);
        }
    }

    public synchronized boolean isConnected() {
        return mWebSocket != null;
    }

    public Channel chan(String topic, JsonNode payload, Channel.AuthPayloadProvider provider, IMessageCallback joinCallback) {
        Channel channel = new Channel(this, topic, payload, provider, joinCallback);
        mChannels.add(channel);
        return channel;
    }

    public void remove(Channel channel) {
        mChannels.remove(channel);
    }

    public void triggerChannelError() {
        for (Channel channel : mChannels) {
            channel.trigger(new Envelope(channel.mTopic, "phx_error", emptyPayload(), null));
        }
    }

    boolean holds(Channel channel) {
        return mChannels.contains(channel);
    }

    String makeRef() {
        return String.valueOf(mRef.incrementAndGet());
    }

    ObjectNode emptyPayload() {
        return mMapper.createObjectNode();
    }

    ScheduledFuture<?> schedule(Runnable task, long delayMs) {
        return mTimer.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    void log(Level level, String msg, Object param) {
        if (mLogger != null) {
            mLogger.log(level, msg, param);
        }
    }

    synchronized void send(Envelope envelope, Push push) throws IOException {
        ObjectNode frame = mMapper.createObjectNode().put("topic", envelope.topic).put("event", envelope.event);
        frame.set("payload", envelope.payload);
        String json = frame.put("ref", envelope.ref).toString();
        mPushes.put(envelope.ref, push);
        if (mWebSocket == null) {
            mSendBuffer.add(json);
            return;
        }
        log(Level.FINE, "send", json);
        try {
            mWebSocket.sendMessage(RequestBody.create(WebSocket.TEXT, json));
        } catch (IllegalStateException e) {
            throw new IOException("socket closed", e);
        }
    }

    private synchronized void opened(Connection connection, WebSocket webSocket) throws IOException {
        if (connection != mConnection) {
            webSocket.close(1000, "replaced");
            return;
        }
        mWebSocket = webSocket;
        mReconnectTries = 0;
        for (String json : mSendBuffer) {
            log(Level.FINE, "send", json);
            webSocket.sendMessage(RequestBody.create(WebSocket.TEXT, json));
        }
        mSendBuffer.clear();
        mHeartbeat = mTimer.scheduleAtFixedRate(() -> {
            try {
                new Push(this, "phoenix", "heartbeat", emptyPayload()).send();
            } catch (IOException e) {
                log(Level.WARNING, "heartbeat", e);
            }
        }, mHeartbeatIntervalMs, mHeartbeatIntervalMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns false for a connection that was replaced or closed by disconnect().
     */
    private synchronized boolean dropped(Connection connection) {
        if (connection != mConnection) {
            return false;
        }
        cancelTimers();
        dropConnection();
        long delay = Math.min(10000L, 1000L << Math.min(mReconnectTries++, 4));
        mReconnect = mTimer.schedule(() -> {
            try {
                connect();
            } catch (IOException e) {
                log(Level.WARNING, "reconnect", e);
            }
        }, delay, TimeUnit.MILLISECONDS);
        return true;
    }

    private void dropConnection() {
        mConnection = null;
        mWebSocket = null;
        mSendBuffer.clear();
        mPushes.clear();
    }

    private void cancelTimers() {
        if (mHeartbeat != null) {
            mHeartbeat.cancel(false);
        }
        if (mReconnect != null) {
            mReconnect.cancel(false);
        }
    }

    private void dispatch(String json) throws IOException {
        log(Level.FINE, "receive", json);
        JsonNode frame = mMapper.readTree(json);
        JsonNode ref = frame.get("ref");
        Envelope envelope = new Envelope(frame.path("topic").asText(), frame.path("event").asText(),
                frame.get("payload"), ref == null || ref.isNull() ? null : ref.asText());
        if ("phx_reply".equals(envelope.event) && envelope.ref != null) {
            Push push = mPushes.remove(envelope.ref);
            if (push != null) {
                push.onReply(envelope);
            }
        }
        for (Channel channel : mChannels) {
            if (channel.mTopic.equals(envelope.topic)) {
                channel.trigger(envelope);
            }
        }
    }

    private class Connection implements WebSocketListener {
        volatile WebSocketCall mCall;
        volatile WebSocket mWebSocket;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            mWebSocket = webSocket;
            log(Level.INFO, "open", mEndpointUri);
            try {
                opened(this, webSocket);
            } catch (IOException e) {
                log(Level.WARNING, "flush", e);
            }
            if (mConnection == this && mOpenCallback != null) {
                mOpenCallback.onOpen();
            }
        }

        @Override
        public void onMessage(ResponseBody message) throws IOException {
            if (mConnection != this) {
                message.close();
                return;
            }
            try {
                dispatch(message.string());
            } catch (RuntimeException e) {
                // a failing callback must not stop the reader thread
                log(Level.WARNING, "callback", e);
            }
        }

        @Override
        public void onPong(Buffer payload) {
        }

        @Override
        public void onClose(int code, String reason) {
            log(Level.INFO, "close", code + " " + reason);
            if (dropped(this)) {
                triggerChannelError();
                if (mCloseCallback != null) {
                    mCloseCallback.onClose();
                }
            }
        }

        @Override
        public void onFailure(IOException e, Response response) {
            log(Level.WARNING, "failure", e);
            if (dropped(this)) {
                triggerChannelError();
                if (mErrorCallback != null) {
                    mErrorCallback.onError(String.valueOf(e));
                }
            }
        }
    }
}
