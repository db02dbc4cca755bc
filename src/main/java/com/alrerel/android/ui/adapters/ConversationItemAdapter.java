/*
 * Holds the mixed conversation and broadcast-sender rows of the Messages list and binds each kind
 * to its own layout. It subscribes to the default EventBus when data is set or a list observes it,
 * and unsubscribes whenever a list lets go. On a ConversationUpdatedEvent it swaps in the fresh
 * conversation, re-sorts pinned first and then newest, and hands the new order to the strategy
 * before redrawing. Data passed to setData is shown in the order given.
 */
package com.alrerel.android.ui.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.ui.ConversationListFragment;
import com.alrerel.android.ui.interfaces.AvatarIconListener;
import com.alrerel.android.ui.interfaces.MixedContentImpl;
import com.alrerel.android.widget.BroadcastSenderIcon;
import com.alrerel.android.widget.ConversationIconView;
import com.alrerel.android.widget.UnreadCountImageView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;
import timber.log.Timber;

/**
 * Rows of the Messages list: conversations and broadcast senders, pinned first, then newest first.
 * A posted ConversationUpdatedEvent redraws the conversation's row in its new place.
 */
public class ConversationItemAdapter extends BaseAdapter {

    /**
     * Posted when a stored conversation changed (last message, unread count, name...).
     */
    public static class ConversationUpdatedEvent {
        private final Conversation mConversation;

        public ConversationUpdatedEvent(Conversation conversation) {
            mConversation = conversation;
        }

        public Conversation getConversation() {
            return mConversation;
        }
    }

    private static final Comparator<MixedContentImpl> ORDER = new Comparator<MixedContentImpl>() {
        @Override
        public int compare(MixedContentImpl lhs, MixedContentImpl rhs) {
            // rhs is compared to lhs, so both keys sort descending: pinned (true) before unpinned,
            // then larger compare values first. Example: pinned with value 5, unpinned 9 and
            // unpinned 7 sort as 5, 9, 7.
            int v = Boolean.valueOf(rhs.alwaysOnTop()).compareTo(lhs.alwaysOnTop());
            return v != 0 ? v : Long.valueOf(rhs.getCompareValue()).compareTo(lhs.getCompareValue());
        }
    };

    private final Context mContext;
    private final int mLayoutId;
    /**
     * The adapter's own list; the lists passed in are copied, not kept.
     */
    private final List<MixedContentImpl> mItems;
    private AvatarIconListener mAvatarIconListener;
    /**
     * Null until setData, and while null no updates are reported.
     */
    private ConversationListFragment.ConversationListStrategy mStrategy;

    public ConversationItemAdapter(Context context, int layoutId, List<MixedContentImpl> items) {
        mContext = context;
        mLayoutId = layoutId;
        mItems = new ArrayList<>(items);
    }

    public void setAvatarIconListener(AvatarIconListener listener) {
        mAvatarIconListener = listener;
    }

    /**
     * Shows the loaded rows. The strategy is told of every later change the adapter makes itself,
     * so its list keeps the same positions.
     */
    public void setData(List<MixedContentImpl> items, ConversationListFragment.ConversationListStrategy strategy) {
        mStrategy = strategy;
        mItems.clear();
        mItems.addAll(items);
        // The check keeps setData and registerDataSetObserver from both registering the adapter
        // with the bus.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        notifyDataSetChanged();
    }

    /**
     * A list that shows the adapter follows updates through it again, as after a search put it back.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * The list let go of the adapter (it took another one, or left its closed screen): the bus lets go too.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        // From here on the adapter gets no update events until it is registered again.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Re-reads the item from the database and shows it at the given position.
     */
    public void reloadItem(MixedContentImpl item, int position) {
        try {
            // On a failed refresh the error is logged and the item is still placed with the data
            // it already had.
            DBHelper.refresh(item);
        } catch (SQLException e) {
            Timber.e(e, "Reloading list item failed");
        }
        // An out-of-range position leaves the list unchanged.
        if (position >= 0 && position < mItems.size()) {
            mItems.set(position, item);
            notifyDataSetChanged();
        }
    }

    public void remove(int position) {
        // No notify here; the list shows the removal only at the next notifyDataSetChanged.
        mItems.remove(position);
    }

    public void clearUnreadCount(int position) {
        MixedContentImpl item = mItems.get(position);
        // Only conversation rows have an unread count to clear; broadcast senders are left as they
        // are.
        if (item instanceof Conversation) {
            ((Conversation) item).setUnreadCount(0);
            notifyDataSetChanged();
        }
    }

