/*
 * Binds ContactCardFragment's mCardView to the contact_card view and fails if that view is missing
 * or is not a ContactCardView. unbind clears the field and then the target, so a second unbind
 * throws IllegalStateException.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;
import com.alrerel.android.widget.ContactCardView;

public class ContactCardFragment_ViewBinding<T extends ContactCardFragment> implements Unbinder {
  protected T target;

  @UiThread
  public ContactCardFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mCardView = Utils.findRequiredViewAsType(source, R.id.contact_card, "field 'mCardView'", ContactCardView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mCardView = null;

    this.target = null;
  }
}
