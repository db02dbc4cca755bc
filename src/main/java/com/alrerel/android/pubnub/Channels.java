package com.alrerel.android.pubnub;

import java.util.Locale;

/**
 * Phoenix topics. Per-user topics render "&lt;lowercase-name&gt;:&lt;arg&gt;", e.g. MESSAGES.format(id) is
 * "messages:id"; SERVER_* and GLOBAL_PRESENCE ignore the argument and render the bare lowercase name.
 */
public enum Channels {
    MESSAGES(true),
    ME(true),
    CONTROL(true),
    BROADCAST(true),
    SEARCH(true),
    GLOBAL_PRESENCE(false),
    SERVER_ONE_ONE_MESSAGES(false),
    SERVER_GROUP_MESSAGES(false),
    SERVER_READ_ACKS(false),
    SERVER_DELIVERY_ACKS(false),
    SERVER_ACTIVITY(false),
    SERVER_TYPING_STATUS(false);

    private final boolean mPerUser;

    Channels(boolean perUser) {
        mPerUser = perUser;
    }

    public String format(String arg) {
        String name = name().toLowerCase(Locale.US);
        return mPerUser ? name + ":" + arg : name;
    }
}
