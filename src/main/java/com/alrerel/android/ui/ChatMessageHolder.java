/*
 * Fills one chat list row from a ChatMessage. It picks a background and a sender name, adds
 * content views to the container, and shows read receipts with a sent time. onSetValues first
 * clears the container, then branches on the content type to exactly one add method. Emoji and
 * text each add one view, and each attachment list adds one view per attachment, in list order.
 * Both constructors load the current user's contact, which names the sender when the message has
 * no contact.
 */
package com.alrerel.android.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.model.EmojiBasic;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.widget.SecondaryTextView;
import com.alrerel.android.widget.TitleTextView;
import com.alrerel.android.widget.attachments.ContactAttachmentView;
import com.alrerel.android.widget.attachments.ImageAttachmentView;
import com.alrerel.android.widget.attachments.LocationAttachmentView;
import com.alrerel.android.widget.attachments.VideoAttachmentView;
import com.squareup.phrase.Phrase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

@LayoutId(R.layout.chat_message_list_item)
@Deprecated
public class ChatMessageHolder extends ItemViewHolder<ChatMessage> {

    @ViewId(R.id.message_container)
    LinearLayout mContainer;
    @ViewId(R.id.user_name)
    TitleTextView mUserName;
    @ViewId(R.id.slider_layout)
    LinearLayout mSliderLayout;
    @ViewId(R.id.read_msg_icon)
    ImageView mReadMsgIcon;
    @ViewId(R.id.chat_read_members)
    TextView mChatReadMembers;
    @ViewId(R.id.chat_sent_time)
    TextView mChatSentTime;

    /**
     * Current user from ContactsManager, loaded by both constructors. It is shown as the sender
     * when a message has no contact.
     */
    AlrerelContact me;

    public ChatMessageHolder(View view, ChatMessage item) {
        super(view, item);
        loadCurrentContact();
    }

    public ChatMessageHolder(View view) {
        super(view);
        loadCurrentContact();
    }

    private void loadCurrentContact() {
        me = ContactsManager.getInstance().getSelf(true);
    }

    @Override
    public void onSetValues(final ChatMessage chatMessage, PositionInfo positionInfo) {
        Timber.d("Message on Holder: %s", chatMessage.getContent());
        // The add methods only append views, so clearing first keeps content from an earlier bind
        // out of this row.
        mContainer.removeAllViews();
        final AlrerelContact contact = chatMessage.getContact();
        final List<Attachment> attachments = chatMessage.getAttachmentsAsList();
        Timber.d("Holder Contact: %s", contact);
        // A null contact marks a message from the current user. Both branches choose the
        // background from the conversation's secret flag.
        if (contact == null) {
            getView().setBackgroundResource(getSelfBackground(chatMessage.getConversation()));
            mUserName.setText(me.getFirstName());
        } else {
            getView().setBackgroundResource(getOtherBackground(chatMessage.getConversation()));
            mUserName.setText(chatMessage.getContact().getDisplayName());
        }

        Timber.d("Message Content Type: %s", chatMessage.getContentType());
        // Each check calls equals on the constant's value, so a null or unknown content type falls
        // through to plain text. MIXED content is looked up as an emoji drawable named by the
        // message text.
        if (MessageContentType.MIXED.value().equals(chatMessage.getContentType())) {
            final int resourceId = EmojiBasic.getEmojiResource(getContext(), chatMessage.getContent());
            addEmoji(resourceId);
        } else if (MessageContentType.IMAGE.value().equals(chatMessage.getContentType())) {
            Timber.e("Displaying image...");
            addImageAttachment(attachments);
        } else if (MessageContentType.VIDEO.value().equals(chatMessage.getContentType())) {
            addVideoAttachment(attachments);
        } else if (MessageContentType.CONTACT.value().equals(chatMessage.getContentType())) {
            addContactAttachment(attachments);
        } else if (MessageContentType.LOCATION.value().equals(chatMessage.getContentType())) {
            addLocationAttachment(attachments);
        } else {
            addTextMessage(chatMessage.getContent());
        }

        if (chatMessage.isSlidable()) {
            mSliderLayout.setVisibility(View.VISIBLE);
        } else {
            mSliderLayout.setVisibility(View.GONE);
        }
        final List<AlrerelContact> ackContacts = chatMessage.getAckContacts();
        // Any reader shows the read icon. A null or empty list takes the last branch, which hides
        // the icon, the names and the sent time together.
        if (ackContacts != null && !ackContacts.isEmpty()) {
            mReadMsgIcon.setVisibility(View.VISIBLE);
            // With one reader, the name shows only if it is non-empty. A null entry hides the
            // read text.
            if (ackContacts.size() == 1) {
                AlrerelContact ac = ackContacts.get(0);
                if (ac != null) {
                    String displayName = ac.getDisplayName();
                    if (!TextUtils.isEmpty(displayName)) {
                        CharSequence name = Phrase.from(getContext(), R.string.read_by).put("name", displayName).format();
                        mChatReadMembers.setText(name);
                        mChatReadMembers.setVisibility(View.VISIBLE);
                    } else {
                        mChatReadMembers.setVisibility(View.GONE);
                    }
                } else {
                    mChatReadMembers.setVisibility(View.GONE);
                }
            } else {
                // With two or more readers, the first two are named and count is the remainder.
                // For example, 5 readers gives count 3. A null entry hides the read text.
                AlrerelContact ac1 = ackContacts.get(0);
                AlrerelContact ac2 = ackContacts.get(1);
                if (ac1 != null && ac2 != null) {
                    String firstName = ac1.getDisplayName();
                    String secondName = ac2.getDisplayName();
                    // Unlike the single-reader branch, the two names are used as returned, without
                    // an emptiness check. With exactly two readers, count is 0.
                    CharSequence name = Phrase.from(getContext(), R.string.read_by_members).put("first_name", firstName).put("second_name", secondName).put("count", ackContacts.size() - 2).format();
                    mChatReadMembers.setText(name);
                    mChatReadMembers.setVisibility(View.VISIBLE);
                } else {
                    mChatReadMembers.setVisibility(View.GONE);
                }
            }
            // The sent time appears only with read receipts. A null timestamp hides the view.
            Date timestamp = chatMessage.getCreated_at_withTimeFix();
            if (timestamp != null) {
                // Uses an abbreviated month name, a 12-hour clock and an AM/PM marker, in the
                // default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, hh:mm a");
                String dt = sdf.format(timestamp);
                if (!TextUtils.isEmpty(dt)) {
                    CharSequence date = Phrase.from(getContext(), R.string.sent_on).put("date", dt).format();
                    mChatSentTime.setText(date);
                    mChatSentTime.setVisibility(View.VISIBLE);
                } else {
                    mChatSentTime.setVisibility(View.GONE);
                }
            } else {
                mChatSentTime.setVisibility(View.GONE);
            }
        } else {
            mReadMsgIcon.setVisibility(View.GONE);
            mChatReadMembers.setVisibility(View.GONE);
            mChatSentTime.setVisibility(View.GONE);
        }

    }

