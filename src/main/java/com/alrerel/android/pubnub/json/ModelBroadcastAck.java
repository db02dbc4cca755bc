/*
 * Holds a broadcast read acknowledgement: a broadcast uuid and a long readAt.
 */
package com.alrerel.android.pubnub.json;

public class ModelBroadcastAck {
    public BroadcastAck broadcastAck;

    public class BroadcastAck {
        public String broadcastUuid;
        public long readAt;
    }
}
