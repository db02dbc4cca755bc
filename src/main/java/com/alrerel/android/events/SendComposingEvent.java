/*
 * Carries one uuid String, set at construction and read through getUuid.
 */
package com.alrerel.android.events;

public class SendComposingEvent {
    String uuid;

    public SendComposingEvent(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
