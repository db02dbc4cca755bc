package com.alrerel.android.ui.adapters;

import android.content.Context;

import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.ui.SecretShareConversationItemHolder;

import java.util.List;

import uk.co.ribot.easyadapter.EasyAdapter;

/**
 * The conversations offered as targets when content is shared into the app.
 */
public class ConversationShareItemAdapter extends EasyAdapter<Conversation> {

    public ConversationShareItemAdapter(Context context, List<Conversation> conversations) {
        super(context, SecretShareConversationItemHolder.class, conversations);
    }
}
