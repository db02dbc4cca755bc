/*
 * Binds RowItemSelfContiguous's four view fields and its reader-list click handler to a source
 * view, and undoes both on unbind. The show_read_list view is looked up once, cast into
 * mReadingStatus and kept in view2131820934. It gets a debouncing listener that calls
 * onReadingStatus with the clicked view cast to ImageButton. unbind clears the fields, removes
 * that listener and can run only once.
 */
package com.alrerel.android.widget.chat;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class RowItemSelfContiguous_ViewBinding<T extends RowItemSelfContiguous> implements Unbinder {
  protected T target;

  /**
   * The view is held here so that unbind can later remove the click listener set on it.
   */
  private View view2131820934;

  @UiThread
  public RowItemSelfContiguous_ViewBinding(final T target, View source) {
    this.target = target;

    target.mContainer = Utils.findRequiredViewAsType(source, R.id.message_container, "field 'mContainer'", LinearLayout.class);
    target.mReadNames = Utils.findRequiredViewAsType(source, R.id.read_names, "field 'mReadNames'", TextView.class);
    target.mSentAt = Utils.findRequiredViewAsType(source, R.id.sent_at, "field 'mSentAt'", TextView.class);
    View view = Utils.findRequiredView(source, R.id.show_read_list, "field 'mReadingStatus' and method 'onReadingStatus'");
    target.mReadingStatus = Utils.castView(view, R.id.show_read_list, "field 'mReadingStatus'", ImageButton.class);
    view2131820934 = view;
    // ButterKnife's debouncing listener ignores clicks that arrive in quick succession, so one
    // burst of taps opens the dialog once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReadingStatus(Utils.<ImageButton>castParam(p0, "doClick", 0, "onReadingStatus", 0));
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mContainer = null;
    target.mReadNames = null;
    target.mSentAt = null;
    target.mReadingStatus = null;

    // Removing the listener drops the listener's hold on the target before the binding lets go of
    // the view.
    view2131820934.setOnClickListener(null);
    view2131820934 = null;

    this.target = null;
  }
}
