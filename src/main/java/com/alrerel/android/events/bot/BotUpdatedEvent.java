/*
 * Signals a bot update; the message stays null with the no-argument constructor.
 */
package com.alrerel.android.events.bot;

public class BotUpdatedEvent {
    String message;

    public BotUpdatedEvent() { }

    public BotUpdatedEvent(String message) {
        this.message = message;
    }

    public String getMessage() { return message; }
}
