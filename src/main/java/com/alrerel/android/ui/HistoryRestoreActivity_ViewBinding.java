/*
 * Connects HistoryRestoreActivity's annotated fields and click methods to the views under a given
 * root. The constructor finds each view by id and assigns it, then wires the start and pause
 * buttons to startHistoryFetch and pauseHistory through debouncing listeners. unbind reverses all
 * of this and can run only once, because it clears the target and a second call finds it null and
 * throws.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class HistoryRestoreActivity_ViewBinding<T extends HistoryRestoreActivity> implements Unbinder {
  protected T target;

  /**
   * Keeps the start button so that unbind can detach its listener after the target's fields are
   * nulled.
   */
  private View view2131820732;

  /**
   * Keeps the pause button, for the same reason as the start button.
   */
  private View view2131820733;

  @UiThread
  public HistoryRestoreActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is absent under source or the view has another
    // type, and the description string names the field in that error.
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.tvMessage, "field 'tvMessage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btStartHistoryFetch, "field 'btnStartHistory' and method 'startHistoryFetch'");
    target.btnStartHistory = Utils.castView(view, R.id.btStartHistoryFetch, "field 'btnStartHistory'", Button.class);
    view2131820732 = view;
    // DebouncingOnClickListener drops a quick repeat click, so a double tap calls
    // startHistoryFetch once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startHistoryFetch();
      }
    });
    target.tvConvStartTime = Utils.findRequiredViewAsType(source, R.id.tvConvStartTime, "field 'tvConvStartTime'", TextView.class);
    target.tvConvEndTime = Utils.findRequiredViewAsType(source, R.id.tvConvEndTime, "field 'tvConvEndTime'", TextView.class);
    target.tvConvState = Utils.findRequiredViewAsType(source, R.id.tvConvState, "field 'tvConvState'", TextView.class);
    target.tvBCStartTime = Utils.findRequiredViewAsType(source, R.id.tvBroadcastStartTime, "field 'tvBCStartTime'", TextView.class);
    target.tvBCEndTime = Utils.findRequiredViewAsType(source, R.id.tvBroadcastEndTime, "field 'tvBCEndTime'", TextView.class);
    target.tvBCState = Utils.findRequiredViewAsType(source, R.id.tvBroadcastState, "field 'tvBCState'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btPauseHistoryFetch, "field 'btnPauseHistoryFetch' and method 'pauseHistory'");
    target.btnPauseHistoryFetch = Utils.castView(view, R.id.btPauseHistoryFetch, "field 'btnPauseHistoryFetch'", Button.class);
    view2131820733 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pauseHistory();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tvMessage = null;
    target.btnStartHistory = null;
    target.tvConvStartTime = null;
    target.tvConvEndTime = null;
    target.tvConvState = null;
    target.tvBCStartTime = null;
    target.tvBCEndTime = null;
    target.tvBCState = null;
    target.btnPauseHistoryFetch = null;

    // The listeners are cleared through the saved views because the target's button fields were
    // nulled just above.
    view2131820732.setOnClickListener(null);
    view2131820732 = null;
    view2131820733.setOnClickListener(null);
    view2131820733 = null;

    this.target = null;
  }
}
