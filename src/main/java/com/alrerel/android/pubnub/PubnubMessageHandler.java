package com.alrerel.android.pubnub;

/**
 * Handles an incoming payload picked by its top-level key.
 */
public interface PubnubMessageHandler {
    void handle(String json, String key);
}
