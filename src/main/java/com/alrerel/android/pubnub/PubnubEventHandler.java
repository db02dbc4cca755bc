package com.alrerel.android.pubnub;

/**
 * Handles a control event picked by its event_type value.
 */
public interface PubnubEventHandler {
    void handle(String json, String key);
}
