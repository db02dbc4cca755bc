/*
 * Binds the fragment's search box and share panel by view id, and wires the share_contact view so
 * that clicks call onClickDone through a debouncing listener. unbind reverses all of it and clears
 * the target.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;
import com.alrerel.android.widget.ContactChipsTextView;

public class AlrerelContactFragment_ViewBinding<T extends AlrerelContactFragment> implements Unbinder {
  protected T target;

  private View shareContactView;

  @UiThread
  public AlrerelContactFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.mSearchBox = Utils.findRequiredViewAsType(source, R.id.search, "field 'mSearchBox'", ContactChipsTextView.class);
    target.mShareComposePanel = Utils.findRequiredViewAsType(source, R.id.share_compose_panel, "field 'mShareComposePanel'", RelativeLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.share_contact, "method 'onClickDone'");
    shareContactView = view;
    view .setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickDone();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call fails here, because target is nulled at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mSearchBox = null;
    target.mShareComposePanel = null;

    // Removing the listener drops the view's reference to the fragment.
    shareContactView.setOnClickListener(null);
    shareContactView = null;

    this.target = null;
  }
}
