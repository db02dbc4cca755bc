/*
 * Turns a conversation's messages into list rows. Every change (add, replace, remove, typing
 * state) edits the message list, then rebuild() regenerates the row list from scratch and notifies
 * the list. The rebuild inserts a synthetic separator ChatMessage before each new calendar day and
 * puts the typing row last. Row positions index the rebuilt rows, so a position passed in must
 * come from the list and not from the message list. View types separate own messages from others'
 * and mark whether a message continues a run from the same sender.
 */
package com.alrerel.android.ui.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.chat.AbstractRowItem;
import com.alrerel.android.widget.chat.RowBotTyping;
import com.alrerel.android.widget.chat.RowControlMessage;
import com.alrerel.android.widget.chat.RowDateSeparator;
import com.alrerel.android.widget.chat.RowItemOther;
import com.alrerel.android.widget.chat.RowItemOtherContiguous;
import com.alrerel.android.widget.chat.RowItemSelf;
import com.alrerel.android.widget.chat.RowItemSelfContiguous;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Rows of a conversation: its messages in order, a date separator before each new day, and in a
 * bot conversation a typing row while the bot owes an answer. Positions count all rows.
 */
public class ChatMessageAdapter extends BaseAdapter {

    /**
     * Content types that mark the synthetic rows built here; getItemViewType checks them before
     * anything else.
     */
    static final String SEPARATOR = "separator";
    static final String TYPING = "typing";
    /**
     * Types below TYPE_SEPARATOR are message rows and the only enabled ones; getViewTypeCount must
     * stay equal to the number of types.
     */
    private static final int TYPE_SELF = 0, TYPE_SELF_CONTIGUOUS = 1, TYPE_OTHER = 2,
            TYPE_OTHER_CONTIGUOUS = 3, TYPE_SEPARATOR = 4, TYPE_CONTROL = 5, TYPE_TYPING = 6;

    /**
     * Highlights the searched text in message rows; null when the chat was not opened from a
     * search.
     */
    public static Pattern pattern;

    private final Activity mActivity;
    private final AlrerelContact mBotContact;
    /**
     * The adapter's own copy of the messages in display order; mItems is derived from it by
     * rebuild alone.
     */
    private List<ChatMessage> mMessages;
    private final List<ChatMessage> mItems = new ArrayList<>();
    private ChatMessage mTypingMessage;

    public ChatMessageAdapter(Activity activity, List<ChatMessage> messages, AlrerelContact botContact) {
        mActivity = activity;
        mBotContact = botContact;
        mMessages = messages != null ? new ArrayList<>(messages) : new ArrayList<ChatMessage>();
        rebuild();
    }

    public void setSearchQuery(String query) {
        // quote makes the query match literally, so characters such as "." or "*" are not regex
        // operators; an empty or null query turns highlighting off.
        pattern = TextUtils.isEmpty(query) ? null : Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
    }

    public void setItems(List<ChatMessage> messages) {
        mMessages = messages != null ? new ArrayList<>(messages) : new ArrayList<ChatMessage>();
        // The typing row survives a reload only while the newest message is still the user's own,
        // that is while no answer has come.
        if (mMessages.isEmpty() || !isOwn(mMessages.get(mMessages.size() - 1))) {
            mTypingMessage = null;
        }
        rebuild();
    }

    /**
     * Appends a new message, or replaces the one with the same uuid. In a bot conversation an own
     * message starts the bot's typing row and the bot's answer ends it.
     */
    public void addItem(ChatMessage message) {
        if (!replace(message)) {
            mMessages.add(message);
        }
        if (mBotContact != null) {
            // In a conversation without a bot the typing row is left as showTypingStatus last set
            // it.
            mTypingMessage = isOwn(message) ? newTypingMessage() : null;
        }
        rebuild();
    }

    /**
     * Puts the changed message in place of the shown one with the same id or uuid.
     */
    public void updateItem(ChatMessage message) {
        // An unknown message is ignored here, while addItem would append it.
        if (replace(message)) {
            rebuild();
        }
    }

    /**
     * Shows the typing row of another member until it is cleared or a reload drops it.
     */
    public void showTypingStatus(ChatMessage typing) {
        mTypingMessage = typing;
        rebuild();
    }

