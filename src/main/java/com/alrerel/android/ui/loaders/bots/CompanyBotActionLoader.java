package com.alrerel.android.ui.loaders.bots;

import android.content.Context;

import com.alrerel.android.bots.BotsManager;

import java.util.List;

/**
 * The stored actions ("/" commands) of one company bot. The typed text filters them in the
 * adapter, so search() keeps nothing.
 */
public class CompanyBotActionLoader extends BotDataLoader<List> {

    private long mBotId;

    public CompanyBotActionLoader(Context context) {
        super(context);
    }

    public void setBotId(long botId) {
        mBotId = botId;
    }

    @Override
    public void search(String searchString) {
    }

    @Override
    public List loadInBackground() {
        return BotsManager.getInstance().getBotActionsByBotId(mBotId);
    }
}
