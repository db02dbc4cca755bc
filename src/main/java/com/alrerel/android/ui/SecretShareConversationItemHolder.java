package com.alrerel.android.ui;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;

import com.alrerel.android.R;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.model.AdapterHeaderItem;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.utils.Lists;
import com.alrerel.android.utils.ProfileImageManager;
import com.alrerel.android.widget.ConversationIconView;
import com.alrerel.android.widget.SecondaryTextView;
import com.alrerel.android.widget.TitleTextView;
import com.alrerel.android.widget.UnreadCountImageView;
import com.j256.ormlite.dao.ForeignCollection;

import java.util.Date;
import java.util.List;

import timber.log.Timber;

import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

@LayoutId(R.layout.secrect_share_conversation_list_item)
public class SecretShareConversationItemHolder extends ItemViewHolder<Object> {

    @ViewId(R.id.avatar)
    ConversationIconView mAvatar;

    @ViewId(R.id.title)
    TitleTextView mTitle;

    @ViewId(R.id.message)
    SecondaryTextView mMessage;

    @ViewId(R.id.unread_count)
    UnreadCountImageView mUnreadCount;

    AlrerelContact me = ContactsManager.getInstance().getSelf(true);
    ProfileImageManager mManager = new ProfileImageManager();

    public SecretShareConversationItemHolder(View view) {
        super(view);
    }

    @Override
    public void onSetValues(final Object item, PositionInfo positionInfo) {
        if(item instanceof Conversation){
            Conversation conversation = (Conversation) item;
            mTitle.setText(conversation.getConvName());
            setAvatarIfAvailable(conversation);
            if (conversation.getLastMsg() != null) {
                mMessage.setText(getDisplayableMessage(conversation));
                mUnreadCount.setBadgeCount(conversation.getUnreadCount());
            }
        }else if(item instanceof AlrerelContact){
            AlrerelContact contact=(AlrerelContact) item;
            mTitle.setText(contact.getFullName());
        }
        else if(item instanceof AdapterHeaderItem){
            AdapterHeaderItem headerItem=(AdapterHeaderItem) item;
            mTitle.setText(headerItem.getTitle());
        }
    }

    private String getDisplayableMessage(Conversation conversation) {
        String messageFormat;
        if (conversation.getType().equals("group")) {
            AlrerelContact lastMsgBy = conversation.getLastMsgBy();
            if (lastMsgBy == null) {
                lastMsgBy = me;
            }
            String firstName = lastMsgBy.getFirstName();
            messageFormat = firstName + ": " + getMessageContent(conversation);
        } else {
            messageFormat = getMessageContent(conversation);
        }
        return messageFormat;
    }

    private String getMessageContent(Conversation conversation) {
        ChatMessage message = conversation.getLatestMessageOrdered();
        Timber.d("ConversationItemHolder :: getMessageContent :: message : " + message);
        String result;
        if (message == null) {
            result = "";
        }
        else {
            if (!MessageContentType.TEXT.value().equals(message.getContentType())
                    && !MessageContentType.MIXED.value().equals(message.getContentType())) {
                result = "(" + message.getContentType().toLowerCase() + ")";
            }
            else {
                result = message.getContent();
            }
        }
        return result;
    }

    private void setAvatarIfAvailable(Conversation conversation) {
        mAvatar.setConversation(conversation,null);
    }

    private String getMemberNamesJoined(Conversation conversation) {
        ForeignCollection<Member> members = conversation.getMembers();
        List<String> names = Lists.newArrayList();

        for (Member member : members) {
            AlrerelContact contact = member.getContact();
            if (contact != null) {
                names.add(contact.getDisplayName());
            }
        }

        if (names.isEmpty()) {
            names.add("[Error in Conversation name]");
        }
        return TextUtils.join(", ", names);
    }

    private CharSequence getMessageTime(ChatMessage message) {
        Date date = message.getCreated_at();
        return DateUtils.getRelativeTimeSpanString(getContext(), date.getTime(), false);
    }

    private CharSequence getMessageTime(Date date) {
        return DateUtils.getRelativeTimeSpanString(getContext(), date.getTime(), false);
    }
}
