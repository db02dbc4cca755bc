/*
 * Event payload that pairs an event type and uuid with the affected bot, read through getters.
 */
package com.alrerel.android.pubnub.json.bot;

public class ModelBotDisabled {

    String eventType, uuid;
    ModelBot bot;

    public String getEventType() {
        return eventType;
    }

    public String getUuid() {
        return uuid;
    }

    public ModelBot getBot() {
        return bot;
    }
}
