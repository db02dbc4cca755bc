/*
 * Ties the fragment's annotated fields and click methods to views in its inflated layout. The
 * constructor looks up each required view, assigns the two fields and attaches debounced click
 * listeners that forward close and send to cancelDialog and sendMessage. unbind undoes every
 * assignment, and a second call throws.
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

public class SimpleMessageDialogFragment_ViewBinding<T extends SimpleMessageDialogFragment> implements Unbinder {
  protected T target;

  /**
   * The close and send views are kept so that unbind can detach their listeners.
   */
  private View view2131820970;

  private View view2131820982;

  @UiThread
  public SimpleMessageDialogFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The string names the field in the error thrown when the view is missing or has another type.
    target.mMessageText = Utils.findRequiredViewAsType(source, R.id.hello_message, "field 'mMessageText'", EditText.class);
    target.mContactName = Utils.findRequiredViewAsType(source, R.id.contact_name, "field 'mContactName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.close, "method 'cancelDialog'");
    view2131820970 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelDialog(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.send, "method 'sendMessage'");
    view2131820982 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendMessage(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mMessageText = null;
    target.mContactName = null;

    view2131820970.setOnClickListener(null);
    view2131820970 = null;
    view2131820982.setOnClickListener(null);
    view2131820982 = null;

    // Clearing the target makes any later unbind call fail at the check above.
    this.target = null;
  }
}
