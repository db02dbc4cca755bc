/*
 * Renders a separator row between messages and shows the message content, as stored, in its date
 * text view. Like the control-message row, it inflates its layout, binds its views with
 * ButterKnife and passes -1 as the position. It also keeps a per-thread date formatter.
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class RowDateSeparator extends AbstractRowItem {

  /**
   * SimpleDateFormat holds mutable state, so each thread gets its own instance. getFormat creates
   * that instance on the thread's first get().
   */
  private static final ThreadLocal<DateFormat> THREAD_SAFE_FORMAT = new ThreadLocal<DateFormat>() {
    @Override
    protected DateFormat initialValue() {
      return getFormat();
    }
  };

  @BindView(R.id.message_container)
  LinearLayout mContainer;

  @BindView(R.id.date)
  TextView     tvDate;

  public RowDateSeparator(Context context) {
    super(context, -1);
    init();
  }

  public RowDateSeparator(Context context, AttributeSet attrs) {
    super(context, attrs, -1);
    init();
  }

  public RowDateSeparator(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle, -1);
    init();
  }

  private void init() {
    inflate(getContext(), getLayoutResourceId(), this);
    ButterKnife.bind(this);
  }

  public int getLayoutResourceId() {
    return R.layout.chat_row_date_separator;
  }

  @Override
  public void setMessage(ChatMessage message) {
    tvDate.setText(message.getContent());
  }

  @Override
  public LinearLayout getContainer() {
    return mContainer;
  }

  @Override
  public void populateReadStatus(CharSequence text) {

  }

  /**
   * The pattern gives a four-digit year, a two-digit month and a two-digit day, joined by hyphens,
   * in the device's default locale.
   */
  private static DateFormat getFormat() {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
  }
}
