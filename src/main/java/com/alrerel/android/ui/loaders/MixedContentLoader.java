package com.alrerel.android.ui.loaders;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.alrerel.android.broadcasts.BroadcastManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.ui.interfaces.MixedContentImpl;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import timber.log.Timber;

/**
 * Loads conversations and broadcast senders as one sorted list.
 */
public class MixedContentLoader extends AsyncTaskLoader<List<MixedContentImpl>>{

    // We hold a reference to the Loader’s data here.
    List<MixedContentImpl> mItems;
    // Used to register/unregister a content observer on the data source
    MessageIntentReceiver mMessageObserver;
    /**
     * Tracks locale, screen layout, UI mode and density, so a change in any of them forces a
     * reload on the next start.
     */
    final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();
    /**
     * Set by the receiver when a broadcast arrives during a load, and consumed in deliverResult.
     */
    boolean mShouldReload = false;
    /**
     * Volatile because it is written on the background thread in loadInBackground and read on the
     * main thread by the receiver.
     */
    volatile boolean mLoading = false;
    boolean isForShareAction;

    public MixedContentLoader(Context context, boolean isForShareAction) {
        super(context);
        this.isForShareAction = isForShareAction;
    }

    /**
     * This method runs on a background thread and performs the actual load.
     * We pile up all data we need for our item
     */
    @Override
    public List<MixedContentImpl> loadInBackground() {
        Timber.d("0=> loadInBackground");

        // Mark that we are scanning
        mLoading = true;

        //Creating the data set
        List<MixedContentImpl> chatUserList = new ArrayList<MixedContentImpl>();
        chatUserList.addAll(ConversationManager.getInstance().getAllConversations());
        Timber.d("0=> Chat Length: %s", chatUserList.size());

        List<MixedContentImpl> broadcastChannelList = new ArrayList<>();
        // For a share action only conversations are offered; broadcast senders are left out.
        if (!isForShareAction)
            broadcastChannelList.addAll(BroadcastManager.getInstance().getBroadcastSenders());


        // mergeSorted merges without sorting, so each list must already be ordered by the
        // comparator below, or the result will not be ordered either.
        List<List<MixedContentImpl>> lists = new ArrayList<>();
        lists.add(broadcastChannelList);
        lists.add(chatUserList);

        //Merging all lists into one sorted list, "alwaysOnTop" items first
        List<MixedContentImpl> mixedContents = FluentIterable.from(Iterables.mergeSorted(lists,
                new Comparator<MixedContentImpl>() {
                    @Override
                    public int compare(MixedContentImpl lhs, MixedContentImpl rhs) {
                        // Items with alwaysOnTop true come first, then items are ordered by
                        // compare value, largest first. For example, values 5 and 9, both not on
                        // top, give 9 before 5.
                        int v = Boolean.valueOf(rhs.alwaysOnTop()).compareTo(lhs.alwaysOnTop());
                        if (v == 0)
                            v = Long.valueOf(rhs.getCompareValue()).compareTo(lhs.getCompareValue());

                        return v;
                    }
                })).toList();


        // FluentIterable.toList gives an immutable list; it is copied so the result can be
        // modified.
        return new ArrayList<MixedContentImpl>(mixedContents);
    }


    /**
     * Called when there is new data to deliver to the client.  The super class will take care of
     * delivering it
     */
    @Override
    public void deliverResult(List<MixedContentImpl> mixedContentContacts) {
        // Cleared before delivery, so a broadcast arriving after this point takes the normal
        // onContentChanged path instead of queuing a reload.
        mLoading = false;

        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (mixedContentContacts != null) {
                onReleaseResources(mixedContentContacts);
            }
        }
        // When onStartLoading re-delivers mItems, oldData is the list just delivered. Releasing it
        // is harmless only while onReleaseResources does nothing.
        List<MixedContentImpl> oldData = mItems;
        // This is were we hold the loaders data
        mItems = mixedContentContacts;

        // If the Loader is in a started state, have the superclass deliver the
        // results to the client.
        if (isStarted()) {
            super.deliverResult(mixedContentContacts);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldData != null) {
            onReleaseResources(oldData);
        }


