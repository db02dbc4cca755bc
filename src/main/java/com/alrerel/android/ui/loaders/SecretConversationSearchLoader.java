/*
 * Searches the secret conversations by name on a background thread. query() stores the text and
 * forces a load, and loadInBackground returns a header row followed by one row per matching
 * conversation.
 */
package com.alrerel.android.ui.loaders;

import android.content.Context;

import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.model.SearchResult;
import com.alrerel.android.persist.db.conversations.Conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Finds the secret conversations whose name contains the query, ignoring case. The results start
 * with the header row, as for the other conversation searches.
 */
public class SecretConversationSearchLoader extends SearchLoader {

    public SecretConversationSearchLoader(Context context) {
        super(context, 4);
    }

    @Override
    public List<SearchResult> loadInBackground() {
        List<SearchResult> results = new ArrayList<>();
        SearchResult header = new SearchResult();
        header.setHeaderTitle(null);
        results.add(header);
        // Pattern.quote takes the query literally, so "a.b" matches only that text, and find()
        // matches anywhere in the name. An empty query matches every named conversation. The query
        // must be set before the load, since quoting null fails.
        Pattern pattern = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        for (Conversation conversation : ConversationManager.getInstance().getAllSecretConversations()) {
            // Conversations without a name are skipped.
            if (conversation.getConvName() != null && pattern.matcher(conversation.getConvName()).find()) {
                SearchResult result = new SearchResult();
                result.setConversation(conversation);
                results.add(result);
            }
        }
        return results;
    }

    @Override
    public void query(String query) {
        this.query = query;
        forceLoad();
    }
}
