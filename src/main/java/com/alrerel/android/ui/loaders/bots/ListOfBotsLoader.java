package com.alrerel.android.ui.loaders.bots;

import android.content.Context;

import com.alrerel.android.widget.InlineBotResponseWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * The inline bots offered after a bare "@": every bot with a handle. The typed text filters them
 * in the adapter, so search() keeps nothing.
 */
public class ListOfBotsLoader extends BotDataLoader<List> {

    public ListOfBotsLoader(Context context) {
        super(context);
    }

    @Override
    public void search(String searchString) {
    }

    @Override
    public List loadInBackground() {
        List<InlineBotResponseWidget.BOT> bots = new ArrayList<>();
        for (InlineBotResponseWidget.BOT bot : InlineBotResponseWidget.BOT.values()) {
            if (bot.replace_text != null) {
                bots.add(bot);
            }
        }
        return bots;
    }
}
