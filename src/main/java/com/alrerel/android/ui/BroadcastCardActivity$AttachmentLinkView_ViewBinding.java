/*
 * Binds an attachment link view's progress donut, name text and icon, and routes clicks on its
 * root view to the view's onClick through a debouncing listener. The root view is kept so that
 * unbind can detach the listener before it drops the references.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;
import com.alrerel.android.widget.DonutProgressView;

/**
 * The view binds itself twice (on inflation and again on attach); each bind sets the fields and the
 * click listener anew.
 */
public class BroadcastCardActivity$AttachmentLinkView_ViewBinding<T extends BroadcastCardActivity.AttachmentLinkView> implements Unbinder {
  protected T target;

  /**
   * Held only so unbind can remove the click listener from the same view it was set on.
   */
  private View viewRoot;

  @UiThread
  public BroadcastCardActivity$AttachmentLinkView_ViewBinding(final T target, View source) {
    this.target = target;

    target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgress'", DonutProgressView.class);
    target.mName = Utils.findRequiredViewAsType(source, R.id.att_name, "field 'mName'", TextView.class);
    target.mIcon = Utils.findRequiredViewAsType(source, R.id.att_icon, "field 'mIcon'", ImageView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.root, "method 'onClick'");
    viewRoot = view;
    // ButterKnife's debouncing listener drops clicks that follow too closely, so a quick double
    // tap calls onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mProgress = null;
    target.mName = null;
    target.mIcon = null;

    // The listener captures the target, so it is removed before the references are cleared.
    viewRoot.setOnClickListener(null);
    viewRoot = null;

    this.target = null;
  }
}
