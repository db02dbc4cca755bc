/*
 * Binds the message field, name label and avatar of the conversation dialog into the fragment, and
 * routes taps on cancel and send to cancelDialog and sendMessage. unbind nulls those fields,
 * removes both listeners and drops the target, so a second unbind throws.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class ConversationDialogFragment_ViewBinding<T extends ConversationDialogFragment> implements Unbinder {
  protected T target;

  /**
   * The fragment has no field for these views; they are held only so unbind can detach their
   * listeners.
   */
  private View cancelView;

  private View sendView;

  @UiThread
  public ConversationDialogFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // A missing id or wrong view type throws with the quoted description in the message.
    target.mMessageText = Utils.findRequiredViewAsType(source, R.id.hello_message, "field 'mMessageText'", EditText.class);
    target.mContactName = Utils.findRequiredViewAsType(source, R.id.contact_name, "field 'mContactName'", TextView.class);
    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'mAvatar'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.cancel, "method 'cancelDialog'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelDialog(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.send, "method 'sendMessage'");
    sendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Calls the public View overload, which only starts validation; the String overload that
        // actually sends is private.
        target.sendMessage(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mMessageText = null;
    target.mContactName = null;
    target.mAvatar = null;

    cancelView.setOnClickListener(null);
    cancelView = null;
    sendView.setOnClickListener(null);
    sendView = null;

    // Cleared last so any later unbind hits the guard.
    this.target = null;
  }
}
