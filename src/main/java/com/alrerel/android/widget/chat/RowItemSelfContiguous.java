/*
 * Shows a follow-up message from the current user with no avatar or name. It has a
 * contiguous-style background, the body through the base class, read status with a reader-list
 * button for group conversations, and a sent-on line only for sent messages. ButterKnife binds the
 * views and the click handler right after inflation. setMessage must run before populateReadStatus
 * or a button tap, since both read the stored message.
 */
package com.alrerel.android.widget.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.alrerel.android.R;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.squareup.phrase.Phrase;

public class RowItemSelfContiguous extends AbstractRowItem {

  ChatMessage  mChatMessage;
  @BindView(R.id.message_container)
  LinearLayout mContainer;
  @BindView(R.id.read_names)
  TextView     mReadNames;
  @BindView(R.id.show_read_list)
  ImageButton  mReadingStatus;
  @BindView(R.id.sent_at)
  TextView     mSentAt;
  Unbinder     unbinder;

  public RowItemSelfContiguous(Context context, int position) {
    super(context, position);
    init();
  }

  public RowItemSelfContiguous(Context context, AttributeSet attrs, int position) {
    super(context, attrs, position);
    init();
  }

  public RowItemSelfContiguous(Context context, AttributeSet attrs, int defStyle, int position) {
    super(context, attrs, defStyle, position);
    init();
  }

  private void init() {
    // Inflation adds the layout under this view, so the binding that follows finds the container,
    // read names, button and sent-at views. The returned Unbinder is kept.
    inflate(getContext(), getLayoutResourceId(), this);
    unbinder = ButterKnife.bind(this);
  }

  public int getLayoutResourceId() {
    return R.layout.chat_row_self_contiguous;
  }

  @Override
  public LinearLayout getContainer() {
    return mContainer;
  }

  @Override
  public void populateReadStatus (CharSequence text) {
    mReadNames.setVisibility(VISIBLE);
    // The button is shown only for a group conversation with a non-empty list of acknowledging
    // contacts. Otherwise GONE removes it from the layout altogether.
    if (isGroupConv(mChatMessage) && !getAckContacts(mChatMessage).isEmpty()) {
      mReadingStatus.setVisibility(VISIBLE);
    } else {
      mReadingStatus.setVisibility(GONE);
    }
    mReadNames.setText(text);
  }

  @Override
  public void setMessage(ChatMessage message) {
    mChatMessage = message;
    setBackground(Ui.getDrawableFromAttr(getContext(), R.attr.chat_row_self_contiguous));
    handleMessage(mChatMessage);
    populateStatusMessage();
  }

  private void populateStatusMessage() {
    // The creation time is used as the timestamp even when the message has a sent time.
    CharSequence text  = Phrase.from(getContext(), R.string.sent_on)
        .put("date", Utils.getReceivedDate(mChatMessage.getCreated_at_withTimeFix()))
        .format();
    // A sent flag of 1 shows the time, and any other value hides the line.
    if (mChatMessage.getSent() == 1) {
      mSentAt.setText(text);
      mSentAt.setVisibility(VISIBLE);
    } else {
      mSentAt.setVisibility(GONE);
    }
  }

  @OnClick(R.id.show_read_list)
  public void onReadingStatus(ImageButton btn) {
    showReadingListDialog(mChatMessage);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }
}
