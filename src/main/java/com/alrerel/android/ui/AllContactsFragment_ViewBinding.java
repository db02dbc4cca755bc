/*
 * Connects an AllContactsFragment to the views of its inflated layout. The constructor looks up
 * each required view by id and stores it in a fragment field. It also attaches debounced click
 * handlers that call the fragment's invite, create-group and discover methods. The three clickable
 * views are kept here so that unbind can detach their listeners. unbind clears the fragment fields
 * and the handlers, and calling it a second time throws.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;
import com.alrerel.android.utils.SideSelector;
import com.alrerel.android.widget.ScrollableSwipeRefreshLayout;

/**
 * T may be any subclass of AllContactsFragment. target is cleared last in unbind, so a null target
 * marks bindings as already released.
 */
public class AllContactsFragment_ViewBinding<T extends AllContactsFragment> implements Unbinder {
  protected T target;

  private View inviteCoWorkersView;

  private View createGroupContainerView;

  private View discoverCoWorkersView;

  @UiThread
  public AllContactsFragment_ViewBinding(final T target, View source) {
    this.target = target;

    // Each lookup fails if source has no view with the id, and the quoted text names the field in
    // that failure. The typed variant also checks the view's class.
    target.mSideSelector = Utils.findRequiredViewAsType(source, R.id.side_selector, "field 'mSideSelector'", SideSelector.class);
    target.mProgressLayout = Utils.findRequiredViewAsType(source, R.id.progress_container, "field 'mProgressLayout'", LinearLayout.class);
    target.mFrameLayout = Utils.findRequiredViewAsType(source, R.id.list_container, "field 'mFrameLayout'", FrameLayout.class);
    target.mProgressText = Utils.findRequiredViewAsType(source, R.id.progress_text, "field 'mProgressText'", TextView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe, "field 'mSwipeRefreshLayout'", ScrollableSwipeRefreshLayout.class);
    target.mButtonContainer = Utils.findRequiredViewAsType(source, R.id.button_container, "field 'mButtonContainer'", RelativeLayout.class);
    // Bound as a plain View, so no class check is made for this field.
    target.mDontSeeTextView = Utils.findRequiredView(source, R.id.invite_coworkers_container, "field 'mDontSeeTextView'");
    target.mDiscoverCoWorkers = Utils.findRequiredView(source, R.id.discover_coworkers_container, "field 'mDiscoverCoWorkers'");
    // One lookup serves both the field and the click method, so the description names both.
    View view = Utils.findRequiredView(source, R.id.invite_coworkers, "field 'mInviteCoWorkers' and method 'inviteCompanyContacts'");
    target.mInviteCoWorkers = Utils.castView(view, R.id.invite_coworkers, "field 'mInviteCoWorkers'", Button.class);
    inviteCoWorkersView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.inviteCompanyContacts();
      }
    });
    view = Utils.findRequiredView(source, R.id.createGroupContainer, "field 'mCreateGroupContainer' and method 'createGroup'");
    target.mCreateGroupContainer = Utils.castView(view, R.id.createGroupContainer, "field 'mCreateGroupContainer'", RelativeLayout.class);
    createGroupContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.createGroup();
      }
    });
    // Only the click handler is bound here, so this reference is the only handle for clearing it.
    view = Utils.findRequiredView(source, R.id.discover_coworkers_container, "method 'displayCompanyContacts'");
    discoverCoWorkersView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.displayCompanyContacts();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran, so a second call stops here before touching listener
    // views that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mSideSelector = null;
    target.mProgressLayout = null;
    target.mFrameLayout = null;
    target.mProgressText = null;
    target.mSwipeRefreshLayout = null;
    target.mButtonContainer = null;
    target.mDontSeeTextView = null;
    target.mDiscoverCoWorkers = null;
    target.mInviteCoWorkers = null;
    target.mCreateGroupContainer = null;

    // The anonymous handlers capture target, so removing them stops the views from keeping the
    // fragment reachable.
    inviteCoWorkersView.setOnClickListener(null);
    inviteCoWorkersView = null;
    createGroupContainerView.setOnClickListener(null);
    createGroupContainerView = null;
    discoverCoWorkersView.setOnClickListener(null);
    discoverCoWorkersView = null;

    // Cleared last so the guard above rejects any later call.
    this.target = null;
  }
}
