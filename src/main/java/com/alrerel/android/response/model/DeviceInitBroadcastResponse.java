/*
 * Page of senders from entries, each with its recent card under recent_card, plus a boxed time
 * token.
 */
package com.alrerel.android.response.model;

import com.alrerel.android.pubnub.json.ModelBroadcast;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceInitBroadcastResponse extends PaginatedResponse {

    @SerializedName("entries")
    List<Sender> senders;

    public List<Sender> getSenders() {
        return senders;
    }

    public static class Sender {
        public long id;
        public String uuid;
        public String firstName;
        public String lastName;
        public boolean avatar;

        @SerializedName("recent_card")
        public ModelBroadcast.Card card;

        public String displayName;

    }

    /**
     * Boxed Double, so it stays null when the key is absent; it has no accessor.
     */
    private Double timeToken;


}
