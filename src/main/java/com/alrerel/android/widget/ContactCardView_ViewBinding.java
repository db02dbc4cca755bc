/*
 * Binds the six views of a contact card into ContactCardView's fields, routes clicks on the
 * say-hello button to its onHello handler, and undoes all of that in unbind. The say-hello view is
 * also kept here so unbind can detach its listener after the target's fields are cleared.
 */
package com.alrerel.android.widget;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class ContactCardView_ViewBinding<T extends ContactCardView> implements Unbinder {
  protected T target;

  private View sayHelloView;

  @UiThread
  public ContactCardView_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mContactName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'mContactName'", TextView.class);
    target.mContactSince = Utils.findRequiredViewAsType(source, R.id.user_using_since, "field 'mContactSince'", TextView.class);
    target.mContactPosition = Utils.findRequiredViewAsType(source, R.id.user_designation, "field 'mContactPosition'", TextView.class);
    view = Utils.findRequiredView(source, R.id.say_hello, "field 'mSayHello' and method 'onHello'");
    target.mSayHello = Utils.castView(view, R.id.say_hello, "field 'mSayHello'", Button.class);
    sayHelloView = view;
    // The debouncing listener drops a repeated click that arrives before the previous one is
    // dispatched, so a double tap sends one hello.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHello(Utils.<Button>castParam(p0, "doClick", 0, "onHello", 0));
      }
    });
    target.mHelloSent = Utils.findRequiredViewAsType(source, R.id.hello_sent, "field 'mHelloSent'", TextView.class);
    target.mProfilePic = Utils.findRequiredViewAsType(source, R.id.user_profile, "field 'mProfilePic'", AvatarIcon.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // unbind can run once. The target is nulled at the end, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mContactName = null;
    target.mContactSince = null;
    target.mContactPosition = null;
    target.mSayHello = null;
    target.mHelloSent = null;
    target.mProfilePic = null;

    sayHelloView.setOnClickListener(null);
    sayHelloView = null;

    this.target = null;
  }
}
