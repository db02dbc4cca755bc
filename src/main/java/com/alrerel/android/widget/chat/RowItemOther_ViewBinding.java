/*
 * Connects RowItemOther's five view fields to the views with matching ids inside a source view,
 * and clears them again on unbind. Each lookup goes through findRequiredViewAsType, which fails
 * when the id is missing or the view has the wrong type, and names the quoted field in its
 * message. An instance can be unbound only once.
 */
package com.alrerel.android.widget.chat;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;
import com.alrerel.android.widget.AvatarIcon;
import com.alrerel.android.widget.TitleTextView;

public class RowItemOther_ViewBinding<T extends RowItemOther> implements Unbinder {
  protected T target;

  @UiThread
  public RowItemOther_ViewBinding(T target, View source) {
    this.target = target;

    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'mAvatar'", AvatarIcon.class);
    target.mUserName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'mUserName'", TitleTextView.class);
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.message_container, "field 'mContainer'", LinearLayout.class);
    target.mReadNames = Utils.findRequiredViewAsType(source, R.id.read_names, "field 'mReadNames'", TextView.class);
    target.mSentAt = Utils.findRequiredViewAsType(source, R.id.sent_at, "field 'mSentAt'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // The target is set to null at the end of unbind, so this check rejects a second call with an
    // exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mAvatar = null;
    target.mUserName = null;
    target.mContainer = null;
    target.mReadNames = null;
    target.mSentAt = null;

    this.target = null;
  }
}
