/*
 * Binds RowDateSeparator's container and date text by id from source, using the same ids as the
 * control-message row. unbind() nulls them and the target, and a repeat call throws.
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

public class RowDateSeparator_ViewBinding<T extends RowDateSeparator> implements Unbinder {
  protected T target;

  @UiThread
  public RowDateSeparator_ViewBinding(T target, View source) {
    this.target = target;

    target.mContainer = Utils.findRequiredViewAsType(source, R.id.message_container, "field 'mContainer'", LinearLayout.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.date, "field 'tvDate'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means the bindings were already cleared, which makes a second unbind() an
    // error rather than a no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mContainer = null;
    target.tvDate = null;

    this.target = null;
  }
}
