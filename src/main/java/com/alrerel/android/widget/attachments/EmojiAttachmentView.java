/*
 * Shows one chat message as an emoji image with a delivery-status icon and a timestamp. Each
 * constructor inflates emoji_attachment_view into the view itself and binds the three child views,
 * so setMessage, the status methods and displayTimeStamp can be called right after construction.
 * setMessage maps the message content to a drawable and stores the message, which displayTimeStamp
 * later reads. The four status methods all go through displayStatusIcon, which swaps the drawable
 * on the single status ImageView.
 */
package com.alrerel.android.widget.attachments;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrerel.android.R;
import com.alrerel.android.model.EmojiBasic;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.TouchDelegator;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;

public class EmojiAttachmentView extends ChatView implements MessageStatusImpl {

  /**
   * Set only by setMessage, and only after the emoji lookup returns; while it is null,
   * displayTimeStamp does nothing.
   */
  ChatMessage mChatMessage;

  @BindView(R.id.emoji) ImageView mEmojiView;
  @BindView(R.id.status) ImageView mStatusIcon;
  @BindView(R.id.timestamp) TextView mTimeStamp;

  public EmojiAttachmentView(Context context) {
    super(context);
    init(context);
  }

  public EmojiAttachmentView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public EmojiAttachmentView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  /**
   * Does nothing for emoji messages.
   */
  @Override public void performViewAction() {
  }

  private void init(Context context) {
    inflate(context, R.layout.emoji_attachment_view, this);
    // Binding must follow inflate, since the bound ids live in the inflated layout and
    // ButterKnife's required lookups throw IllegalStateException when they are absent.
    ButterKnife.bind(this);
  }

  public void setMessage(ChatMessage chatMessage) {
    try {
      // A null chatMessage throws here and is logged by the catch's null branch; an exception from
      // the lookup is caught the same way.
      String content = chatMessage.getContent();
      int emojiResource = EmojiBasic.getEmojiResource(getContext(), content);
      // Stored only after the lookup has returned, so if the lookup throws, the previous message
      // and image stay in place.
      mChatMessage = chatMessage;
      mEmojiView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      mEmojiView.setImageResource(emojiResource);
    } catch (Exception e) {
      // Both branches log a description first, then a separate exception, so every failure leaves
      // two log entries.
      if (chatMessage != null) {
        LogUtils.crashlyticsLog(this.getClass().getName(), "Emoji Not found??? " + chatMessage);
      } else {
        LogUtils.crashlyticsLog(this.getClass().getName(), "Message is null??? But How!!!");
      }
      LogUtils.crashlyticsLog(new Exception("Emoji Attachment View"));
    }
  }

  @Override public void displaySendingStatus() {
    displayStatusIcon(R.drawable.timer_icon_new);
  }

  @Override public void displaySentStatus() {
    displayStatusIcon(R.drawable.ui_icon_delivered);
  }

  @Override public void displaySeenStatus() {
    displayStatusIcon(R.drawable.read_msg_icon);
  }

  @Override public void displayRetryStatus() {
    // Each call replaces the click listener on the shared status icon. The listener passes the
    // retry strings to Ui.retry together with a dialog listener whose only action is to dismiss
    // the dialog.
    ImageView imageView = displayStatusIcon(R.drawable.ui_icon_send_message_error);
    TouchDelegator.delegate(imageView, 16, 16, 20, 20);
    imageView.setClickable(true);
    imageView.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        Ui.retry(getContext(), getResources().getString(R.string.retry_title),
            getResources().getString(R.string.retry_text), new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
      }
    });
  }

  @Override public void displayTimeStamp() {
    if (mChatMessage != null) {
      Utils.displayTimeStamp(mChatMessage, mTimeStamp);
    }
  }

  /**
   * Shared by all four status methods; returns the same ImageView so displayRetryStatus can attach
   * its click handling to it.
   */
  private ImageView displayStatusIcon(int resId) {
    mStatusIcon.setImageResource(resId);
    return mStatusIcon;
  }
}
