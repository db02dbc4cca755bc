package com.alrerel.android.ui.loaders;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alrerel.android.broadcasts.BroadcastManager;
import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.utils.Ui;

import java.util.List;

/**
 * Loads all broadcast senders and reloads on every reload broadcast, whatever sender it names.
 */
public class BroadcastSenderLoader extends AsyncTaskLoader<List<BroadcastSender>> {

    List<BroadcastSender> mBroadcastSenders;
    private BroadcastSenderReceiver mBroadcastSenderReceiver;

    public BroadcastSenderLoader(Context context) {
        super(context);
    }

    @Override
    public List<BroadcastSender> loadInBackground() {
        // Runs on the loader's worker thread, not the main thread.
        return BroadcastManager.getInstance().getBroadcastSenders();
    }

    @Override
    public void deliverResult(List<BroadcastSender> senders) {
        if (isReset()) {
            // An async query came in while the loader is reset
            if (senders != null) {
                onReleaseResources(senders);
            }
        }
        // The old list is released only after the new one is delivered, so observers never see a
        // released list.
        List<BroadcastSender> oldSenders = mBroadcastSenders;
        mBroadcastSenders = senders;

        // While stopped, the result is only stored; onStartLoading delivers it on the next start.
        if (isStarted()) {
            super.deliverResult(senders);
        }

        if (oldSenders != null) {
            onReleaseResources(oldSenders);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        if (mBroadcastSenders != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mBroadcastSenders);
        }

        // Created once and kept until onReset, so a stop/start cycle does not register the
        // receiver twice.
        if (mBroadcastSenderReceiver == null) {
            mBroadcastSenderReceiver = new BroadcastSenderReceiver(this);
        }

        // takeContentChanged also clears a change flagged by onContentChanged while the loader was
        // stopped.
        if (takeContentChanged() || mBroadcastSenders == null) {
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
    @Override public void onCanceled(List<BroadcastSender> senders) {
        super.onCanceled(senders);

        // At this point we can release the resources associated with 'senders'
        // if needed.
        onReleaseResources(senders);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with the senders
        // if needed.
        if (mBroadcastSenders != null) {
            onReleaseResources(mBroadcastSenders);
            mBroadcastSenders = null;
        }

        // Stop monitoring for changes.
        if (mBroadcastSenderReceiver != null) {
            // The only place the receiver is unregistered; it stays registered with
            // LocalBroadcastManager until then.
            mBroadcastSenderReceiver.unregister();
            mBroadcastSenderReceiver = null;
        }
    }


    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(List<BroadcastSender> senders) {
        // For a simple List there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }


    /**
     * Helper class to look for broadcast reload requests
     * so that the loader can be updated.
     */
    public class BroadcastSenderReceiver extends BroadcastReceiver {
        final BroadcastSenderLoader mLoader;

        public BroadcastSenderReceiver(BroadcastSenderLoader loader) {
            mLoader = loader;
            // Registering in the constructor starts listening as soon as the receiver exists, and
            // only for intents sent within this app.
            getBroadcastManager().registerReceiver(this, Ui.createIntentFilter("com.alrerel.action.ACTION_RELOAD_BROADCASTS"));
        }

        private LocalBroadcastManager getBroadcastManager() {
            return LocalBroadcastManager.getInstance(mLoader.getContext());
        }

        @Override public void onReceive(Context context, Intent intent) {
            // No extras are checked, so every reload broadcast refreshes the whole sender list.
            mLoader.onContentChanged();
        }

        private void unregister() {
            getBroadcastManager().unregisterReceiver(this);
        }
    }
}
