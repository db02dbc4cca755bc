package com.alrerel.android.pubnub;

/**
 * Phoenix event names; toString gives the name on the wire.
 */
public enum PhoenixEvents {
    MESSAGE("message");

    private final String mEvent;

    PhoenixEvents(String event) {
        mEvent = event;
    }

    @Override
    public String toString() {
        return mEvent;
    }
}
