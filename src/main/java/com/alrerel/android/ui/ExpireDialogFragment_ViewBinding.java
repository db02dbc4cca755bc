/*
 * Binds the dialog's counter text and SeekBar fields from its inflated view and clears them again
 * in unbind, which throws if called a second time.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class ExpireDialogFragment_ViewBinding<T extends ExpireDialogFragment> implements Unbinder {
  protected T target;

  @UiThread
  public ExpireDialogFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Both lookups throw if the id is absent from the view or the view found has another type.
    target.mCounterText = Utils.findRequiredViewAsType(source, R.id.counter_text, "field 'mCounterText'", TextView.class);
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar, "field 'mSeekBar'", SeekBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Because target is nulled at the end of the first call, a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mCounterText = null;
    target.mSeekBar = null;

    this.target = null;
  }
}
