/*
 * Builds one mixed list of header items, secret conversations and contacts on a background thread.
 * The result is cached in mData. onStartLoading redelivers it at once and reloads only when there
 * is none or the content changed. onStopLoading cancels a running load, and onReset drops the
 * cache so the next start loads afresh.
 */
package com.alrerel.android.ui.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.alrerel.android.R;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.model.AdapterHeaderItem;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Targets for sharing into a secret chat: a header and the secret conversations, then a header and
 * the contacts on Alrerel (not the user, not bots) to start one with. An empty group gets no
 * header.
 */
public class SecretConversationAndContactsLoader extends AsyncTaskLoader<List<Object>> {

    private List<Object> mData;

    public SecretConversationAndContactsLoader(Context context) {
        super(context);
    }

    @Override
    public List<Object> loadInBackground() {
        List<Object> items = new ArrayList<>();
        List<Conversation> conversations = ConversationManager.getInstance().getAllSecretConversations();
        if (!conversations.isEmpty()) {
            items.add(new AdapterHeaderItem(getContext().getString(R.string.share_secret_conversations_header)));
            items.addAll(conversations);
        }
        // May be null, and then no contact is left out as the user's own.
        AlrerelContact self = ContactsManager.getInstance().getSelf(false);
        List<Object> contacts = new ArrayList<>();
        for (AlrerelContact contact : ContactsManager.getInstance().getAllAlrerelJoinedContacts()) {
            // Bots, and the user's own entry matched by layer id, are dropped: contacts A, a bot
            // and self leave only A.
            if (!contact.isBotContact() && (self == null || !contact.getLayerId().equals(self.getLayerId()))) {
                contacts.add(contact);
            }
        }
        // Conversations come first; with no secret conversations and two contacts, the list is
        // header, contact, contact.
        if (!contacts.isEmpty()) {
            items.add(new AdapterHeaderItem(getContext().getString(R.string.share_secret_contacts_header)));
            items.addAll(contacts);
        }
        return items;
    }

    @Override
    public void deliverResult(List<Object> data) {
        mData = data;
        // The result is still stored while stopped, so the next onStartLoading hands it over
        // without a reload.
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
