/*
 * Binds EmptySecretView's invite button and routes its debounced clicks to onInviteColleagues.
 * unbind clears the field and removes the listener, and it can run only once. One lookup serves
 * both the field and the click handler, and the stored view lets unbind remove the listener.
 */
package com.alrerel.android.widget;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class EmptySecretView_ViewBinding<T extends EmptySecretView> implements Unbinder {
  protected T target;

  private View inviteColleaguesView;

  @UiThread
  public EmptySecretView_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.invite_colleagues, "field 'mInviteButton' and method 'onInviteColleagues'");
    // castView checks that the found view is a Button before it is stored in the field.
    target.mInviteButton = Utils.castView(view, R.id.invite_colleagues, "field 'mInviteButton'", Button.class);
    inviteColleaguesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onInviteColleagues();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mInviteButton = null;

    inviteColleaguesView.setOnClickListener(null);
    inviteColleaguesView = null;

    this.target = null;
  }
}
