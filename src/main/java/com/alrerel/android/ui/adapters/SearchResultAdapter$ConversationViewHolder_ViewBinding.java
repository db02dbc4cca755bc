/*
 * Connects a conversation search row's views to the ConversationViewHolder fields and later
 * releases them. The constructor looks up the title, message, time, unread count, avatar, pin and
 * mute views by id, checks each against its field's type, and fails with an exception naming the
 * field if a view is missing or mistyped. unbind nulls all seven fields and then the target, so
 * calling it twice throws IllegalStateException.
 */
package com.alrerel.android.ui.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;
import com.alrerel.android.widget.ConversationIconView;
import com.alrerel.android.widget.SecondaryTextView;
import com.alrerel.android.widget.TitleTextView;
import com.alrerel.android.widget.UnreadCountImageView;

public class SearchResultAdapter$ConversationViewHolder_ViewBinding<T extends SearchResultAdapter.ConversationViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public SearchResultAdapter$ConversationViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TitleTextView.class);
    target.mMessage = Utils.findRequiredViewAsType(source, R.id.message, "field 'mMessage'", SecondaryTextView.class);
    target.mTime = Utils.findRequiredViewAsType(source, R.id.time, "field 'mTime'", TextView.class);
    target.mUnreadCount = Utils.findRequiredViewAsType(source, R.id.unread_count, "field 'mUnreadCount'", UnreadCountImageView.class);
    // This uses the same avatar id as the contact row, but here the view must be a
    // ConversationIconView.
    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'mAvatar'", ConversationIconView.class);
    target.mPin = Utils.findRequiredViewAsType(source, R.id.pin, "field 'mPin'", ImageView.class);
    target.mMute = Utils.findRequiredViewAsType(source, R.id.mute, "field 'mMute'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTitle = null;
    target.mMessage = null;
    target.mTime = null;
    target.mUnreadCount = null;
    target.mAvatar = null;
    target.mPin = null;
    target.mMute = null;

    this.target = null;
  }
}
