/*
 * Assigns InviteConfirmationDialog's text view and two buttons from the dialog's root view by id,
 * throwing when one is missing or of another type. It sets no listeners, because the dialog
 * attaches its own in setClickAction. unbind nulls the fields and can run only once.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class InviteConfirmationDialog_ViewBinding<T extends InviteConfirmationDialog> implements Unbinder {
  protected T target;

  @UiThread
  public InviteConfirmationDialog_ViewBinding(T target, View source) {
    this.target = target;

    target.mConfirmText = Utils.findRequiredViewAsType(source, R.id.confirm_text, "field 'mConfirmText'", TextView.class);
    target.mSendAgain = Utils.findRequiredViewAsType(source, R.id.send, "field 'mSendAgain'", Button.class);
    target.mCancel = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'mCancel'", Button.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the fields releases the views while the fragment instance itself lives on.
    target.mConfirmText = null;
    target.mSendAgain = null;
    target.mCancel = null;

    this.target = null;
  }
}
