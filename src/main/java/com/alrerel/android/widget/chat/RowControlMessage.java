/*
 * Renders a control message row. It inflates its own layout, binds the container and a date text
 * view with ButterKnife, and shows the message content in that text view. Every constructor passes
 * position -1 to the base class, and read status is ignored.
 */
package com.alrerel.android.widget.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrerel.android.R;
import com.alrerel.android.persist.db.conversations.ChatMessage;

public class RowControlMessage extends AbstractRowItem {

  @BindView(R.id.message_container)
  LinearLayout mContainer;

  @BindView(R.id.date)
  TextView     tvDate;


  public RowControlMessage(Context context) {
    super(context, -1);
    init();
  }

  public RowControlMessage(Context context, AttributeSet attrs) {
    super(context, attrs, -1);
    init();
  }

  public RowControlMessage(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle, -1);
    init();
  }

  private void init() {
    // The layout must be inflated before ButterKnife.bind runs, because binding looks the views up
    // by id in the inflated hierarchy.
    inflate(getContext(), getLayoutResourceId(), this);
    ButterKnife.bind(this);
  }

  public int getLayoutResourceId() {
    return R.layout.chat_row_control_message;
  }

  @Override
  public void setMessage(ChatMessage message) {
    // The content text is shown exactly as stored, with no formatting.
    tvDate.setText(message.getContent());
  }

  @Override
  public LinearLayout getContainer() {
    return mContainer;
  }

  @Override
  public void populateReadStatus(CharSequence text) {

  }
}
