/*
 * Fills a SecretShareMessageFragment's floating action button field from source and clears it in
 * unbind; unbind throws if called after an earlier unbind.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class SecretShareMessageFragment_ViewBinding<T extends SecretShareMessageFragment> implements Unbinder {
  protected T target;

  @UiThread
  public SecretShareMessageFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Fails with IllegalStateException when the view is absent or is not a FloatingActionButton,
    // before the fragment can use a null button.
    target.mFabButton = Utils.findRequiredViewAsType(source, R.id.button_floating_action, "field 'mFabButton'", FloatingActionButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mFabButton = null;

    this.target = null;
  }
}
