/*
 * Binds AlrerelSyncingActivity's status text into its mMessage field. unbind nulls that field and
 * drops the target, so the activity no longer holds the view.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class AlrerelSyncingActivity_ViewBinding<T extends AlrerelSyncingActivity> implements Unbinder {
  protected T target;

  @UiThread
  public AlrerelSyncingActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Throws if source has no view with id syncing or the view is not a TextView; the message
    // names the field.
    target.mMessage = Utils.findRequiredViewAsType(source, R.id.syncing, "field 'mMessage'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mMessage = null;

    this.target = null;
  }
}
