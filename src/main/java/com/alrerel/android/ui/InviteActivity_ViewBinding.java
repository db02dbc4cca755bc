/*
 * Hooks four invite buttons under the given view to InviteActivity's inviteViaSms,
 * inviteViaWhatsapp, inviteViaOthers and inviteViaEmail, passing each the clicked view, through
 * debouncing listeners. No target fields are assigned. Each button view is kept only so that
 * unbind can remove its listener, and unbind throws if it runs twice.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class InviteActivity_ViewBinding<T extends InviteActivity> implements Unbinder {
  protected T target;

  /**
   * Each of these fields holds one button, because the target keeps no reference to it that unbind
   * could use.
   */
  private View view2131820738;

  private View view2131820740;

  private View view2131820741;

  private View view2131820739;

  @UiThread
  public InviteActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent, and the message names the method the button
    // was to call.
    view = Utils.findRequiredView(source, R.id.invite_via_sms, "method 'inviteViaSms'");
    view2131820738 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.inviteViaSms(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.invite_via_whatsapp, "method 'inviteViaWhatsapp'");
    view2131820740 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.inviteViaWhatsapp(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.invite_via_others, "method 'inviteViaOthers'");
    view2131820741 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.inviteViaOthers(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.invite_via_email, "method 'inviteViaEmail'");
    view2131820739 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.inviteViaEmail(p0);
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing the listeners drops the anonymous classes' hold on target, so the activity can be
    // released.
    view2131820738.setOnClickListener(null);
    view2131820738 = null;
    view2131820740.setOnClickListener(null);
    view2131820740 = null;
    view2131820741.setOnClickListener(null);
    view2131820741 = null;
    view2131820739.setOnClickListener(null);
    view2131820739 = null;

    this.target = null;
  }
}
