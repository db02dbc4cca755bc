/*
 * Connects a GroupSettingsActivity to its layout. The constructor finds each required view by id,
 * stores it in the matching field, and adds debouncing click listeners that call leaveConversation
 * and changeSound with the clicked view cast to its parameter type. unbind clears those fields and
 * listeners.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class GroupSettingsActivity_ViewBinding<T extends GroupSettingsActivity> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can remove the click listeners.
   */
  private View leaveConversationView;
  private View changeSoundView;

  @UiThread
  public GroupSettingsActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails at once if the id is missing or has another type, naming the
    // field in its message.
    target.mGroupAvatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'mGroupAvatar'", ImageView.class);
    target.mNameEditText = Utils.findRequiredViewAsType(source, R.id.conversation_name, "field 'mNameEditText'", EditText.class);
    target.mGroupDesc = Utils.findRequiredViewAsType(source, R.id.group_description, "field 'mGroupDesc'", EditText.class);
    view = Utils.findRequiredView(source, R.id.leave_conversation, "field 'mLeaveConversationButton' and method 'leaveConversation'");
    target.mLeaveConversationButton = Utils.castView(view, R.id.leave_conversation, "field 'mLeaveConversationButton'", TextView.class);
    leaveConversationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.leaveConversation(Utils.<TextView>castParam(p0, "doClick", 0, "leaveConversation", 0));
      }
    });
    target.mPinConv = Utils.findRequiredViewAsType(source, R.id.pin_conv, "field 'mPinConv'", CheckBox.class);
    target.mMuteConv = Utils.findRequiredViewAsType(source, R.id.mute_conv, "field 'mMuteConv'", CheckBox.class);
    target.mNotificationToneName = Utils.findRequiredViewAsType(source, R.id.tvNotificationName, "field 'mNotificationToneName'", TextView.class);
    // The tone row is looked up only for its click listener; no field holds it.
    view = Utils.findRequiredView(source, R.id.notificationSound, "method 'changeSound'");
    changeSoundView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeSound(Utils.<RelativeLayout>castParam(p0, "doClick", 0, "changeSound", 0));
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mGroupAvatar = null;
    target.mNameEditText = null;
    target.mGroupDesc = null;
    target.mLeaveConversationButton = null;
    target.mPinConv = null;
    target.mMuteConv = null;
    target.mNotificationToneName = null;

    // Removing the listeners ensures they no longer hold a reference to the activity once it is
    // unbound.
    leaveConversationView.setOnClickListener(null);
    leaveConversationView = null;
    changeSoundView.setOnClickListener(null);
    changeSoundView = null;

    this.target = null;
  }
}