        // Runs the reload that was queued during the load. The flag is then cleared, so any number
        // of broadcasts during one load cause a single extra load.
        if (mShouldReload) {
            forceLoad();
            mShouldReload = false;
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        //checking for new items
        if (mItems != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(mItems);
        }

        // Register the observers that will notify the Loader when changes are made.
        if (mMessageObserver == null) {
            // The receiver registers in its constructor, and onReset nulls this field, so each
            // start after a reset registers once.
            mMessageObserver = new MessageIntentReceiver(this);
        }

        // Has something interesting in the configuration changed since we
        // last loaded?
        boolean configChange = mLastConfig.applyNewConfig(getContext().getResources());

        // Start the Loader running in the background
        if (takeContentChanged() || mItems == null || configChange) {
            // The data has changed, is missing or the configuration changed; load the data.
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
    @Override public void onCanceled(List<MixedContentImpl> mixedContentContacts) {
        super.onCanceled(mixedContentContacts);
        onReleaseResources(mixedContentContacts);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with the items
        // if needed.
        if (mItems != null) {
            onReleaseResources(mItems);
            mItems = null;
        }

        // Stop monitoring for changes.
        if (mMessageObserver != null) {
            mMessageObserver.unregister();
            mMessageObserver = null;
        }
    }

    /**
     * Helper method to take care of releasing resources associated with an
     * actively loaded data set.
     */
    protected void onReleaseResources(List<MixedContentImpl> chatUsers) {
    }


    /**
     * Helper class to look for changes to messages, conversations and broadcasts
     * so that the loader can be updated.
     */
    public class MessageIntentReceiver extends BroadcastReceiver {

        final MixedContentLoader mLoader;


        public MessageIntentReceiver(MixedContentLoader applicationLoader) {
            mLoader = applicationLoader;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.alrerel.action.MESSAGE_RECEIVED");
            intentFilter.addAction("com.alrerel.action.MESSAGE_SAVED");
            intentFilter.addAction("com.alrerel.action.MESSAGE_REMOVED");
            intentFilter.addAction("com.alrerel.action.UNREAD_COUNT_CHANGED");
            intentFilter.addAction("com.alrerel.action.CONVERSATION_UPDATED");
            intentFilter.addAction("com.alrerel.action.ACTION_RELOAD_BROADCASTS");
            intentFilter.addAction("com.alrerel.action.HISTORY_SYNCED");
            intentFilter.addAction("com.alrerel.action.CONVERSATION_UPDATED");

            getBroadcastManager().registerReceiver(this, intentFilter);
        }


        private LocalBroadcastManager getBroadcastManager() {
            return LocalBroadcastManager.getInstance(mLoader.getContext());
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("MessageIntentReceiver " + intent.getAction());
            Timber.d("MessageIntentReceiver loader has started: " + mLoader.isStarted());


            // While a load runs, every filtered action queues a reload. When idle, only these four
            // actions reload; MESSAGE_RECEIVED, MESSAGE_SAVED and MESSAGE_REMOVED are ignored.
            if (mLoading) {
                // If we are loading, remember to reload once the current load
                // has been delivered.
                mShouldReload = true;
            } else if ("com.alrerel.action.CONVERSATION_UPDATED".equals(intent.getAction()) ||
                    "com.alrerel.action.HISTORY_SYNCED".equals(intent.getAction()) || "com.alrerel.action.UNREAD_COUNT_CHANGED".equals(intent.getAction()) ||
                    "com.alrerel.action.ACTION_RELOAD_BROADCASTS".equals(intent.getAction())){
                // Tell the loader about the change.
                mLoader.onContentChanged();
            }
        }

        public void unregister() {
            // Unregister the receiver.
            getBroadcastManager().unregisterReceiver(this);
        }
    }


    /**
     * Reports whether locale, screen layout, UI mode or density changed since the previous call.
     */
    public static class InterestingConfigChanges {
        final Configuration mLastConfiguration = new Configuration();
        /**
         * Starts at 0, so the first call normally reports a change and the first start loads.
         */
        int mLastDensity;

        boolean applyNewConfig(Resources res) {
            // updateFrom copies the new values into mLastConfiguration and returns the
            // changed-field bits, so each change is reported only once.
            int configChanges = mLastConfiguration.updateFrom(res.getConfiguration());
            boolean densityChanged = mLastDensity != res.getDisplayMetrics().densityDpi;
            if (densityChanged || (configChanges&(ActivityInfo.CONFIG_LOCALE |
                    ActivityInfo.CONFIG_SCREEN_LAYOUT | ActivityInfo.CONFIG_UI_MODE)) != 0) {
                // The density is stored only when a change is reported.
                mLastDensity = res.getDisplayMetrics().densityDpi;
                return true;
            }
            return false;
        }

    }


}