    public void clearTypingStatus() {
        mTypingMessage = null;
        rebuild();
    }

    public void clearAllMsgs() {
        mMessages.clear();
        mTypingMessage = null;
        rebuild();
    }

    public void removeSelectedMessage(int position) {
        // position counts separators and the typing row too; the message at that row is removed
        // from the messages and the rows are rebuilt.
        mMessages.remove(mItems.get(position));
        rebuild();
    }

    /**
     * Removes the messages whose ids are in the set.
     */
    public void removeSelectedMessages(Set<Long> messageIds) {
        for (Iterator<ChatMessage> it = mMessages.iterator(); it.hasNext(); ) {
            // Compared through itemId, the same id getItemId reports, so a message that is not
            // stored yet can also be removed by its derived id.
            if (messageIds.contains(itemId(it.next()))) {
                it.remove();
            }
        }
        rebuild();
    }

    public ChatMessage retrieveSelectedMessage(int position) {
        return mItems.get(position);
    }

    public long getLastChatMessageId() {
        // Separators and the typing row are never in mMessages, so this is the last real message's
        // id, or -1 when there are none.
        return mMessages.isEmpty() ? -1 : mMessages.get(mMessages.size() - 1).getId();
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
        return itemId(mItems.get(position));
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from itemId: stored ids, negative per-day ids for separators, and
        // Long.MIN_VALUE for the typing row.
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Types 0 to 3 are message rows; separators, control messages and the typing row can't be
        // selected.
        return getItemViewType(position) < TYPE_SEPARATOR;
    }

    @Override
    public int getViewTypeCount() {
        return 7;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = mItems.get(position);
        if (SEPARATOR.equals(message.getContentType())) {
            return TYPE_SEPARATOR;
        }
        if (TYPING.equals(message.getContentType())) {
            return TYPE_TYPING;
        }
        if (ChatMessage.MessageType.CONTROL.equals(message.getMessageType())) {
            return TYPE_CONTROL;
        }
        // Example: own messages A then B on one day give rows separator, A, B; A follows the
        // separator so it is TYPE_SELF, B follows A from the same sender so it is
        // TYPE_SELF_CONTIGUOUS. A control message or separator in between breaks the run.
        ChatMessage previous = position > 0 ? mItems.get(position - 1) : null;
        boolean contiguous = previous != null && !SEPARATOR.equals(previous.getContentType())
                && !ChatMessage.MessageType.CONTROL.equals(previous.getMessageType()) && sameSender(previous, message);
        if (isOwn(message)) {
            return contiguous ? TYPE_SELF_CONTIGUOUS : TYPE_SELF;
        }
        return contiguous ? TYPE_OTHER_CONTIGUOUS : TYPE_OTHER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ListView hands back only a view made for the same view type, so a recycled row already
        // has the right class and only new rows need newRow.
        AbstractRowItem row = convertView instanceof AbstractRowItem ? (AbstractRowItem) convertView
                : newRow(getItemViewType(position), position);
        row.setMessage(mItems.get(position));
        return row;
    }

    private AbstractRowItem newRow(int type, int position) {
        switch (type) {
            case TYPE_SELF:
                return new RowItemSelf(mActivity, position);
            case TYPE_SELF_CONTIGUOUS:
                return new RowItemSelfContiguous(mActivity, position);
            case TYPE_OTHER_CONTIGUOUS:
                return new RowItemOtherContiguous(mActivity, position);
            case TYPE_SEPARATOR:
                return new RowDateSeparator(mActivity);
            case TYPE_CONTROL:
                return new RowControlMessage(mActivity);
            case TYPE_TYPING:
                return new RowBotTyping(mActivity, position);
            default:
                return new RowItemOther(mActivity, position);
        }
    }

