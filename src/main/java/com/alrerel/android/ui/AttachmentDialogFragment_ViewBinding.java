/*
 * Binds the dialog fragment's grid view field to the view with the attach grid id in the source
 * view, and clears that field and the stored target again on unbind.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.GridView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class AttachmentDialogFragment_ViewBinding<T extends AttachmentDialogFragment> implements Unbinder {
  protected T target;

  @UiThread
  public AttachmentDialogFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mGridView = Utils.findRequiredViewAsType(source, R.id.attach_grid_view, "field 'mGridView'", GridView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Unbind may run once per binding; after it the target is null and another call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mGridView = null;

    this.target = null;
  }
}
