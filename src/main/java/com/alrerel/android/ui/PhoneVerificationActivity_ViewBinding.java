/*
 * Binds the phone verification screen's views into a PhoneVerificationActivity and routes their
 * clicks to its methods, then undoes all of it in unbind(). The constructor looks up each view
 * under source, stores the typed views in the target's fields, and keeps each clicked view in a
 * private field so that unbind can detach its listener. unbind may run only once, because it
 * clears target at the end and throws when target is already null.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class PhoneVerificationActivity_ViewBinding<T extends PhoneVerificationActivity> implements Unbinder {
  /**
   * Set by the constructor and cleared last by unbind; a null value means the bindings were
   * already released.
   */
  protected T target;

  /**
   * Each of these view fields holds a view that received a click listener, kept only so that
   * unbind can remove that listener again.
   */
  private View view2131821031;

  private View view2131821027;

  private View view2131821028;

  private View view2131821029;

  private View view2131821030;

  private View view2131821171;

  @UiThread
  public PhoneVerificationActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The required lookups throw when the id is absent from source, so every field bound this way
    // is non-null after construction.
    target.mPinBox = Utils.findRequiredViewAsType(source, R.id.control_input, "field 'mPinBox'", EditText.class);
    // The resend_pin view serves both as the mResendPinText field and as the click source for
    // resendPinClick, so it is looked up once and cast separately.
    view = Utils.findRequiredView(source, R.id.resend_pin, "field 'mResendPinText' and method 'resendPinClick'");
    target.mResendPinText = Utils.castView(view, R.id.resend_pin, "field 'mResendPinText'", TextView.class);
    view2131821031 = view;
    // The debouncing listener suppresses rapid repeat clicks, and each listener casts the clicked
    // view back to the parameter type the target method expects.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resendPinClick(Utils.<TextView>castParam(p0, "doClick", 0, "resendPinClick", 0));
      }
    });
    // An optional lookup, so a layout without progress_bar leaves mProgress null instead of
    // failing.
    target.mProgress = Utils.findOptionalViewAsType(source, R.id.progress_bar, "field 'mProgress'", ProgressBar.class);
    // The four circle views first, second, third and fourth all route their clicks to the same
    // focusOnEditText method.
    view = Utils.findRequiredView(source, R.id.first, "method 'focusOnEditText'");
    view2131821027 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.focusOnEditText(Utils.<ImageView>castParam(p0, "doClick", 0, "focusOnEditText", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.second, "method 'focusOnEditText'");
    view2131821028 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.focusOnEditText(Utils.<ImageView>castParam(p0, "doClick", 0, "focusOnEditText", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.third, "method 'focusOnEditText'");
    view2131821029 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.focusOnEditText(Utils.<ImageView>castParam(p0, "doClick", 0, "focusOnEditText", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.fourth, "method 'focusOnEditText'");
    view2131821030 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.focusOnEditText(Utils.<ImageView>castParam(p0, "doClick", 0, "focusOnEditText", 0));
      }
    });
    // This is looked up without the required check. view2131821171 stays null when
    // calling is absent, and unbind() relies on that.
    view = source.findViewById(R.id.calling);
    if (view != null) {
      view2131821171 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.makeCall(Utils.<Button>castParam(p0, "doClick", 0, "makeCall", 0));
        }
      });
    }
    // The list order is first, second, third, fourth, so index 0 is the first circle; these are
    // the same views that already carry focusOnEditText listeners.
    target.mCircles = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.first, "field 'mCircles'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.second, "field 'mCircles'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.third, "field 'mCircles'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.fourth, "field 'mCircles'", ImageView.class));
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Rejects a second call, since target is nulled at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mPinBox = null;
    target.mResendPinText = null;
    target.mProgress = null;
    target.mCircles = null;

    // These five views came from required lookups in the constructor, so they are dereferenced
    // without a null check.
    view2131821031.setOnClickListener(null);
    view2131821031 = null;
    view2131821027.setOnClickListener(null);
    view2131821027 = null;
    view2131821028.setOnClickListener(null);
    view2131821028 = null;
    view2131821029.setOnClickListener(null);
    view2131821029 = null;
    view2131821030.setOnClickListener(null);
    view2131821030 = null;
    if (view2131821171 != null) {
      view2131821171.setOnClickListener(null);
      view2131821171 = null;
    }

    // Cleared last so that the check at the top rejects any repeated unbind.
    this.target = null;
  }
}
