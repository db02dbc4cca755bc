/*
 * Reuses the on-demand history sync but sets the page count to the ceiling of total over perPage,
 * so it covers every entry.
 */
package com.alrerel.android.conversations;

import com.alrerel.android.persist.db.conversations.Conversation;

public class FullMessageHistorySyncTask extends OnDemandMessageHistorySyncTask {

    public FullMessageHistorySyncTask(Conversation conversation) {
        super(conversation);
    }

    @Override
    public int getLoopCount(int total, int perPage) {
        // E.g. total 101 and perPage 50 give 2.02, rounded up to 3 pages.
        float f = (float) Math.ceil((float) total/(float) perPage);
        return Math.round(f);
    }
}
