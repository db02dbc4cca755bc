/*
 * Builds one flat list of search hits for the current query on a background thread: a header entry
 * first, then matching conversations, then matching broadcast senders, then matching contacts.
 * Each hit is its own SearchResult carrying a single item. query(String) stores the text in the
 * inherited query field and then forces a load, so each load reads the most recently set query.
 */
package com.alrerel.android.ui.loaders;

import android.content.Context;

import com.alrerel.android.broadcasts.BroadcastManager;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.model.SearchResult;
import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.utils.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import timber.log.Timber;

public class ConversationsSearchLoader extends SearchLoader {

    public ConversationsSearchLoader(Context context) {
        super(context, 1);
    }

    @Override public List<SearchResult> loadInBackground() {
        List<Conversation> conversations =
                ConversationManager.getInstance().searchRawConversationList(query);
        // Results keep insertion order, so the sections appear in the order they are appended
        // below.
        List<SearchResult> results = Lists.newArrayList();

        /*
          Empty header item at the top of the results; its title is left null here.
         */
        SearchResult header = new SearchResult();
        header.setHeaderTitle(null);
        // The header is added before any search runs, so it sits at index 0 and the list has at
        // least one element even when nothing matches.
        results.add(header);

        // A null or empty conversation list adds nothing after the header, and the broadcast
        // search still runs.
        if(conversations != null && conversations.size() > 0) {
            for (Conversation conversation : conversations) {
                SearchResult result = new SearchResult();
                result.setConversation(conversation);
                results.add(result);
            }
        }

        List<BroadcastSender> broadcasts = BroadcastManager.getInstance().search(query);
        for(BroadcastSender broadcast : broadcasts) {
            SearchResult result = new SearchResult();
            result.setBroadcast(broadcast);
            results.add(result);
        }

        List<AlrerelContact> contacts = ContactsManager.getInstance().search(query);

        // Alrerel users first, then by display name ignoring case
        Collections.sort(contacts, new Comparator<AlrerelContact>() {
            // Returns -1 when only lhs is a user and 1 when only rhs is, so users sort ahead of
            // non-users; inside the same group the names decide. Example: user "zoe" comes before
            // non-user "Adam", and users "bob" and "Alice" give "Alice" first because case is
            // ignored.
            @Override public int compare(AlrerelContact lhs, AlrerelContact rhs) {
                String LHSDisplayName;
                String RHSDisplayName;

                if(lhs.isAlrerelUser()){
                    if (!rhs.isAlrerelUser()) {
                        return -1;
                    } else {
                        LHSDisplayName = lhs.getDisplayName();
                        if (LHSDisplayName == null) {
                            // A missing display name falls back to first and last name joined by
                            // one space, so "Ann" and "Lee" compare as "Ann Lee".
                            LHSDisplayName = lhs.getFirstName() + " " + lhs.getLastName();
                        }
                        RHSDisplayName = rhs.getDisplayName();
                        if (RHSDisplayName == null) {
                            RHSDisplayName = rhs.getFirstName() + " " + rhs.getLastName();
                        }
                        return LHSDisplayName.compareToIgnoreCase(RHSDisplayName);
                    }
                }else{
                    if(rhs.isAlrerelUser()){
                        return 1;
                    }else{
                        LHSDisplayName = lhs.getDisplayName();
                        if(LHSDisplayName == null){
                            LHSDisplayName = lhs.getFirstName()+" "+lhs.getLastName();
                        }
                        RHSDisplayName = rhs.getDisplayName();
                        if(RHSDisplayName == null){
                            RHSDisplayName = rhs.getFirstName()+" "+rhs.getLastName();
                        }
                        return LHSDisplayName.compareToIgnoreCase(RHSDisplayName);
                    }
                }
            }
        });

        // Contacts are appended last, after sorting, so their order in the results follows the
        // comparator above.
        List<AlrerelContact> filteredContacts = contacts;
        if(filteredContacts != null && filteredContacts.size() > 0) {
            for (AlrerelContact contact : filteredContacts) {
                SearchResult result = new SearchResult();
                result.setContact(contact);
                results.add(result);
            }
        }

        return results;
    }

    @Override public void query(String query) {
        Timber.d("!!Search %s", "Conversations " + query);
        // The query is stored before forceLoad so the load started here searches the new text.
        this.query = query;
        forceLoad();
    }
}
