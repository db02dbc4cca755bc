/*
 * Carries the bot whose actions changed, returned as the same reference.
 */
package com.alrerel.android.events.bot;

import com.alrerel.android.persist.db.bots.Bot;

public class BotActionsUpdatedEvent {
    Bot bot;

    public BotActionsUpdatedEvent(Bot bot) {
        this.bot = bot;
    }

    public Bot getBot() {
        return bot;
    }

}