    public void onEventMainThread(ConversationUpdatedEvent event) {
        Conversation updated = event.getConversation();
        // An event without a conversation is ignored.
        if (updated == null) {
            return;
        }
        for (int i = 0; i < mItems.size(); i++) {
            MixedContentImpl item = mItems.get(i);
            // Rows are matched by database id; only the first match is updated, and a conversation
            // not in the list is ignored.
            if (item instanceof Conversation && ((Conversation) item).getId() == updated.getId()) {
                // An updated row read without its member list gets it as the list's loader does.
                if (updated.getMembersList().isEmpty() && updated.getMembers() != null) {
                    for (Member member : updated.getMembers()) {
                        // In a group, members marked deleted are left out; otherwise every member
                        // is kept.
                        if (!updated.isGroup() || !member.isDeleted()) {
                            updated.setMemberToList(member);
                        }
                    }
                }
                mItems.set(i, updated);
                Collections.sort(mItems, ORDER);
                if (mStrategy != null) {
                    // The strategy gets the re-sorted list so its positions match the adapter's.
                    mStrategy.onContentUpdated(mItems);
                }
                notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so a row's id changes when re-sorting moves it.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return MixedContentImpl.TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // The object type doubles as the view type, so it must stay below TYPE_COUNT.
        return mItems.get(position).getObjectType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MixedContentImpl item = mItems.get(position);
        // Any other object type is bound as a broadcast sender.
        if (item.getObjectType() == MixedContentImpl.TYPE_CONVERSATION) {
            View row = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
            bindConversation(row, (Conversation) item);
            return row;
        }
        View row = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.search_broadcast_list_item, parent, false);
        bindBroadcastSender(row, (BroadcastSender) item);
        return row;
    }

    private void bindConversation(View row, Conversation conversation) {
        ((TextView) row.findViewById(R.id.title)).setText(conversation.getConvName());
        TextView message = (TextView) row.findViewById(R.id.message);
        if (conversation.getLastMsg() == null) {
            // With no last message yet the row shows a prompt to download.
            message.setText(R.string.tap_to_download);
        } else if (Conversation.TYPE_GROUP.equals(conversation.getType()) && conversation.getLastMsgByName() != null) {
            // In a group the last message is prefixed with its sender's name, as "Name: text".
            message.setText(conversation.getLastMsgByName() + ": " + conversation.getLastMsg());
        } else {
            message.setText(conversation.getLastMsg());
        }
        ((ConversationIconView) row.findViewById(R.id.avatar)).setConversation(conversation, mAvatarIconListener);
        ((UnreadCountImageView) row.findViewById(R.id.unread_count)).setBadgeCount(conversation.getUnreadCount());
        // Falls back to the creation time; with neither, the time text stays empty.
        Date time = conversation.getLastMsgTime() != null ? conversation.getLastMsgTime() : conversation.getCreatedAt();
        ((TextView) row.findViewById(R.id.time)).setText(time == null ? "" : getTime(time));
        row.findViewById(R.id.mute).setVisibility(conversation.isMuted() ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.pin).setVisibility(conversation.isPinned() ? View.VISIBLE : View.GONE);
    }

    private void bindBroadcastSender(View row, BroadcastSender sender) {
        ((TextView) row.findViewById(R.id.title)).setText(sender.getDisplayName());
        ((TextView) row.findViewById(R.id.headline)).setText(sender.getLastCardHeadline());
        ((TextView) row.findViewById(R.id.time)).setText(sender.getLastCardTime() == null ? "" : getTime(sender.getLastCardTime()));
        BroadcastSenderIcon avatar = (BroadcastSenderIcon) row.findViewById(R.id.avatar);
        avatar.setFrameType(BroadcastSenderIcon.FrameType.NORMAL);
        avatar.setBroadcastContact(sender, mAvatarIconListener);
        UnreadCountImageView unread = (UnreadCountImageView) row.findViewById(R.id.unread_count);
        // The badge is hidden when there are no unread cards.
        unread.setVisibility(sender.getUnreadCardCount() > 0 ? View.VISIBLE : View.GONE);
        unread.setBadgeCount(sender.getUnreadCardCount());
        ((ImageView) row.findViewById(R.id.icon)).setVisibility(View.VISIBLE);
    }

    private CharSequence getTime(Date date) {
        // false leaves the preposition out of the relative time text.
        return DateUtils.getRelativeTimeSpanString(mContext, date.getTime(), false);
    }
}
