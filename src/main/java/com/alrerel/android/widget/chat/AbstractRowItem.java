/*
 * Builds one chat row's content. handleMessage empties the subclass's container and fills it with
 * a ChatView chosen by content type in createChatView. For messages with no sender contact, it
 * then picks the status icon from the send state and the read acknowledgements. getAckContacts
 * turns the message's acks into contacts and caches them on the message, and both the status
 * choice and getReadStatusText use that list. mChatView holds the latest content view so a row tap
 * reaches it; it stays null until handleMessage has run once.
 */
package com.alrerel.android.widget.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.alrerel.android.R;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.MessageAck;
import com.alrerel.android.widget.attachments.AudioAttachmentView;
import com.alrerel.android.widget.attachments.CardAttachmentView;
import com.alrerel.android.widget.attachments.CardResponseAttachmentView;
import com.alrerel.android.widget.attachments.CarouselAttachmentView;
import com.alrerel.android.widget.attachments.ChatView;
import com.alrerel.android.widget.attachments.ContactAttachmentView;
import com.alrerel.android.widget.attachments.EmojiAttachmentView;
import com.alrerel.android.widget.attachments.FileAttachmentView;
import com.alrerel.android.widget.attachments.FormAttachmentView;
import com.alrerel.android.widget.attachments.ImageAttachmentView;
import com.alrerel.android.widget.attachments.LinkAttachmentView;
import com.alrerel.android.widget.attachments.LocationAttachmentView;
import com.alrerel.android.widget.attachments.SimpleTextMessageView;
import com.alrerel.android.widget.attachments.VideoAttachmentView;
import com.squareup.phrase.Phrase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the chat rows. A row puts the message's content view (a ChatView chosen by content type)
 * into its container, shows the send status of own messages and the read-by line.
 */
public abstract class AbstractRowItem extends RelativeLayout {

    /**
     * Replaced on every handleMessage. The previous view is removed from the container at the same
     * moment, so only the current one receives taps.
     */
    protected ChatView mChatView;

    /**
     * The position is the row's list position when created (-1 for rows without a message of
     * their own); rows are reused, so it is not kept.
     */
    public AbstractRowItem(Context context, int position) {
        super(context);
    }

    public AbstractRowItem(Context context, AttributeSet attrs, int position) {
        super(context, attrs);
    }

    public AbstractRowItem(Context context, AttributeSet attrs, int defStyle, int position) {
        super(context, attrs, defStyle);
    }

    public abstract void setMessage(ChatMessage message);

    /**
     * handleMessage empties this container with removeAllViews before adding the content view, so
     * nothing else placed in it survives a rebind.
     */
    public abstract LinearLayout getContainer();

    /**
     * Called with an empty string when no ack contact exists, so an implementation has to handle
     * clearing the line as well as filling it.
     */
    public abstract void populateReadStatus(CharSequence text);

    /**
     * A tap on the row runs the content view's action.
     */
    public void performItemAction() {
        // Null before the first handleMessage, so a tap on a row that has not been filled yet does
        // nothing.
        if (mChatView != null) {
            mChatView.performViewAction();
        }
    }

