// Replacement for the channels library (not served): one Phoenix topic on a Socket. join() sends phx_join with
// the join payload; the "ok" reply makes it JOINED and goes to the join callback given to Socket.chan.
package channels;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Level;

public class Channel {
    private static final long REJOIN_DELAY_MS = 5000;

    /**
     * Builds the join payload again for each rejoin, so that it carries the current tokens.
     */
    public interface AuthPayloadProvider {
        JsonNode getAuthPayload();
    }

    private final Socket mSocket;
    final String mTopic;
    private final JsonNode mPayload;
    private final AuthPayloadProvider mAuthPayloadProvider;
    private final IMessageCallback mJoinCallback;
    private final Map<String, List<IMessageCallback>> mBindings = new ConcurrentHashMap<>();
    private volatile ChannelState mState = ChannelState.CLOSED;
    private ScheduledFuture<?> mRejoin;

    Channel(Socket socket, String topic, JsonNode payload, AuthPayloadProvider provider, IMessageCallback joinCallback) {
        mSocket = socket;
        mTopic = topic;
        mPayload = payload;
        mAuthPayloadProvider = provider;
        mJoinCallback = joinCallback;
    }

    public void join() throws IOException {
        sendJoin(mPayload);
    }

    private void sendJoin(JsonNode payload) throws IOException {
        mState = ChannelState.JOINING;
        new Push(mSocket, mTopic, "phx_join", payload).receive("ok", envelope -> {
            mState = ChannelState.JOINED;
            if (mJoinCallback != null) {
                mJoinCallback.onMessage(envelope);
            }
        }).receive("error", envelope -> mState = ChannelState.ERRORED).send();
    }

    /**
     * Sends the join again every few seconds, with a payload from the AuthPayloadProvider, until the
     * channel is JOINED or removed from its socket.
     */
    public synchronized void rejoinUntilConnected() {
        if (mRejoin != null) {
            mRejoin.cancel(false);
        }
        if (mState == ChannelState.JOINED || !mSocket.holds(this)) {
            return;
        }
        if (mSocket.isConnected()) {
            try {
                sendJoin(mAuthPayloadProvider != null ? mAuthPayloadProvider.getAuthPayload() : mPayload);
            } catch (IOException e) {
                mSocket.log(Level.WARNING, "rejoin " + mTopic, e);
            }
        }
        mRejoin = mSocket.schedule(this::rejoinUntilConnected, REJOIN_DELAY_MS);
    }

    public void leave() throws IOException {
        mState = ChannelState.CLOSED;
        new Push(mSocket, mTopic, "phx_leave", mSocket.emptyPayload()).send();
    }

    public void on(String event, IMessageCallback callback) {
        mBindings.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(callback);
    }

    public Push push(String event, JsonNode payload) throws IOException {
        return new Push(mSocket, mTopic, event, payload).send();
    }

    public boolean canPush() {
        return mSocket.isConnected() && mState == ChannelState.JOINED;
    }

    public ChannelState getState() {
        return mState;
    }

    void trigger(Envelope envelope) {
        if ("phx_error".equals(envelope.event)) {
            mState = ChannelState.ERRORED;
        } else if ("phx_close".equals(envelope.event)) {
            mState = ChannelState.CLOSED;
        }
        List<IMessageCallback> callbacks = mBindings.get(envelope.event);
        if (callbacks != null) {
            for (IMessageCallback callback : callbacks) {
                callback.onMessage(envelope);
            }
        }
    }
}
