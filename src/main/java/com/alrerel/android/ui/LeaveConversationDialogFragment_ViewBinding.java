/*
 * Connects the dialog's cancel and leave views to cancelDialog and leaveConversation when it is
 * constructed. It keeps each view in a field so that unbind can detach the listeners and drop the
 * references.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class LeaveConversationDialogFragment_ViewBinding<T extends LeaveConversationDialogFragment> implements Unbinder {
  protected T target;

  private View view2131820735;

  private View view2131821132;

  @UiThread
  public LeaveConversationDialogFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the layout lacks this id, and the message names the method that
    // needed the view.
    view = Utils.findRequiredView(source, R.id.cancel, "method 'cancelDialog'");
    view2131820735 = view;
    // The debouncing listener suppresses rapid repeat clicks, so a double tap cannot start two
    // actions.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelDialog();
      }
    });
    view = Utils.findRequiredView(source, R.id.leave, "method 'leaveConversation'");
    view2131821132 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.leaveConversation();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    // A second unbind throws, because target is cleared at the end of the first call.
    if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
    view2131820735.setOnClickListener(null);
    view2131820735 = null;
    view2131821132.setOnClickListener(null);
    view2131821132 = null;

    this.target = null;
  }
}
