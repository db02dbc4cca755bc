package com.alrerel.android.widget.attachments;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.alrerel.android.persist.db.conversations.ChatMessage;

/**
 * Base view of every message attachment view. The status hooks show nothing by default; the views
 * that show a status icon or timestamp override them.
 */
public abstract class ChatView extends RelativeLayout implements MessageStatusImpl {

    public ChatView(Context context) {
        super(context);
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The message this view shows; views that keep their message override this.
     */
    public ChatMessage getChatMessage() {
        return null;
    }

    /**
     * What a tap on the attachment does (open, play, download...).
     */
    public abstract void performViewAction();

    @Override
    public void displaySendingStatus() {
    }

    @Override
    public void displaySentStatus() {
    }

    @Override
    public void displaySeenStatus() {
    }

    @Override
    public void displayRetryStatus() {
    }

    @Override
    public void displayTimeStamp() {
    }
}
