// Stands in for the app's realtime Phoenix channel service (wss://socket.chat-service.example/socket/websocket):
// Phoenix v1 JSON frames, joins, heartbeats, and pushes routed through the Backend's state.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Realtime {

    /** Topics named "<kind>:<layer_id>" belong to one user; any other topic is a server topic. */
    private static final Set<String> USER_KINDS = Set.of("messages", "me", "control", "broadcast", "search");
    private static final Set<String> KEPT_KINDS = Set.of("messages", "me", "control", "broadcast");

    private final Backend mBackend;
    private final Set<Conn> mConns = ConcurrentHashMap.newKeySet();

    Realtime(Backend backend) {
        mBackend = backend;
    }

    Handler handler(Handler next) {
        WebSocketHandler ws = new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.getPolicy().setIdleTimeout(30 * 60_000L);
                factory.setCreator((req, res) -> {
                    List<String> token = req.getParameterMap().get("access_token");
                    Backend.User u = token == null ? null : mBackend.userByToken(token.get(0));
                    if (u == null) {
                        try {
                            res.sendForbidden("invalid access token");
                        } catch (java.io.IOException ignored) {
                            // the upgrade is refused either way
                        }
                        return null;
                    }
                    List<String> device = req.getParameterMap().get("device_uuid");
                    return new Conn(u, device == null ? null : device.get(0));
                });
            }
        };
        ws.setHandler(next);
        return ws;
    }

    /** Sends a push to every connection of the user that joined its topic of this kind. */
    void send(Backend.User u, String kind, JsonObject payload, Object except) {
        for (Conn c : mConns) {
            if (c.mUser == u && c != except) {
                c.push(kind, payload);
            }
        }
    }

    /** Whether a connection of the user has joined its topic of this kind. */
    boolean joined(String layerId, String kind) {
        for (Conn c : mConns) {
            if (c.mUser.layerId.equals(layerId) && c.mTopics.containsValue(kind)) {
                return true;
            }
        }
        return false;
    }

    /** Drops every connection of the user at once, as a lost network or a server restart does. */
    void drop(String layerId) {
        for (Conn c : mConns) {
            if (c.mUser.layerId.equals(layerId) && mConns.remove(c) && c.mSession != null) {
                try {
                    c.mSession.disconnect();
                } catch (java.io.IOException ignored) {
                    // gone already
                }
            }
        }
    }

    void sendTo(Object connection, String kind, JsonObject payload) {
        if (connection instanceof Conn) {
            ((Conn) connection).push(kind, payload);
        }
    }

    private final class Conn implements WebSocketListener {
        final Backend.User mUser;
        final String mDevice;
        final Map<String, String> mTopics = new ConcurrentHashMap<>();
        Session mSession;

        Conn(Backend.User user, String device) {
            mUser = user;
            mDevice = device;
        }

        String kind(String topic) {
            int i = topic.indexOf(':');
            String prefix = i < 0 ? topic : topic.substring(0, i);
            if (USER_KINDS.contains(prefix)) {
                return topic.substring(i + 1).equals(mUser.layerId) ? prefix : null;
            }
            return prefix.contains("presence") ? "presence" : "server";
        }

        void push(String kind, JsonObject payload) {
            for (Map.Entry<String, String> t : mTopics.entrySet()) {
                if (t.getValue().equals(kind)) {
                    frame(t.getKey(), "message", payload, JsonNull.INSTANCE);
                }
            }
        }

        void frame(String topic, String event, JsonObject payload, JsonElement ref) {
            Session s = mSession;
            if (s != null && s.isOpen()) {
                s.getRemote().sendStringByFuture(Backend.o("topic", topic, "event", event, "payload", payload,
                        "ref", ref).toString());
            }
        }

        void reply(String topic, JsonElement ref, String status, JsonObject response) {
            frame(topic, "phx_reply", Backend.o("status", status, "response", response), ref);
        }

        @Override
        public void onWebSocketConnect(Session session) {
            mSession = session;
            mConns.add(this);
        }

        @Override
        public void onWebSocketText(String text) {
            JsonObject f = new JsonParser().parse(text).getAsJsonObject();
            String topic = Backend.s(f, "topic"), event = Backend.s(f, "event");
            JsonElement ref = f.has("ref") ? f.get("ref") : JsonNull.INSTANCE;
            JsonObject payload = Backend.obj(f, "payload") != null ? Backend.obj(f, "payload") : new JsonObject();
            // A heartbeat gets an ok reply on any topic in this stub, whereas Phoenix answers
            // heartbeats only on the "phoenix" topic and treats one sent to an unjoined topic as
            // unmatched.
            if ("heartbeat".equals(event)) {
                reply(topic, ref, "ok", new JsonObject());
            } else if ("phx_join".equals(event)) {
                join(topic, ref, payload);
            } else if ("phx_leave".equals(event)) {
                if ("presence".equals(mTopics.remove(topic))) {
                    offlineIfGone();
                }
                reply(topic, ref, "ok", new JsonObject());
            } else if (!mTopics.containsKey(topic)) {
                reply(topic, ref, "error", Backend.o("reason", "unmatched topic"));
            } else {
                try {
                    reply(topic, ref, "ok", mBackend.push(mUser, mDevice, mTopics.get(topic), payload, this));
                } catch (Backend.Err e) {
                    reply(topic, ref, "error", Backend.o("reason", e.getMessage()));
                }
            }
        }

        private void join(String topic, JsonElement ref, JsonObject payload) {
            String kind = kind(topic);
            if (kind == null || mBackend.userByToken(Backend.s(payload, "access_token")) != mUser) {
                reply(topic, ref, "error", Backend.o("reason", "unauthorized"));
                return;
            }
            mTopics.put(topic, kind);
            reply(topic, ref, "ok", Backend.o("time_token", mBackend.nextToken()));
            long after = Backend.lnum(Backend.s(payload, "time_token"), 0);
            if (after > 0 && KEPT_KINDS.contains(kind)) {
                for (JsonObject p : mBackend.replay(mUser, kind, after)) {
                    frame(topic, "message", p, JsonNull.INSTANCE);
                }
            }
            if (kind.equals("presence")) {
                mBackend.presence(mUser, true);
            }
        }

        private void offlineIfGone() {
            for (Conn c : mConns) {
                if (c.mUser == mUser && c.mTopics.containsValue("presence")) {
                    return;
                }
            }
            mBackend.presence(mUser, false);
        }

        @Override
        public void onWebSocketClose(int status, String reason) {
            mConns.remove(this);
            mSession = null;
            if (mTopics.containsValue("presence")) {
                mTopics.clear();
                offlineIfGone();
            }
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            // a close follows
        }

        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int len) {
            // Phoenix v1 frames are text only
        }
    }
}
