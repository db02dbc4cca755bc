package com.alrerel.android.ui.loaders;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.utils.Lists;

import java.util.List;

import timber.log.Timber;

/**
 * Loads at most mContactLimit contacts from the local database and reloads when a contact-invited
 * broadcast arrives.
 */
public class EmptyConversationLoader extends AsyncTaskLoader<List<AlrerelContact>> {


    List<AlrerelContact> mAlrerelContacts;
    InviteContactReceiver mInviteContactReceiver;

    final int mContactLimit = 20;

    public EmptyConversationLoader(Context context) {
        super(context);
    }

    @Override
    public List<AlrerelContact> loadInBackground() {
        List<AlrerelContact> alrerelContacts = Lists.newArrayList();
        // The size is logged right after, so this fetch has to return a list; a null would throw
        // inside the background load.
        alrerelContacts = ContactsManager.getInstance().fetchInitialContactsFromDB(mContactLimit);

        Timber.d("Contacts Loaded: %s", alrerelContacts.size());

        return alrerelContacts;
    }

    @Override
    public void deliverResult(List<AlrerelContact> data) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (data != null) {
                onReleaseResources(data);
            }
        }
        mAlrerelContacts = data;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(data);
        }

    }

    @Override
    protected void onStartLoading() {
        // A cached list is re-delivered at once; a load runs when nothing has been cached yet or
        // an invite arrived while the loader was stopped.
        if (mAlrerelContacts != null) {
            deliverResult(mAlrerelContacts);
        }
        if (takeContentChanged() || mAlrerelContacts == null) {
            forceLoad();
        }

        // The receiver registers itself in its constructor, so building a second one would
        // register a second time.
        if (mInviteContactReceiver == null) {
            mInviteContactReceiver = new InviteContactReceiver(this);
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
    @Override public void onCanceled(List<AlrerelContact> alrerelContacts) {
        super.onCanceled(alrerelContacts);

        // At this point we can release the resources associated with the contacts
        // if needed.
        onReleaseResources(alrerelContacts);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with the contacts
        // if needed.
        if (mAlrerelContacts != null) {
            onReleaseResources(mAlrerelContacts);
            mAlrerelContacts = null;
        }

        // Stop monitoring for changes.
        if (mInviteContactReceiver != null) {
            mInviteContactReceiver.unregister();
            mInviteContactReceiver = null;
        }
    }

    protected void onReleaseResources(List<AlrerelContact> alrerelContacts) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }


    /**
     * Registers with the local broadcast manager on construction and passes invite broadcasts on
     * to the loader.
     */
    public class InviteContactReceiver extends BroadcastReceiver {

        final EmptyConversationLoader loader;


        public InviteContactReceiver(EmptyConversationLoader loader) {
            this.loader = loader;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.alrerel.action.EMPTY_CONTACT_INVITED");
            getBroadcastManager().registerReceiver(this, intentFilter);
        }

        private LocalBroadcastManager getBroadcastManager() {
            // The loader's context is used for both register and unregister, so both calls reach
            // the same LocalBroadcastManager instance.
            return LocalBroadcastManager.getInstance(loader.getContext());
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Timber.d("Loader action------->" + action);
            // An intent without an action does not trigger a reload.
            if (!TextUtils.isEmpty(action)) {
                // Tell the loader about the change.
                loader.onContentChanged();
            }
        }

        private void unregister() {
            getBroadcastManager().unregisterReceiver(this);
        }
    }
}
