/*
 * Looks up the views of a contact-details screen inside a given root view, stores them in the
 * target activity's fields and attaches click listeners that forward taps to the activity's
 * handlers. The constructor does all the binding at once. unbind reverses it by nulling the
 * target's fields, detaching each stored listener and dropping the target, so a second unbind
 * fails.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;
import com.alrerel.android.widget.AvatarIcon;

public class ContactDetailsActivity_ViewBinding<T extends ContactDetailsActivity> implements Unbinder {
  /**
   * Set in the constructor and nulled at the end of unbind; null marks the bindings as already
   * released.
   */
  protected T target;

  /**
   * The five clickable views are held only so unbind can remove their listeners; the notification
   * layout has no target field at all, so this is its only reference.
   */
  private View actionChatView;

  private View secretChatView;

  private View emailView;

  private View mobileNumberView;

  private View notificationSoundView;

  @UiThread
  public ContactDetailsActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'mAvatar'", AvatarIcon.class);
    // A view that is both a field and a click target is looked up once as a plain View, cast for
    // the field, stored for unbind, then given its listener.
    view = Utils.findRequiredView(source, R.id.action_chat, "field 'mActionChat' and method 'onChat'");
    target.mActionChat = Utils.castView(view, R.id.action_chat, "field 'mActionChat'", ImageView.class);
    actionChatView = view;
    // The debouncing listener drops rapid repeat taps before calling doClick with the tapped view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam converts the tapped view to ImageView for onChat's parameter and fails with a
        // message naming onChat if the type differs.
        target.onChat(Utils.<ImageView>castParam(p0, "doClick", 0, "onChat", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.secret_chat, "field 'mSecretChat' and method 'onSecretChat'");
    target.mSecretChat = Utils.castView(view, R.id.secret_chat, "field 'mSecretChat'", ImageView.class);
    secretChatView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSecretChat(Utils.<ImageView>castParam(p0, "doClick", 0, "onSecretChat", 0));
      }
    });
    target.mFullName = Utils.findRequiredViewAsType(source, R.id.full_name, "field 'mFullName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.email, "field 'mEmail' and method 'openEmailClient'");
    target.mEmail = Utils.castView(view, R.id.email, "field 'mEmail'", TextView.class);
    emailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // openEmailClient takes no argument, so the tapped view is not passed on.
        target.openEmailClient();
      }
    });
    target.tvPosition = Utils.findRequiredViewAsType(source, R.id.position, "field 'tvPosition'", TextView.class);
    view = Utils.findRequiredView(source, R.id.mobile_number, "field 'mMobileNumber' and method 'makeCall'");
    target.mMobileNumber = Utils.castView(view, R.id.mobile_number, "field 'mMobileNumber'", TextView.class);
    mobileNumberView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.makeCall();
      }
    });
    target.mOfficeNumber = Utils.findRequiredViewAsType(source, R.id.office_number, "field 'mOfficeNumber'", TextView.class);
    target.mWorkPlace = Utils.findRequiredViewAsType(source, R.id.work_place, "field 'mWorkPlace'", TextView.class);
    target.mInviteButton = Utils.findRequiredViewAsType(source, R.id.invite_contacts, "field 'mInviteButton'", Button.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mNotificationToneName = Utils.findRequiredViewAsType(source, R.id.tvNotificationName, "field 'mNotificationToneName'", TextView.class);
    // The notification layout gets only a click handler; changeSound receives it cast to
    // RelativeLayout.
    view = Utils.findRequiredView(source, R.id.notificationLayout, "method 'changeSound'");
    notificationSoundView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeSound(Utils.<RelativeLayout>castParam(p0, "doClick", 0, "changeSound", 0));
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call throws because target was nulled at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mAvatar = null;
    target.mActionChat = null;
    target.mSecretChat = null;
    target.mFullName = null;
    target.mEmail = null;
    target.tvPosition = null;
    target.mMobileNumber = null;
    target.mOfficeNumber = null;
    target.mWorkPlace = null;
    target.mInviteButton = null;
    target.mProgressBar = null;
    target.mNotificationToneName = null;

    // Removing the listeners matters because each anonymous listener captures target, so the views
    // would otherwise keep the activity reachable.
    actionChatView.setOnClickListener(null);
    actionChatView = null;
    secretChatView.setOnClickListener(null);
    secretChatView = null;
    emailView.setOnClickListener(null);
    emailView = null;
    mobileNumberView.setOnClickListener(null);
    mobileNumberView = null;
    notificationSoundView.setOnClickListener(null);
    notificationSoundView = null;

    // Cleared last, so any later unbind trips the guard above.
    this.target = null;
  }
}
