/*
 * Connects SignupFragment's fields to views inside the given root and attaches click listeners
 * that call chooseCountryCode, signUp and onTermService. unbind reverses this by clearing the
 * fields and listeners, and it can run only once.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class SignupFragment_ViewBinding<T extends SignupFragment> implements Unbinder {
  protected T target;

  /**
   * These keep the clicked views so unbind can detach their listeners.
   */
  private View view2131821093;

  private View view2131821096;

  private View view2131820746;

  @UiThread
  public SignupFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // A missing required view makes the lookup fail with a message naming the field.
    target.mPhone = Utils.findRequiredViewAsType(source, R.id.phone_number, "field 'mPhone'", EditText.class);
    target.mPhonePrefix = Utils.findRequiredViewAsType(source, R.id.isd_code, "field 'mPhonePrefix'", TextView.class);
    // The country_code view is found once and used both as the mCountryPrefix field and as the
    // chooseCountryCode click target.
    view = Utils.findRequiredView(source, R.id.country_code, "field 'mCountryPrefix' and method 'chooseCountryCode'");
    target.mCountryPrefix = Utils.castView(view, R.id.country_code, "field 'mCountryPrefix'", TextView.class);
    view2131821093 = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, and castParam hands the clicked view
    // to chooseCountryCode as a TextView.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chooseCountryCode(Utils.<TextView>castParam(p0, "doClick", 0, "chooseCountryCode", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.signup_user, "method 'signUp'");
    view2131821096 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signUp(Utils.<Button>castParam(p0, "doClick", 0, "signUp", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.term_service, "method 'onTermService'");
    view2131820746 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTermService();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is cleared at the end, so a second unbind call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mPhone = null;
    target.mPhonePrefix = null;
    target.mCountryPrefix = null;

    view2131821093.setOnClickListener(null);
    view2131821093 = null;
    view2131821096.setOnClickListener(null);
    view2131821096 = null;
    view2131820746.setOnClickListener(null);
    view2131820746 = null;

    this.target = null;
  }
}
