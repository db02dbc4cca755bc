/*
 * Binds the chat screen's pinned invitation layout and invitation text fields to their views in
 * the source view, and clears both fields and the stored target on unbind.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class ChatActivity_ViewBinding<T extends ChatActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ChatActivity_ViewBinding(T target, View source) {
    this.target = target;

    // The lookup throws if the view is missing or of another class.
    target.mPinnedInvitationLayout = Utils.findRequiredViewAsType(source, R.id.pinned_invitation_layout, "field 'mPinnedInvitationLayout'", RelativeLayout.class);
    target.mInvitationText = Utils.findRequiredViewAsType(source, R.id.invitation, "field 'mInvitationText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means the bindings were already cleared, so a repeated unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mPinnedInvitationLayout = null;
    target.mInvitationText = null;

    this.target = null;
  }
}
