package com.alrerel.android.widget.attachments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.events.RetryMessageEvent;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.ui.ChatViewFragment;
import com.alrerel.android.ui.adapters.ChatMessageAdapter;
import com.alrerel.android.utils.TouchDelegator;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.SecondaryTextView;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;

/**
 *
 * This is the view of SimpleTextMessage. This also handles the view for plain and rich text messages
 */

public class SimpleTextMessageView extends ChatView implements MessageStatusImpl {
    /**
     * Used as the tag in log calls; the retry dialogs below log under their own literal tag
     * instead.
     */
    private final static String TAG = SimpleTextMessageView.class.getName();

    // Linkify mask for web URLs, e-mail addresses and phone numbers
    static final int LINK_MASK = 7;

    // Message text
    @BindView(R.id.message_content) SecondaryTextView mTextView;
    // Message status
    @BindView(R.id.status) ImageView mStatusIcon;
    // Message timestamp
    @BindView(R.id.timestamp) TextView mTimeStamp;

    View infoContainer;

    public ChatMessage mChatMessage;

    public ChatMessage getChatMessage(){
        return mChatMessage;
    }

    public SimpleTextMessageView(Context context) {
        super(context);
        init(context);
    }

    public SimpleTextMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SimpleTextMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context ctx) {
        inflate(ctx, R.layout.simple_textmessage_view, this);
        ButterKnife.bind(this);

        infoContainer = findViewById(R.id.info_container);
        // In selection mode a tap toggles this row's checked state instead of running the view
        // action. The lookup assumes the view's context is an Activity holding a ChatViewFragment
        // tagged "chat_fragment"; otherwise the tap does nothing.
        mTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AlrerelApp.isInSelectionMode) {
                    Fragment fragment = ((Activity) getContext()).getFragmentManager().findFragmentByTag("chat_fragment");
                    if (fragment instanceof ChatViewFragment) {
                        ChatViewFragment chatViewFragment = (ChatViewFragment)fragment;
                        chatViewFragment.toggleItemChecked(SimpleTextMessageView.this);
                    }
                }else {
                    performViewAction();
                }
            }
        });

        // Returning true consumes the long press, so no click fires after it.
        mTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Fragment fragment = ((Activity) getContext()).getFragmentManager().findFragmentByTag("chat_fragment");
                if (fragment instanceof ChatViewFragment) {
                    ChatViewFragment chatViewFragment = (ChatViewFragment)fragment;
                    chatViewFragment.onListItemChecked(SimpleTextMessageView.this);
                }
                return true;
            }
        });
    }

    /**
     * Sets the text of the messaage and links, emails and phonenumbers will be clickable
     */
    public void setText(ChatMessage message) {
        // Must be assigned before getHighlightedString, which reads the message's content type.
        mChatMessage = message;
        CharSequence content = getHighlightedString(message.getContent());
        mTextView.setText(content);
        // Only unprocessed plain text is linkified. Rich text and search-highlighted text come
        // back as Spanned from Html.fromHtml and skip this step.
        if (content instanceof String) {
            Linkify.addLinks(mTextView, LINK_MASK);
        }
        LinkAttachmentView.setDeeplinksClickable(mTextView, new LinkAttachmentView.CustomURLSpan.OnClickListener() {
            @Override
            public void onClick(String deeplink) {
                // Sends the clicked deeplink text as a message
                Fragment fragment = ((Activity) getContext()).getFragmentManager().findFragmentByTag("chat_fragment");
                if (fragment instanceof ChatViewFragment) {
                    ChatViewFragment chatViewFragment = (ChatViewFragment) fragment;
                    chatViewFragment.sendMessage(null, deeplink);
                }
            }
        });
    }

    /**
     * If the message has been SEARCH and used and the query is highlighted or if there is RICHTEXT message, it will be highlighted here and will be set
     */
    private CharSequence getHighlightedString(String s) {
        CharSequence charSequence = s;
        // Without an active search pattern, content is parsed as HTML only when its type matches
        // RICH_TEXT, ignoring case. A null or empty type leaves it plain.
        if(ChatMessageAdapter.pattern == null) {
            String contentType = mChatMessage.getContentType();
            if(!TextUtils.isEmpty(contentType) && contentType.equalsIgnoreCase(MessageContentType.RICH_TEXT.value())) {
                charSequence = Html.fromHtml(s);
            }
        }else {
            // With a search pattern, every match is wrapped in a colored font tag and the whole
            // result is parsed as HTML. Plain text is escaped first so it is shown as written.
            String contentType = mChatMessage.getContentType();
            boolean plain = TextUtils.isEmpty(contentType) || !contentType.equalsIgnoreCase(MessageContentType.RICH_TEXT.value());
            StringBuffer textNEW = new StringBuffer();
            Matcher matcher = ChatMessageAdapter.pattern.matcher(s);
            int last = 0;
            while (matcher.find()) {
                String group = matcher.group(0);
                if (plain) {
                    textNEW.append(escapePlain(s.substring(last, matcher.start())));
                    textNEW.append("<font color='" + "#00ACCC" + "'>" + escapePlain(group) + "</font>");
                    last = matcher.end();
                } else {
                    // quoteReplacement keeps any '$' or '\' in the matched text from being read as
                    // group references by appendReplacement.
                    matcher.appendReplacement(textNEW, Matcher.quoteReplacement("<font color='" + "#00ACCC" + "'>" + group + "</font>"));
                }
            }
            // Copies the text after the last match; with no match this is the whole input.
            if (plain) {
                textNEW.append(escapePlain(s.substring(last)));
            } else {
                matcher.appendTail(textNEW);
            }
            charSequence = Html.fromHtml(textNEW.toString());
        }
        return charSequence;
    }

    private static String escapePlain(String text) {
        return TextUtils.htmlEncode(text).replace("\n", "<br>");
    }

    /**
     * This will display the loading icon once the user sends the meesage and the meesage is in loading state
     */
    public void displaySendingStatus() {
        ImageView imageView = displayStatusIcon(R.drawable.timer_icon_new);
        TouchDelegator.delegate(imageView, 20);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Ui.confirm(getContext(), getResources().getString(R.string.retry_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("Clicked", "Which: " + which);
                        // -1 is DialogInterface.BUTTON_POSITIVE, so only confirming triggers a
                        // resend.
                        if(which == -1) {
                            tryAgain();
                        }
                    }
                });
            }
        });
    }

    /**
     * This will display the sent status
     */
    public void displaySentStatus() {
        displayStatusIcon(R.drawable.ui_icon_delivered);
    }

    /**
     * This will display the seen status
     */
    public void displaySeenStatus() {
        displayStatusIcon(R.drawable.read_msg_icon);
    }

    /**
     * This will display the retry status meesage, if the response is not sent, it will be displayed here.
     */
    public void displayRetryStatus() {
        ImageView imageView = displayStatusIcon(R.drawable.ui_icon_send_message_error);
        TouchDelegator.delegate(imageView, 20);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Ui.confirm(getContext(), getResources().getString(R.string.retry_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("Clicked", "Which: " + which);
                        if(which == -1) {
                            tryAgain();
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts the currently bound message, so it must be set through setText first.
     */
    private void tryAgain() {
        // This is will broadcast to the App that we need to resend the message
        RetryMessageEvent event = new RetryMessageEvent(mChatMessage);
        EventBus.getDefault().post(event);
    }

    /**
     * This is the timestamp of the meessage
     */
    @Override
    public void displayTimeStamp() {
        // Nothing is shown until a message has been bound.
        if(mChatMessage != null) {
            Utils.displayTimeStamp(mChatMessage, mTimeStamp);
        }
    }

    /**
     * The same ImageView is returned on every call, so a click listener set here replaces the
     * previous one.
     */
    private ImageView displayStatusIcon(int resourceId) {
        mStatusIcon.setImageResource(resourceId);
        if(mChatMessage != null) {
            mStatusIcon.setContentDescription(String.valueOf(mChatMessage.getSent()));
            // After this the icon answers to R.id.sent_status, not R.id.status. The bound field
            // still refers to it.
            mStatusIcon.setId(R.id.sent_status);
        }
        return mStatusIcon;
    }

    /**
     * Performs a click on the info container
     */
    @Override
    public void performViewAction() {
        infoContainer.performClick();
    }
}
