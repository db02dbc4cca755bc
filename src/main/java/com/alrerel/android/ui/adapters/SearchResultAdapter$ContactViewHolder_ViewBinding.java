/*
 * Connects a contact search row's views to the ContactViewHolder fields and later releases them.
 * The constructor finds seven views in the row by id, checks each against its field's type, and
 * fails with an exception naming the field if a view is missing or of another type. unbind nulls
 * every field and then the target, so a second unbind throws IllegalStateException. A subclass
 * that overrides unbind must call it, as @CallSuper marks.
 */
package com.alrerel.android.ui.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;
import com.alrerel.android.widget.AvatarIcon;

public class SearchResultAdapter$ContactViewHolder_ViewBinding<T extends SearchResultAdapter.ContactViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public SearchResultAdapter$ContactViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.avatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatar'", AvatarIcon.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.full_name, "field 'name'", TextView.class);
    target.contactSource = Utils.findRequiredViewAsType(source, R.id.contact_source, "field 'contactSource'", TextView.class);
    target.mAlrerelRegUserView = Utils.findRequiredViewAsType(source, R.id.alrerel_user, "field 'mAlrerelRegUserView'", ImageView.class);
    // The communication layout and the SMS and email buttons are required like the rest, so the
    // row layout must always contain them.
    target.mCommLayout = Utils.findRequiredViewAsType(source, R.id.communication_layout, "field 'mCommLayout'", LinearLayout.class);
    target.mSmsButton = Utils.findRequiredViewAsType(source, R.id.contact_sms, "field 'mSmsButton'", ImageView.class);
    target.mEmailButton = Utils.findRequiredViewAsType(source, R.id.contact_email, "field 'mEmailButton'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.avatar = null;
    target.name = null;
    target.contactSource = null;
    target.mAlrerelRegUserView = null;
    target.mCommLayout = null;
    target.mSmsButton = null;
    target.mEmailButton = null;

    this.target = null;
  }
}