    private boolean replace(ChatMessage message) {
        for (int i = 0; i < mMessages.size(); i++) {
            ChatMessage shown = mMessages.get(i);
            // A message with a positive id matches by id; otherwise, or if the ids differ, an
            // equal non-null uuid also matches, so a copy held only by uuid is replaced by one
            // that also carries an id.
            if ((message.getId() > 0 && shown.getId() == message.getId())
                    || (message.getUuid() != null && message.getUuid().equals(shown.getUuid()))) {
                // read receipts only grow: a copy read before the latest receipt keeps the readers shown
                if (shown.getAckContacts() != null && message.getAckContacts() != null
                        && message.getAckContacts().size() < shown.getAckContacts().size()) {
                    // Example: the shown copy lists 3 readers and the incoming one 2, so the
                    // incoming copy takes the list of 3.
                    message.setAckContacts(shown.getAckContacts());
                }
                mMessages.set(i, message);
                return true;
            }
        }
        return false;
    }

    private void rebuild() {
        mItems.clear();
        // Day of the last separator added; null until the first dated message.
        Calendar day = null;
        for (ChatMessage message : mMessages) {
            Date date = getDate(message);
            // A message with no date gets no separator and leaves the current day as it was.
            if (date != null) {
                Calendar current = Calendar.getInstance();
                current.setTime(date);
                // Year and day of year are both compared, so the same day number in two different
                // years still gets a separator.
                if (day == null || day.get(Calendar.YEAR) != current.get(Calendar.YEAR)
                        || day.get(Calendar.DAY_OF_YEAR) != current.get(Calendar.DAY_OF_YEAR)) {
                    mItems.add(newSeparator(current));
                    day = current;
                }
            }
            mItems.add(message);
        }
        if (mTypingMessage != null) {
            mItems.add(mTypingMessage);
        }
        notifyDataSetChanged();
    }

    private ChatMessage newSeparator(Calendar day) {
        ChatMessage separator = new ChatMessage();
        separator.setContentType(SEPARATOR);
        separator.setContent(Utils.getElapsedTimeForChatView(day.getTime(), mActivity));
        // Negative ids keep the separators apart from the stored messages' ids.
        separator.setMessageId(-(day.get(Calendar.YEAR) * 1000L + day.get(Calendar.DAY_OF_YEAR)));
        return separator;
    }

    private ChatMessage newTypingMessage() {
        // The existing typing row is reused, so its id stays the same across messages.
        if (mTypingMessage == null) {
            mTypingMessage = new ChatMessage();
            mTypingMessage.setContentType(TYPING);
            // The bot as contact makes isOwn false for this row.
            mTypingMessage.setContact(mBotContact);
            mTypingMessage.setContent(null);
            // Long.MIN_VALUE lies below every separator id and every id derived in itemId.
            mTypingMessage.setMessageId(Long.MIN_VALUE);
        }
        return mTypingMessage;
    }

    /**
     * The row id: the stored id, or for a message not yet stored an id below the separators' ids.
     */
    private static long itemId(ChatMessage message) {
        if (message.getId() != 0) {
            return message.getId();
        }
        // Without a uuid the identity hash is used, so such an id holds only while the same object
        // is shown.
        int hash = message.getUuid() != null ? message.getUuid().hashCode() : System.identityHashCode(message);
        // The hash is taken unsigned (0 to 2^32 - 1) and subtracted from Integer.MIN_VALUE - 1,
        // giving ids from -2147483649 (hash 0) down to -6442450944, below the separator id of any
        // year under 2147483.
        return Integer.MIN_VALUE - 1L - (hash & 0xffffffffL);
    }

    private static Date getDate(ChatMessage message) {
        // The sent time wins; the created-at time is used only when no sent time is set.
        return message.getSentAt() == null ? message.getCreated_at_withTimeFix() : message.getSentAt();
    }

    private static boolean isOwn(ChatMessage message) {
        // A message with no contact counts as the user's own.
        return message.getContact() == null;
    }

    private static boolean sameSender(ChatMessage a, ChatMessage b) {
        if (isOwn(a) || isOwn(b)) {
            // An own message and another's are never from the same sender; two own ones always
            // are.
            return isOwn(a) && isOwn(b);
        }
        String uuidA = a.getContact().getUuid();
        // Contacts are compared by uuid when the first has one, otherwise by database id.
        return uuidA != null ? uuidA.equals(b.getContact().getUuid()) : a.getContact().getId() == b.getContact().getId();
    }
}
