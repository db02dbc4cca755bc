/*
 * Connects a message search row's title, message and time views to MessageViewHolder. These are
 * the same three ids and types the conversation row binds. unbind nulls the fields and the target,
 * so a second call throws IllegalStateException.
 */
package com.alrerel.android.ui.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;
import com.alrerel.android.widget.SecondaryTextView;
import com.alrerel.android.widget.TitleTextView;

public class SearchResultAdapter$MessageViewHolder_ViewBinding<T extends SearchResultAdapter.MessageViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public SearchResultAdapter$MessageViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TitleTextView.class);
    target.mMessage = Utils.findRequiredViewAsType(source, R.id.message, "field 'mMessage'", SecondaryTextView.class);
    target.mTime = Utils.findRequiredViewAsType(source, R.id.time, "field 'mTime'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTitle = null;
    target.mMessage = null;
    target.mTime = null;

    this.target = null;
  }
}