    public LinearLayout.LayoutParams getDefaultLayoutParams() {
        // The content view spans the container's width and wraps its height.
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Replaces the container's content with the view for this message, then shows its timestamp
     * and, for own messages (no contact), the send status and the read-by line.
     */
    protected void handleMessage(ChatMessage message) {
        LinearLayout container = getContainer();
        // Rows are reused, so the previous message's view has to go before the new one is added.
        container.removeAllViews();
        mChatView = createChatView(message, container);
        container.addView(mChatView, getDefaultLayoutParams());
        // The timestamp is requested for every message; the status calls below are made only for
        // messages with no contact.
        mChatView.displayTimeStamp();
        // A null contact marks the user's own message. For other messages no status is shown and
        // populateReadStatus is not called.
        if (message.getContact() == null) {
            List<AlrerelContact> acks = getAckContacts(message);
            // Example: a MESSAGE_SENT message with two ack contacts shows the seen status, and
            // with none the sent status. Any value other than sent or retry is treated as still
            // sending.
            switch (message.getSent()) {
                case ChatMessage.MESSAGE_SENT:
                    if (acks.isEmpty()) {
                        mChatView.displaySentStatus();
                    } else {
                        mChatView.displaySeenStatus();
                    }
                    break;
                case ChatMessage.MESSAGE_RETRY:
                    mChatView.displayRetryStatus();
                    break;
                default:
                    mChatView.displaySendingStatus();
                    break;
            }
            populateReadStatus(getReadStatusText(acks));
        }
    }

    /**
     * The attachment used is the message's own one when set, otherwise its last attachment.
     */
    private ChatView createChatView(ChatMessage message, ViewGroup container) {
        Context context = getContext();
        Attachment attachment = message.gettAttachment() != null ? message.gettAttachment() : message.getLastAttachment();
        MessageContentType type = MessageContentType.fromString(message.getContentType());
        // Unknown types, and any non-MIXED type without an attachment, fall back to TEXT. For
        // example, an IMAGE message with no attachment renders as plain text. MIXED is allowed
        // without an attachment because its view reads the message itself.
        if (type == null || (attachment == null && type != MessageContentType.MIXED)) {
            type = MessageContentType.TEXT;
        }
        switch (type) {
            case MIXED:
                EmojiAttachmentView emoji = new EmojiAttachmentView(context);
                emoji.setMessage(message);
                return emoji;
            case IMAGE:
            case PHOTO:
                ImageAttachmentView image = new ImageAttachmentView(context);
                image.setChatMessage(message);
                image.setImageAttachment(attachment);
                return image;
            case VIDEO:
                VideoAttachmentView video = new VideoAttachmentView(context);
                video.setChatMessage(message);
                video.setVideoAttachment(attachment);
                return video;
            case AUDIO:
                AudioAttachmentView audio = new AudioAttachmentView(context);
                audio.setFileAttachment(attachment);
                return audio;
            case FILE:
                FileAttachmentView file = new FileAttachmentView(context);
                file.setChatMessage(message);
                file.setFileAttachment(attachment);
                return file;
            case CONTACT:
                ContactAttachmentView contact = new ContactAttachmentView(context);
                contact.setContactAttachment(attachment);
                return contact;
            case LOCATION:
                LocationAttachmentView location = new LocationAttachmentView(context);
                location.setLocationAttachment(attachment);
                return location;
            case FORM:
                FormAttachmentView form = new FormAttachmentView(context);
                form.setChatMessage(message);
                form.setFileAttachment(attachment);
                return form;
            case LINK:
                LinkAttachmentView link = new LinkAttachmentView(context);
                link.setChatMessage(message);
                link.setLinkAttachment(attachment);
                return link;
            case CARD:
                // The card view is inflated from its layout with attachToRoot false, because
                // handleMessage adds it itself with its own layout params. ButterKnife.bind then
                // fills its fields from that layout.
                CardAttachmentView card = (CardAttachmentView) LayoutInflater.from(context)
                        .inflate(R.layout.chat_card_attachment, container, false);
                ButterKnife.bind(card);
                card.setChatMessage(message);
                card.setCardAttachment(attachment, false);
                return card;
            case CARD_RESPONSE:
                CardResponseAttachmentView response = new CardResponseAttachmentView(context);
                response.setChatMessage(message);
                response.setCardAttachment(attachment);
                return response;
            case CARD_CAROUSEL:
                CarouselAttachmentView carousel = new CarouselAttachmentView(context);
                carousel.setChatMessage(message);
                carousel.setCardAttachment(attachment);
                return carousel;
            default:
                SimpleTextMessageView text = new SimpleTextMessageView(context);
                text.setText(message);
                return text;
        }
    }

    /**
     * The string depends on the ack count. None gives "", one fills name, and two fill both names.
     * Three or more name the first two and put the rest in count, so 5 acks give count 3.
     */
    private CharSequence getReadStatusText(List<AlrerelContact> acks) {
        if (acks.isEmpty()) {
            return "";
        }
        if (acks.size() == 1) {
            return Phrase.from(getContext(), R.string.read_by).put("name", nameOf(acks.get(0))).format();
        }
        if (acks.size() == 2) {
            return Phrase.from(getContext(), R.string.read_by_two).put("first_name", nameOf(acks.get(0)))
                    .put("second_name", nameOf(acks.get(1))).format();
        }
        return Phrase.from(getContext(), R.string.read_by_members).put("first_name", nameOf(acks.get(0)))
                .put("second_name", nameOf(acks.get(1))).put("count", acks.size() - 2).format();
    }

    /**
     * Falls back to the first name when the display name is null or empty.
     */
    private static String nameOf(AlrerelContact contact) {
        String name = contact.getDisplayName();
        return TextUtils.isEmpty(name) ? contact.getFirstName() : name;
    }

    /**
     * Contacts that acknowledged (read) the message, loaded once per message object.
     */
    protected List<AlrerelContact> getAckContacts(ChatMessage message) {
        // A cached list, even an empty one, is returned as it is, so acks added later are not seen
        // through this message object.
        if (message.getAckContacts() != null) {
            return message.getAckContacts();
        }
        List<MessageAck> acks = message.getMessageAckList();
        // Acks are loaded from storage only for a positive id; a message without one ends up with
        // an empty list.
        if (acks == null && message.getId() > 0) {
            acks = message.populateMessageAck(message.getId());
        }
        List<AlrerelContact> contacts = new ArrayList<>();
        if (acks != null) {
            for (MessageAck ack : acks) {
                // Acks without a contact are skipped, so the list can be shorter than the ack
                // list.
                if (ack.getContact() != null) {
                    contacts.add(ack.getContact());
                }
            }
        }
        // Cached on the message so that rebinding the same object skips the lookup.
        message.setAckContacts(contacts);
        return contacts;
    }

    protected boolean isGroupConv(ChatMessage message) {
        Conversation conversation = message.getConversation();
        // A message with no conversation is not treated as a group message.
        return conversation != null && Conversation.TYPE_GROUP.equals(conversation.getType());
    }

    /**
     * Lists who read the message, with the time of each read.
     */
    protected void showReadingListDialog(ChatMessage message) {
        List<MessageAck> acks = message.getMessageAckList();
        // Unlike getAckContacts, this checks neither the id nor the contact cache before loading.
        if (acks == null) {
            acks = message.populateMessageAck(message.getId());
        }
        // Each line is the name, followed by " - " and the month, day and 12-hour time when the
        // ack has a time; without a time only the name shows.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, hh:mm a");
        List<String> lines = new ArrayList<>();
        for (MessageAck ack : acks) {
            if (ack.getContact() != null) {
                lines.add(ack.getAckAt() == null ? nameOf(ack.getContact())
                        : nameOf(ack.getContact()) + " - " + format.format(ack.getAckAt()));
            }
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.read_by_title)
                .setItems(lines.toArray(new String[lines.size()]), null)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
