/*
 * Adds a slide-in animation on top of a ChatMessageAdapter, and passes each list call straight to
 * the wrapped adapter. A data-set observer set up in the constructor relays the wrapped adapter's
 * change notices, so the list holding this wrapper redraws. A message added with slide set keeps
 * its flag until its row is first drawn. getView then clears the flag and animates the row's info
 * and status containers in from the right.
 */
package com.alrerel.android.ui.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alrerel.android.events.ChatMessageStageChanged;
import com.alrerel.android.persist.db.conversations.ChatMessage;

import java.util.List;

/**
 * Wraps the chat adapter; a message added as slidable gets its info and status containers slid
 * in from the side the first time its row is shown.
 */
public class ChatMessageSlideAdapter extends BaseAdapter {

    /**
     * Milliseconds, as ViewPropertyAnimator.setDuration takes them.
     */
    private static final long SLIDE_DURATION = 300;

    private final ChatMessageAdapter mAdapter;
    private final int mInfoContainerId;
    private final int mStatusContainerId;

    public ChatMessageSlideAdapter(ChatMessageAdapter adapter, int infoContainerId, int statusContainerId) {
        mAdapter = adapter;
        mInfoContainerId = infoContainerId;
        mStatusContainerId = statusContainerId;
        // The list observes only the wrapper, so without this relay the wrapped adapter's rebuilds
        // would never reach it.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void setItems(List<ChatMessage> messages) {
        mAdapter.setItems(messages);
    }

    public void addItem(ChatMessage message, boolean slide) {
        // The flag is set before addItem, whose rebuild causes the redraw that reads it.
        message.setSlidable(slide);
        mAdapter.addItem(message);
    }

    public void clearTypingStatus() {
        mAdapter.clearTypingStatus();
    }

    public void showTypingStatus(ChatMessage typing) {
        mAdapter.showTypingStatus(typing);
    }

    /**
     * A message changed its stage (sent, acknowledged, failed): its row is redrawn with it.
     */
    public void onEventMainThread(ChatMessageStageChanged event) {
        if (event.message != null) {
            mAdapter.updateItem(event.message);
        } else {
            // A stage change without a message redraws every row from the current data.
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = mAdapter.getView(position, convertView, parent);
        ChatMessage message = (ChatMessage) mAdapter.getItem(position);
        if (message.isSlidable()) {
            // Cleared first, so a later redraw of the same message does not slide it again.
            message.setSlidable(false);
            // The containers start one parent width to the right, outside the visible list, and
            // move back to 0.
            slideIn(row.findViewById(mInfoContainerId), parent.getWidth());
            slideIn(row.findViewById(mStatusContainerId), parent.getWidth());
        }
        return row;
    }

    private static void slideIn(View view, int distance) {
        // A row without the container, such as a separator, gets null here and is skipped.
        if (view != null) {
            view.setTranslationX(distance);
            view.animate().translationX(0).setDuration(SLIDE_DURATION);
        }
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }
}
