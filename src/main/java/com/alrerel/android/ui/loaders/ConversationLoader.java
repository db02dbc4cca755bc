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
import android.text.TextUtils;

import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.utils.Lists;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * A custom Loader that loads conversations.
 */
public class ConversationLoader extends AsyncTaskLoader<List<Conversation>> {

    // We hold a reference to the Loader's data here.
    List<Conversation> mConversations;
    /**
     * Created lazily in onStartLoading and registered by its own constructor; onReset unregisters
     * it and sets it to null so the next start registers a fresh one.
     */
    MessageIntentReceiver mMessageObserver;
    /**
     * Holds the configuration seen at the last start, so that a locale, UI mode, screen layout or
     * density change forces a reload.
     */
    final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();
    boolean mIsSecret = false;
    boolean mForGroupOnly = false;
    private Context context;
    /**
     * Only its emptiness is checked. Any non-empty value selects named groups when mForGroupOnly
     * is set.
     */
    String groupstab;

    public ConversationLoader(final Context context, final boolean forGroupOnly) {
        super(context);
        this.context = context;
        mForGroupOnly = forGroupOnly;
    }

    public ConversationLoader(final Context context, final boolean forGroupOnly,String groups) {
        super(context);
        this.context = context;
        mForGroupOnly = forGroupOnly;
        groupstab = groups;
    }

    public ConversationLoader(final Context context, final boolean isSecret, final boolean forGroupOnly) {
        super(context);
        this.context = context;
        mIsSecret = isSecret;
        mForGroupOnly = forGroupOnly;
    }

    /**
     * This is where the bulk of our work is done.  This function is
     * called in a background thread and should generate a new set of
     * data to be published by the loader.
     */
    @Override public List<Conversation> loadInBackground() {

        List<Conversation> conversations = Lists.newArrayList();

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long currentTS = cal.getTimeInMillis();

        // Secret takes precedence over mForGroupOnly. groupstab matters only for a non-secret,
        // group-only loader.
        if (mIsSecret) {
            conversations = ConversationManager.getInstance().getAllSecretConversations();
        } else {
            if(!mForGroupOnly  )
                conversations = ConversationManager.getInstance().getAllConversations();
            else {
                if(!TextUtils.isEmpty(groupstab) ) {
                    conversations = ConversationManager.getInstance().getAllNamedGroupConversations();
                }
                else
                {
                    conversations = ConversationManager.getInstance().getAllGroupConversations();
                }

            }
        }

        return conversations;
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override public void deliverResult(List<Conversation> conversations) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (conversations != null) {
                onReleaseResources(conversations);
            }
        }
        List<Conversation> oldConversations = mConversations;
        mConversations = conversations;

        // The client only receives the result while the loader is started. Otherwise the list
        // stays in mConversations and is sent on the next onStartLoading.
        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(conversations);
        }

        // At this point we can release the resources associated with
        // 'oldConversations' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldConversations != null) {
            // The old list is released only after the new one has replaced it and been handed on.
            onReleaseResources(oldConversations);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        if (mConversations != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mConversations);
        }

        // Has something interesting in the configuration changed since we
        // last loaded?
        boolean configChange = mLastConfig.applyNewConfig(getContext().getResources());

        // The receiver is registered before any load starts. A broadcast arriving during the load
        // then marks the content as changed and triggers another load.
        if (mMessageObserver == null) {
            mMessageObserver = new MessageIntentReceiver(this);
        }

        // Reload when a broadcast arrived while stopped, when nothing is cached, or when the
        // configuration changed. takeContentChanged also clears the pending flag.
        if (takeContentChanged() || mConversations == null || configChange) {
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
    @Override public void onCanceled(List<Conversation> apps) {
        super.onCanceled(apps);

        // At this point we can release the resources associated with 'apps'
        // if needed.
        onReleaseResources(apps);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        // The loader is stopped before the cached list is dropped and the receiver is detached.
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'apps'
        // if needed.
        if (mConversations != null) {
            onReleaseResources(mConversations);
            mConversations = null;
        }

        // Stop monitoring for changes.
        if (mMessageObserver != null) {
            mMessageObserver.unregister();
            mMessageObserver = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(List<Conversation> apps) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }

    /**
     * Reports a change only for locale, UI mode, screen layout or screen density. Other
     * configuration changes keep the cached list.
     */
    public static class InterestingConfigChanges {
        final Configuration mLastConfiguration = new Configuration();
        int mLastDensity;

        boolean applyNewConfig(Resources res) {
            // updateFrom copies the new values into mLastConfiguration and returns a bitmask of
            // the fields that differed. The first call is compared against an empty Configuration.
            int configChanges = mLastConfiguration.updateFrom(res.getConfiguration());
            boolean densityChanged = mLastDensity != res.getDisplayMetrics().densityDpi;
            if (densityChanged || (configChanges&(ActivityInfo.CONFIG_LOCALE
                    |ActivityInfo.CONFIG_UI_MODE|ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
                // Density is recorded only here. The other fields were already absorbed by
                // updateFrom, even when this returns false.
                mLastDensity = res.getDisplayMetrics().densityDpi;
                return true;
            }
            return false;
        }
    }

    // Reloads on message and conversation broadcasts.
    public class MessageIntentReceiver extends BroadcastReceiver {

        final ConversationLoader mLoader;
        public MessageIntentReceiver(ConversationLoader loader) {
            mLoader = loader;
            IntentFilter filter = new IntentFilter();
            // Any of these five actions triggers a reload. Adding an action here is enough to
            // watch another event.
            filter.addAction("com.alrerel.action.MESSAGE_RECEIVED");
            filter.addAction("com.alrerel.action.MESSAGE_SAVED");
            filter.addAction("com.alrerel.action.MESSAGE_REMOVED");
            filter.addAction("com.alrerel.action.UNREAD_COUNT_CHANGED");
            filter.addAction("com.alrerel.action.CONVERSATION_UPDATED");
            getBroadcastManager().registerReceiver(this, filter);
        }

        private LocalBroadcastManager getBroadcastManager() {
            return  LocalBroadcastManager.getInstance(mLoader.getContext());
        }

        /**
         * If the loader is started, this forces a load. Otherwise it flags the change for the next
         * onStartLoading.
         */
        @Override public void onReceive(Context context, Intent intent) {
            // Tell the loader about the change.
            mLoader.onContentChanged();
        }

        public void unregister() {
            LocalBroadcastManager.getInstance(mLoader.getContext()).unregisterReceiver(this);
        }
    }
}
