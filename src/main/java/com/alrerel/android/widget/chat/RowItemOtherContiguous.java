/*
 * Shows a follow-up incoming message without avatar or name, so only the body and a sent-on line
 * appear, on a contiguous-style background. Its views are found by hand with findViewById right
 * after inflation rather than through ButterKnife. setMessage stores the message before filling in
 * the body and status, so the date helper can read it.
 */
package com.alrerel.android.widget.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.squareup.phrase.Phrase;

import java.util.Date;

public class RowItemOtherContiguous extends AbstractRowItem {

  ChatMessage     mChatMessage;
  LinearLayout    mContainer;
  TextView        mReadNames;
  TextView        mSentAt;

  public RowItemOtherContiguous(Context context, int position) {
    super(context, position);
    init();
  }

  public RowItemOtherContiguous(Context context, AttributeSet attrs, int position) {
    super(context, attrs, position);
    init();
  }

  public RowItemOtherContiguous(Context context, AttributeSet attrs, int defStyle, int position) {
    super(context, attrs, defStyle, position);
    init();
  }

  private void init() {
    // With attachToRoot set to true, the layout is added under this view and this view is
    // returned, so the lookups below search the inflated children.
    View contigousView = LayoutInflater.from(getContext()).inflate(getLayoutResourceId(), this, true);
    mContainer = (LinearLayout) contigousView.findViewById(R.id.message_container);
    mReadNames = (TextView) contigousView.findViewById(R.id.read_names);
    mSentAt = (TextView) contigousView.findViewById(R.id.sent_at);
  }

  public int getLayoutResourceId() {
    return R.layout.chat_row_other_contiguous;
  }

  @Override
  public LinearLayout getContainer() {
    return mContainer;
  }



  @Override
  public void populateReadStatus (CharSequence names) {
  }

  @Override
  public void setMessage(ChatMessage message) {
    mChatMessage = message;
    setBackground(Ui.getDrawableFromAttr(getContext(), R.attr.chat_row_other_contiguous));
    handleMessage(mChatMessage);
    populateStatusMessage();
  }

  private void populateStatusMessage() {
    // Read names stay hidden, matching the empty populateReadStatus.
    mReadNames.setVisibility(GONE);
    CharSequence text  = Phrase.from(getContext(), R.string.sent_on)
        .put("date", Utils.getReceivedDate(getSentOrReceivedDate()))
        .format();
    mSentAt.setText(text);
  }

  private Date getSentOrReceivedDate() {
    // The sent time wins, and the creation time is used only when the sent time is null.
    return mChatMessage.getSentAt() == null ? mChatMessage.getCreated_at_withTimeFix() : mChatMessage.getSentAt();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }
}
