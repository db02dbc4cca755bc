/*
 * Connects QuickContactActivity's view fields and click handlers to an inflated layout. The
 * constructor finds each required view in the source view, casts it into the target's field and
 * attaches debouncing click listeners that call the target's action methods, keeping the clicked
 * views in its own fields. unbind reverses this by clearing the target's fields, detaching every
 * listener it set and dropping the target, so it can succeed only once per binding.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class QuickContactActivity_ViewBinding<T extends QuickContactActivity> implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses null to detect a second call.
   */
  protected T target;

  /**
   * Click targets kept so unbind can remove their listeners; the profile image is both a bound
   * field and a click target.
   */
  private View viewProfileImage;

  private View viewChat;

  private View viewCall;

  private View viewInfo;

  private View viewOuter;

  @UiThread
  public QuickContactActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.ivProfileImage, "field 'ivProfileImage' and method 'onActionProfileImage'");
    target.ivProfileImage = Utils.castView(view, R.id.ivProfileImage, "field 'ivProfileImage'", ImageView.class);
    viewProfileImage = view;
    // Butter Knife's debouncing listener runs doClick only when no debounced click is pending and
    // re-enables on the next posted frame, so a burst of taps gives one call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionProfileImage();
      }
    });
    target.tvProfileName = Utils.findRequiredViewAsType(source, R.id.tvProfileName, "field 'tvProfileName'", TextView.class);
    target.layoutCall = Utils.findRequiredViewAsType(source, R.id.layoutCall, "field 'layoutCall'", RelativeLayout.class);
    target.layoutChat = Utils.findRequiredViewAsType(source, R.id.layoutChat, "field 'layoutChat'", RelativeLayout.class);
    target.layoutInfo = Utils.findRequiredViewAsType(source, R.id.layoutInfo, "field 'layoutInfo'", RelativeLayout.class);
    target.ivChat = Utils.findRequiredViewAsType(source, R.id.ivChat, "field 'ivChat'", ImageView.class);
    target.pBar = Utils.findRequiredViewAsType(source, R.id.pBar, "field 'pBar'", ProgressBar.class);
    // The click targets are kept here as well, to detach their listeners later.
    view = Utils.findRequiredView(source, R.id.layoutChat, "method 'onActionChat'");
    viewChat = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionChat();
      }
    });
    view = Utils.findRequiredView(source, R.id.layoutCall, "method 'onActionCall'");
    viewCall = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.layoutInfo, "method 'onActionInfo'");
    viewInfo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionInfo();
      }
    });
    // layoutParent gets only a click handler and no field, so taps on the surrounding layout reach
    // onClickOutside.
    view = Utils.findRequiredView(source, R.id.layoutParent, "method 'onClickOutside'");
    viewOuter = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickOutside();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind fails fast here instead of dereferencing the cleared view fields below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.ivProfileImage = null;
    target.tvProfileName = null;
    target.layoutCall = null;
    target.layoutChat = null;
    target.layoutInfo = null;
    target.ivChat = null;
    target.pBar = null;

    // Listeners are removed before the references are dropped, so the views stop holding listeners
    // that capture the activity.
    viewProfileImage.setOnClickListener(null);
    viewProfileImage = null;
    viewChat.setOnClickListener(null);
    viewChat = null;
    viewCall.setOnClickListener(null);
    viewCall = null;
    viewInfo.setOnClickListener(null);
    viewInfo = null;
    viewOuter.setOnClickListener(null);
    viewOuter = null;

    // Cleared last so the guard above rejects any later call.
    this.target = null;
  }
}
