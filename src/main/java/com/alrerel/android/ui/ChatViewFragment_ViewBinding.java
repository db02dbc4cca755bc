/*
 * Wires the chat fragment's sync-history views. The constructor looks up the sync button, its
 * message panel, an image and a progress bar by id, and sends button clicks to the fragment's
 * syncHistoryNow. The button view is also kept in a field so unbind can remove its click listener.
 * unbind nulls every bound field, detaches the listener and drops the target, so a second call
 * throws.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class ChatViewFragment_ViewBinding<T extends ChatViewFragment> implements Unbinder {
  protected T target;

  /**
   * The same object as target.mSyncHistoryButton. It is kept here so unbind can still detach the
   * listener after that field is nulled.
   */
  private View syncHistoryButtonView;

  @UiThread
  public ChatViewFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // One lookup as a plain View serves both the Button field and the click binding. The message
    // text names both uses for the error case.
    view = Utils.findRequiredView(source, R.id.sync_message_history_btn, "field 'mSyncHistoryButton' and method 'syncHistoryNow'");
    target.mSyncHistoryButton = Utils.castView(view, R.id.sync_message_history_btn, "field 'mSyncHistoryButton'", Button.class);
    syncHistoryButtonView = view;
    // ButterKnife's debouncing listener ignores repeat clicks until the reset it posts to the main
    // thread has run.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam casts the clicked view to Button. The other arguments only name methods and
        // positions for its error message.
        target.syncHistoryNow(Utils.<Button>castParam(p0, "doClick", 0, "syncHistoryNow", 0));
      }
    });
    target.mSyncHistoryMessage = Utils.findRequiredViewAsType(source, R.id.sync_message_history, "field 'mSyncHistoryMessage'", RelativeLayout.class);
    target.ivSyncHistory = Utils.findRequiredViewAsType(source, R.id.ivSyncHistory, "field 'ivSyncHistory'", ImageView.class);
    target.pbSyncHistory = Utils.findRequiredViewAsType(source, R.id.pbSyncHistory, "field 'pbSyncHistory'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target also serves as the bound flag, since it becomes null only at the end of unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mSyncHistoryButton = null;
    target.mSyncHistoryMessage = null;
    target.ivSyncHistory = null;
    target.pbSyncHistory = null;

    syncHistoryButtonView.setOnClickListener(null);
    syncHistoryButtonView = null;

    this.target = null;
  }
}
