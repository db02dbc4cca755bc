package com.alrerel.android.ui.loaders.bots;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.alrerel.android.widget.InlineBotResponseWidget;

/**
 * Base of the inline bot loaders: search() hands over the text typed after the bot's handle, and
 * the next load returns the bot's results for it. The last result is kept and redelivered on a
 * restart.
 */
public abstract class BotDataLoader<D> extends AsyncTaskLoader<D> {

    private InlineBotResponseWidget.BOT mBot;
    private D mData;

    public BotDataLoader(Context context) {
        super(context);
    }

    public abstract void search(String searchString);

    public InlineBotResponseWidget.BOT getBot() {
        return mBot;
    }

    public void setBot(InlineBotResponseWidget.BOT bot) {
        mBot = bot;
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            return;
        }
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        mData = null;
    }
}
