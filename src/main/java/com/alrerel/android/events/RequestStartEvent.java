/*
 * Optionally carries a message String; after the no-argument constructor, getMessage returns null.
 */
package com.alrerel.android.events;

public class RequestStartEvent {
    String message;

    public RequestStartEvent() {
    }

    public RequestStartEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
