/*
 * Wires the send button of a caption screen to the screen's abstract sendButtonClicked through a
 * debouncing click listener, and keeps the button so unbind can detach the listener and drop both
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

public class CaptionAttachmentActivity_ViewBinding<T extends CaptionAttachmentActivity> implements Unbinder {
  protected T target;

  /**
   * Kept only for unbind, which removes the listener from it.
   */
  private View viewSend;

  @UiThread
  public CaptionAttachmentActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // No field receives the send view; the lookup still throws if the layout lacks it.
    view = Utils.findRequiredView(source, R.id.send, "method 'sendButtonClicked'");
    viewSend = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendButtonClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    viewSend.setOnClickListener(null);
    viewSend = null;

    this.target = null;
  }
}
