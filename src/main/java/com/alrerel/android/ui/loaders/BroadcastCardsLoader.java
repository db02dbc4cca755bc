package com.alrerel.android.ui.loaders;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alrerel.android.broadcasts.BroadcastManager;
import com.alrerel.android.persist.db.broadcasts.BroadcastCard;
import com.alrerel.android.utils.Ui;

import java.util.List;

/**
 * Loads the broadcast cards of one sender, and reloads when a reload broadcast names that sender
 * or reports that the user left.
 */
public class BroadcastCardsLoader extends AsyncTaskLoader<List<BroadcastCard>> {
    List<BroadcastCard> mCards;
    private NewBroadcastReceiver mReceiver;
    long mSenderId;

    public BroadcastCardsLoader(Context context, long senderId) {
        super(context);
        mSenderId = senderId;
    }


    @Override
    public List<BroadcastCard> loadInBackground() {
        // Runs on the loader's worker thread, not the main thread.
        return BroadcastManager.getInstance().getBroadcastCards(mSenderId);
    }

    @Override
    public void deliverResult(List<BroadcastCard> cards) {
        if (isReset()) {
            // An async query came in while the loader is reset
            if (cards != null) {
                onReleaseResources(cards);
            }
        }
        // The previous list is kept until the new one is handed on and released only afterwards,
        // so an observer never holds a released list.
        List<BroadcastCard> oldCards = mCards;
        mCards = cards;

        // While stopped, the result is only kept in mCards; onStartLoading delivers it on the next
        // start.
        if (isStarted()) {
            super.deliverResult(cards);
        }

        if (oldCards != null) {
            onReleaseResources(oldCards);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        if (mCards != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mCards);
        }

        // Created once and kept until onReset, so a stop/start cycle does not register a second
        // receiver.
        if (mReceiver == null) {
            mReceiver = new NewBroadcastReceiver(this);
        }

        // takeContentChanged also clears the flag that onContentChanged set while the loader was
        // stopped.
        if (takeContentChanged() || mCards == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override public void onCanceled(List<BroadcastCard> cards) {
        super.onCanceled(cards);

        // At this point we can release the resources associated with 'cards'
        // if needed.
        onReleaseResources(cards);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with the cards
        // if needed.
        if (mCards != null) {
            onReleaseResources(mCards);
            mCards = null;
        }

        // Stop monitoring for changes.
        if (mReceiver != null) {
            // This is the only place the receiver is unregistered; it stays registered with
            // LocalBroadcastManager until then.
            mReceiver.unregister();
            mReceiver = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(List<BroadcastCard> cards) {
        // For a simple List there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }


    /**
     * Helper class to look for broadcast reload requests
     * so that the loader can be updated.
     */
    public class NewBroadcastReceiver extends BroadcastReceiver {
        final BroadcastCardsLoader mLoader;

        public NewBroadcastReceiver(BroadcastCardsLoader loader) {
            mLoader = loader;
            // Registering in the constructor means listening starts as soon as the receiver
            // exists. LocalBroadcastManager delivers only intents sent within this app.
            getBroadcastManager().registerReceiver(this, Ui.createIntentFilter("com.alrerel.action.ACTION_RELOAD_BROADCASTS"));
        }

        private LocalBroadcastManager getBroadcastManager() {
            return LocalBroadcastManager.getInstance(mLoader.getContext());
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to -1 when the extra is absent, which matches no sender unless mSenderId is
            // itself -1.
            final long senderId = intent.getLongExtra("sender_id", -1L);
            final boolean userLeft = intent.getBooleanExtra("user_left", false);

            // user_left reloads whatever the sender. onContentChanged forces a load if the loader
            // is started, else marks the content changed for the next start.
            if (senderId == mLoader.mSenderId || userLeft) {
                mLoader.onContentChanged();
            }
        }

        private void unregister() {
            getBroadcastManager().unregisterReceiver(this);
        }
    }
}
