/*
 * Connects UserSettingsActivity to its layout. The constructor looks up each required view in the
 * source view, stores six of them in the activity's fields, and attaches debounced click listeners
 * that call the matching activity methods. Every view that gets a listener is also kept in a field
 * here so that unbind can detach it. unbind clears the activity's view fields, removes each
 * listener and drops the target, after which a second call throws.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;
import com.alrerel.android.widget.AvatarIcon;

public class UserSettingsActivity_ViewBinding<T extends UserSettingsActivity> implements Unbinder {
  /**
   * Null after unbind; the null is how a repeated unbind is detected.
   */
  protected T target;

  /**
   * Each of these fields holds a view that received a click listener, kept only so that unbind can
   * remove it.
   */
  private View view2131820736;

  private View view2131821197;

  private View view2131821190;

  private View view2131821191;

  private View view2131820960;

  private View view2131820746;

  private View view2131821195;

  private View view2131821194;

  private View view2131821192;

  /**
   * Utils.findRequiredView throws when the id is missing from source, so a layout lacking any of
   * these views fails here and not at first use.
   */
  @UiThread
  public UserSettingsActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mFullName = Utils.findRequiredViewAsType(source, R.id.full_name, "field 'mFullName'", TextView.class);
    target.mPhoneNumber = Utils.findRequiredViewAsType(source, R.id.phone_no, "field 'mPhoneNumber'", TextView.class);
    target.mEmail = Utils.findRequiredViewAsType(source, R.id.email, "field 'mEmail'", TextView.class);
    target.mOccupation = Utils.findRequiredViewAsType(source, R.id.occupation, "field 'mOccupation'", TextView.class);
    // The avatar is both a field and a click target, so it is found once, then cast, and the same
    // view gets the listener.
    view = Utils.findRequiredView(source, R.id.avatar, "field 'mAvatar' and method 'easterEgg'");
    target.mAvatar = Utils.castView(view, R.id.avatar, "field 'mAvatar'", AvatarIcon.class);
    view2131820736 = view;
    // DebouncingOnClickListener drops clicks that arrive before it re-enables itself after a
    // click, so a fast double tap calls easterEgg once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.easterEgg();
      }
    });
    view = Utils.findRequiredView(source, R.id.version, "field 'mVersion' and method 'displayAppStatus'");
    target.mVersion = Utils.castView(view, R.id.version, "field 'mVersion'", TextView.class);
    view2131821197 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.displayAppStatus();
      }
    });
    // Views bound only for a click are not stored in the activity; the string names the method for
    // the error message if the view is missing.
    view = Utils.findRequiredView(source, R.id.google_play_store, "method 'openGooglePlayStore'");
    view2131821190 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openGooglePlayStore();
      }
    });
    view = Utils.findRequiredView(source, R.id.feedback, "method 'openFeedBack'");
    view2131821191 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openFeedBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.invite_contacts, "method 'openInviteContacts'");
    view2131820960 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openInviteContacts();
      }
    });
    view = Utils.findRequiredView(source, R.id.term_service, "method 'openTermsOfService'");
    view2131820746 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openTermsOfService();
      }
    });
    view = Utils.findRequiredView(source, R.id.advanced_stats, "method 'showAdvancedStats'");
    view2131821195 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAdvancedStats();
      }
    });
    view = Utils.findRequiredView(source, R.id.media_setting, "method 'showMediaSettings'");
    view2131821194 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showMediaSettings();
      }
    });
    view = Utils.findRequiredView(source, R.id.notification_setting, "method 'openNotificationActivity'");
    view2131821192 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openNotificationActivity();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulls the activity's view references so the activity no longer holds the detached layout.
    target.mFullName = null;
    target.mPhoneNumber = null;
    target.mEmail = null;
    target.mOccupation = null;
    target.mAvatar = null;
    target.mVersion = null;

    // Listener removal uses the fields stored here because the activity has no field for most of
    // these views.
    view2131820736.setOnClickListener(null);
    view2131820736 = null;
    view2131821197.setOnClickListener(null);
    view2131821197 = null;
    view2131821190.setOnClickListener(null);
    view2131821190 = null;
    view2131821191.setOnClickListener(null);
    view2131821191 = null;
    view2131820960.setOnClickListener(null);
    view2131820960 = null;
    view2131820746.setOnClickListener(null);
    view2131820746 = null;
    view2131821195.setOnClickListener(null);
    view2131821195 = null;
    view2131821194.setOnClickListener(null);
    view2131821194 = null;
    view2131821192.setOnClickListener(null);
    view2131821192 = null;

    // Cleared last; this null is what the guard at the top checks.
    this.target = null;
  }
}