    /**
     * c must not be null, because isSecret is called on it directly.
     */
    public int getSelfBackground(Conversation c) {
        return c.isSecret() ? R.drawable.chat_row_self_secret : R.drawable.chat_row_self;
    }

    /**
     * A null conversation gets the secret variant, because the normal background needs a
     * conversation that is non-null and not secret.
     */
    public int getOtherBackground(Conversation c) {
        return c != null && !c.isSecret() ? R.drawable.chat_row_other : R.drawable.chat_row_other_secret;
    }

    /**
     * The text spans the row's width and wraps its height.
     */
    public void addTextMessage(CharSequence text) {
        SecondaryTextView tv = new SecondaryTextView(getContext());
        tv.setText(text);
        mContainer.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The emoji keeps its intrinsic size, cropped to the center.
     */
    public void addEmoji(int resourceId) {
        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageResource(resourceId);
        mContainer.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds one ImageAttachmentView per attachment, each filling the container. A null list adds
     * nothing.
     */
    public void addImageAttachment(List<Attachment> attachments) {
        Timber.d("Attachments: %s", attachments);
        if (attachments != null) {
            for (Attachment attachment : attachments) {
                final ImageAttachmentView cia = new ImageAttachmentView(getContext());
                cia.setImageAttachment(attachment);
                mContainer.addView(cia, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                cia.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Timber.e("Opening Mediaviewer...");
                    }
                });
            }
        }
    }

    /**
     * Adds one contact view per attachment, each filling the container. There is no click
     * listener, and a null list adds nothing.
     */
    public void addContactAttachment(List<Attachment> attachments) {
        if (attachments != null) {
            for (Attachment attachment : attachments) {
                final ContactAttachmentView contactAttachment = new ContactAttachmentView(getContext());
                contactAttachment.setContactAttachment(attachment);
                mContainer.addView(contactAttachment, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Adds one location view per attachment, each filling the container. A null list adds nothing.
     */
    public void addLocationAttachment(List<Attachment> attachments) {
        if (attachments != null) {
            for (Attachment attachment : attachments) {
                final LocationAttachmentView locationAttachment = new LocationAttachmentView(getContext());
                locationAttachment.setLocationAttachment(attachment);
                mContainer.addView(locationAttachment, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Adds one video view per attachment. Unlike the other attachment types, these wrap their
     * content instead of filling the container.
     */
    public void addVideoAttachment(List<Attachment> attachments) {
        if (attachments != null) {
            for (Attachment attachment : attachments) {
                final VideoAttachmentView cva = new VideoAttachmentView(getContext());
                cva.setVideoAttachment(attachment);
                mContainer.addView(cva, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }
}
