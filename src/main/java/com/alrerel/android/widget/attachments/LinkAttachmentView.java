/*
 * Renders a chat link attachment as a card with a name, an optional showcase image loaded with
 * Glide, an HTML description, a header taken from the chat message, a status icon and a timestamp.
 * setLinkAttachment fills the card, and setDeeplinksClickable then swaps description links that
 * match SEND_TEXT_PATTERN for CustomURLSpan. A click on such a span sends its captured text
 * through the ChatViewFragment tagged "chat_fragment". A tap on the card either toggles selection
 * in that fragment or opens the link URL, and a long press marks the item there. ButterKnife
 * binding is dropped on detach and redone on attach, so the bound view fields are null in between.
 */
package com.alrerel.android.widget.attachments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.ui.ChatViewFragment;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.DroidSansTypeFaceSpan;
import com.bumptech.glide.Glide;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkAttachmentView extends ChatView implements MessageStatusImpl {

    private static Pattern SEND_TEXT_PATTERN = Pattern.compile("(?: *|^)alrerel:\\/\\/alrerel.com\\/send[?](.*)(:?\\\\b|$)");

    @BindView(R.id.name)
    TextView linkName;

    @BindView(R.id.header)
    TextView header;

    @BindView(R.id.description)
    TextView linkDescription;

    @BindView(R.id.showcase_image)
    ImageView showcaseImage;

    @BindView(android.R.id.progress)
    ProgressBar mProgress;

    /**
     * Set by ButterKnife.bind in init and again on reattach, and null after a detach;
     * onAttachedToWindow treats null as the signal to bind again.
     */
    Unbinder unbinder;

    @BindView(R.id.status)
    ImageView mStatusIcon;

    @BindView(R.id.timestamp)
    TextView mTimeStamp;

    @BindView(R.id.card_view)
    CardView cardView;


    /**
     * Set through setChatMessage and read by getChatMessage and displayTimeStamp.
     */
    private ChatMessage chatMessage;

    private ConversationManager mManager;


    @Override
    public ChatMessage getChatMessage() {
        return chatMessage;
    }

    public LinkAttachmentView(Context context) {
        super(context);
        init(context);
    }

    public LinkAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LinkAttachmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared by every constructor. The view is wired here and bound again when it is reattached
     * after a detach.
     */
    private void init(Context context) {
        mContext = context;
        setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        inflate(context, R.layout.chat_link_attachment, this);
        // Children never take focus, so focus stays on this view rather than on the card or the
        // text inside it.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mManager = ConversationManager.getInstance();

        // Binding must follow inflate, because the bound views only exist once the layout is
        // inside this view; the listeners below rely on cardView being set.
        unbinder = ButterKnife.bind(this);

        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode a tap toggles this item in the chat fragment instead of
                // opening the link. getContext() is assumed to be an Activity for the cast, and if
                // no fragment has the tag, or it has another type, the tap does nothing.
                if (AlrerelApp.isInSelectionMode) {
                    FragmentManager fragmentManager = ((Activity) getContext()).getFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentByTag("chat_fragment");
                    if (fragment instanceof ChatViewFragment) {
                        ChatViewFragment chatViewFragment = ((ChatViewFragment) fragment);
                        chatViewFragment.toggleItemChecked(LinkAttachmentView.this);
                    }
                } else {
                    performViewAction();
                }
            }
        });

        cardView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                FragmentManager fragmentManager = ((Activity) getContext()).getFragmentManager();
                Fragment fragment = fragmentManager.findFragmentByTag("chat_fragment");
                if (fragment instanceof ChatViewFragment) {
                    ChatViewFragment chatViewFragment = ((ChatViewFragment) fragment);
                    chatViewFragment.onListItemChecked(LinkAttachmentView.this);
                }
                // Returning true consumes the long press, so the normal click does not also fire.
                return true;
            }
        });

        // Loaded once per view and used only by the star span in setLinkAttachment's description
        // handling.
        mRobotoRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/icomoon.ttf");

    }

    @Override protected void onDetachedFromWindow() {
        // Unbinding nulls every bound view field; setting unbinder to null is what lets
        // onAttachedToWindow bind again.
        unbinder.unbind();
        unbinder = null;
        mManager = null;
        super.onDetachedFromWindow();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On the first attach, init has already bound the views, so this branch only runs after a
        // detach.
        if (unbinder == null) {
            unbinder = ButterKnife.bind(this);
            mManager = ConversationManager.getInstance();
        }
    }

    private Context mContext;

    private Attachment mAttachment;

    private Typeface mRobotoRegular;

    /**
     * The stored copy looked up by id takes priority. If that lookup throws or finds nothing, the
     * attachment passed in stays in use.
     */
    public void setLinkAttachment(Attachment attachment) {

        mAttachment = attachment;
        try {
            Attachment stored = DBHelper.getByFieldValue("id", attachment.getId(), Attachment.class);
            if (stored != null) {
                mAttachment = stored;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // linkName is null while the view is detached, because unbinding clears it.
        if ((linkName != null) && (mAttachment != null)) {
            linkName.setText(mAttachment.getAttachmentName());
        }

        // Show the proper preview

        if (mAttachment.getLinkShowCaseUrl() != null) {
            // With no showcase URL nothing is loaded, and the image view keeps whatever it showed
            // before.
            Glide.with(getContext())
                    .load(mAttachment.getLinkShowCaseUrl())
                    .into(showcaseImage);
        }

        if (mAttachment.getDescription() != null) {

            Spanned descriptionSpan = Html.fromHtml(mAttachment.getDescription());
            if (descriptionSpan instanceof SpannableStringBuilder) {
                SpannableStringBuilder span = (SpannableStringBuilder) descriptionSpan;
                // When the description starts with the star character and carries at least two
                // spans, the second span returned by getSpans is removed and the first six
                // characters get the icomoon typeface through DroidSansTypeFaceSpan. A description
                // not parsed into a SpannableStringBuilder is shown unchanged.
                if (span.length() > 0 && span.charAt(0) == '\u2605'
                        && span.getSpans(0, span.length(), Object.class).length > 1) {
                    span.removeSpan(span.getSpans(0, span.length(), Object.class)[1]);
                    span.setSpan(
                            new DroidSansTypeFaceSpan(mRobotoRegular),
                            0,
                            6,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                }
            }
            // The text must be set before setDeeplinksClickable, which reads the links back out of
            // the TextView.
            linkDescription.setText(descriptionSpan);

            // A matched deep link sends its captured text as a new message through the chat
            // fragment; without that fragment the click is ignored.
            setDeeplinksClickable(linkDescription, new CustomURLSpan.OnClickListener() {
                @Override
                public void onClick(String textToSend) {
                    FragmentManager fragmentManager = ((Activity) getContext()).getFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentByTag("chat_fragment");
                    if (fragment instanceof ChatViewFragment) {
                        ChatViewFragment chatViewFragment = ((ChatViewFragment) fragment);
                        chatViewFragment.sendMessage(null, textToSend);
                    }
                }
            });
        }
    }

    /**
     * Works on the text already in the TextView: an immutable SpannedString is copied into a
     * SpannableString so its spans can change, other Spannable text is edited in place, and plain
     * text is left alone. Any URLSpan turns on LinkMovementMethod, so ordinary links also open on
     * tap. Each URLSpan whose URL matches SEND_TEXT_PATTERN is replaced over the same range by a
     * CustomURLSpan holding group 1. The text is set again only when a replacement happened, and
     * that is what makes a copied SpannedString take effect.
     */
    public static void setDeeplinksClickable(TextView textView, final CustomURLSpan.OnClickListener listener) {
        Spannable spannableText = null;
        CharSequence text = textView.getText();
        if (text instanceof SpannedString) {
            spannableText = new SpannableString(text);
        } else if (text instanceof Spannable) {
            spannableText = (Spannable) text;
        }

        if (spannableText != null) {
            URLSpan[] spans = spannableText.getSpans(0, spannableText.length(), URLSpan.class);

            if (spans != null && spans.length > 0) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                boolean replace = false;
                for (URLSpan urlSpan : spans) {
                    Matcher matcher = SEND_TEXT_PATTERN.matcher(urlSpan.getURL());
                    if (matcher.matches()) {
                        CustomURLSpan customURLSpan = new CustomURLSpan(listener);
                        String textToSend = matcher.group(1);
                        customURLSpan.setTextToSend(textToSend);
                        replace = true;
                        // The new span is attached before the old one is removed, because its
                        // start and end are read from the URLSpan while it is still present.
                        spannableText.setSpan(customURLSpan, spannableText.getSpanStart(urlSpan), spannableText.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        spannableText.removeSpan(urlSpan);
                    }
                }
                if (replace)
                    textView.setText(spannableText);
            }
        }
    }

    /**
     * Clickable span that passes its stored text to a listener instead of opening a URL; if
     * setTextToSend was never called, the listener receives null.
     */
    public static class CustomURLSpan extends ClickableSpan {
        OnClickListener listener;

        private String textToSend;

        public CustomURLSpan(OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            listener.onClick(textToSend);
        }

        public void setTextToSend(String textToSend) {
            this.textToSend = textToSend;
        }

        public interface OnClickListener {
            void onClick(String textToSend);
        }
    }

    private int position = -1;

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * chatMessage must not be null, since its content is read at once for the header.
     */
    public void setChatMessage(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
        header.setText(chatMessage.getContent());
    }

    @Override
    public void displaySendingStatus() {
        displayStatusIcon(R.drawable.timer_icon_new);
    }

    @Override
    public void displaySentStatus() {
        displayStatusIcon(R.drawable.ui_icon_delivered);
    }

    @Override
    public void displaySeenStatus() {
        displayStatusIcon(R.drawable.read_msg_icon);
    }

    @Override
    public void displayRetryStatus() {
        displayStatusIcon(R.drawable.ui_icon_send_message_error);
    }

    @Override
    public void displayTimeStamp() {
        if (chatMessage != null) {
            Utils.displayTimeStamp(chatMessage, mTimeStamp);
        }
    }

    /**
     * Sets the icon, and when an attachment is present also writes the message's sent value into
     * the content description and gives the icon the sent_status id. The returned icon is ignored
     * by every caller in this class.
     */
    private ImageView displayStatusIcon(int resource) {
        mStatusIcon.setImageResource(resource);
        if (mAttachment != null) {
            mStatusIcon.setContentDescription(String.valueOf(mAttachment.getMessage().getSent()));
            mStatusIcon.setId(R.id.sent_status);
        }
        return mStatusIcon;
    }

    @Override
    public void performViewAction() {
        // Opens the attachment's link URL with ACTION_VIEW, so whichever app handles that URL
        // receives it; setLinkAttachment must have run first.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAttachment.getLinkUrl()));
        this.getContext().startActivity(browserIntent);
    }
}
