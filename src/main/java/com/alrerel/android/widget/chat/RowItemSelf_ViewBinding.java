/*
 * Binds RowItemSelf's avatar, name, container, read-names text, reading-status button and sent
 * time from source by id, and wires the button to the target's onReadingStatus. unbind() clears
 * each field and detaches that listener before dropping the target; calling it a second time
 * throws.
 */
package com.alrerel.android.widget.chat;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;
import com.alrerel.android.widget.AvatarIcon;
import com.alrerel.android.widget.TitleTextView;

public class RowItemSelf_ViewBinding<T extends RowItemSelf> implements Unbinder {
  protected T target;

  /**
   * Kept only so that unbind() can remove the click listener set on this view.
   */
  private View viewShowReadList;

  @UiThread
  public RowItemSelf_ViewBinding(final T target, View source) {
    this.target = target;

    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'mAvatar'", AvatarIcon.class);
    target.mUserName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'mUserName'", TitleTextView.class);
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.message_container, "field 'mContainer'", LinearLayout.class);
    target.mReadNames = Utils.findRequiredViewAsType(source, R.id.read_names, "field 'mReadNames'", TextView.class);
    View view;
    // The view is found once as a plain View and then cast to ImageButton for the field, so the
    // field and the listener share one instance.
    view = Utils.findRequiredView(source, R.id.show_read_list, "field 'mReadingStatus' and method 'onReadingStatus'");
    target.mReadingStatus = Utils.castView(view, R.id.show_read_list, "field 'mReadingStatus'", ImageButton.class);
    viewShowReadList = view;
    // DebouncingOnClickListener ignores a click that follows another too closely, so quick
    // repeated taps call onReadingStatus once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReadingStatus(Utils.<ImageButton>castParam(p0, "doClick", 0, "onReadingStatus", 0));
      }
    });
    target.mSentAt = Utils.findRequiredViewAsType(source, R.id.sent_at, "field 'mSentAt'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mAvatar = null;
    target.mUserName = null;
    target.mContainer = null;
    target.mReadNames = null;
    target.mReadingStatus = null;
    target.mSentAt = null;

    viewShowReadList.setOnClickListener(null);
    viewShowReadList = null;

    this.target = null;
  }
}
