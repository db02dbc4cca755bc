/*
 * Connects ConversationSettingsActivity's annotated fields to views under a given root, and sends
 * clicks on the leave link to leaveConversation. The constructor fails if either view is missing
 * or has the wrong type. It keeps the clickable view so unbind can detach the listener. unbind
 * nulls the fields and the listener and may be called only once.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class ConversationSettingsActivity_ViewBinding<T extends ConversationSettingsActivity> implements Unbinder {
  protected T target;

  private View view2131821000;

  @UiThread
  public ConversationSettingsActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mConversationName = Utils.findRequiredViewAsType(source, R.id.conversation_name, "field 'mConversationName'", EditText.class);
    view = Utils.findRequiredView(source, R.id.leave_conversation, "field 'mLeaveConversation' and method 'leaveConversation'");
    target.mLeaveConversation = Utils.castView(view, R.id.leave_conversation, "field 'mLeaveConversation'", TextView.class);
    view2131821000 = view;
    // The debouncing listener drops a repeat click that arrives before the first one is handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.leaveConversation(Utils.<TextView>castParam(p0, "doClick", 0, "leaveConversation", 0));
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // this.target is set to null at the end, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mConversationName = null;
    target.mLeaveConversation = null;

    view2131821000.setOnClickListener(null);
    view2131821000 = null;

    this.target = null;
  }
}
