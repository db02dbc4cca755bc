/*
 * Base for the inline bot result adapters: it records which bot a list belongs to and requires
 * subclasses to accept a message handler and to replace their data; reset does nothing unless
 * overridden.
 */
package com.alrerel.android.ui.adapters.bots;

import android.support.v7.widget.RecyclerView;

import com.alrerel.android.ui.interfaces.MessageSendHandler;
import com.alrerel.android.widget.InlineBotResponseWidget;

import java.util.List;

public abstract class BotAdapter extends RecyclerView.Adapter {

    private InlineBotResponseWidget.BOT bot;

    public InlineBotResponseWidget.BOT getBot() {
        return bot;
    }

    public void setBot(InlineBotResponseWidget.BOT bot) {
        this.bot = bot;
    }

    public abstract void setMessageSendHandler(MessageSendHandler callback) ;
    public void reset() {}
    public abstract void setData(List data) ;
}
