// Replacement for the channels library (not served): an event sent with a ref; the phx_reply that carries the
// same ref goes to the callbacks registered for its payload.status (null matches a reply without a status).
package channels;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Push {
    private final Socket mSocket;
    private final Envelope mEnvelope;
    private final List<String> mStatuses = new ArrayList<>();
    private final List<IMessageCallback> mCallbacks = new ArrayList<>();
    private Envelope mReply;

    Push(Socket socket, String topic, String event, JsonNode payload) {
        mSocket = socket;
        mEnvelope = new Envelope(topic, event, payload, socket.makeRef());
    }

    Push send() throws IOException {
        mSocket.send(mEnvelope, this);
        return this;
    }

    String getRef() {
        return mEnvelope.ref;
    }

    /**
     * A reply that came before its callback was added is handed over at once.
     */
    public synchronized Push receive(String status, IMessageCallback callback) {
        mStatuses.add(status);
        mCallbacks.add(callback);
        if (mReply != null && Objects.equals(status, statusOf(mReply))) {
            callback.onMessage(mReply);
        }
        return this;
    }

    synchronized void onReply(Envelope reply) {
        mReply = reply;
        String status = statusOf(reply);
        for (int i = 0; i < mStatuses.size(); i++) {
            if (Objects.equals(mStatuses.get(i), status)) {
                mCallbacks.get(i).onMessage(reply);
            }
        }
    }

    private static String statusOf(Envelope reply) {
        JsonNode status = reply.payload == null ? null : reply.payload.get("status");
        return status == null || status.isNull() ? null : status.asText();
    }
}
