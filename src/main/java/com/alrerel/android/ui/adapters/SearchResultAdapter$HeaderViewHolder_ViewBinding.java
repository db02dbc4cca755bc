/*
 * Connects the three section header TextViews of the search results (messages, contacts,
 * conversations) to HeaderViewHolder. Each view is required by id and type. unbind nulls them and
 * the target, so a second unbind throws IllegalStateException.
 */
package com.alrerel.android.ui.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class SearchResultAdapter$HeaderViewHolder_ViewBinding<T extends SearchResultAdapter.HeaderViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public SearchResultAdapter$HeaderViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.tvHeaderMessages = Utils.findRequiredViewAsType(source, R.id.tvHeaderMessages, "field 'tvHeaderMessages'", TextView.class);
    target.tvHeaderContacts = Utils.findRequiredViewAsType(source, R.id.tvHeaderContacts, "field 'tvHeaderContacts'", TextView.class);
    target.tvHeaderConversations = Utils.findRequiredViewAsType(source, R.id.tvHeaderConversations, "field 'tvHeaderConversations'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tvHeaderMessages = null;
    target.tvHeaderContacts = null;
    target.tvHeaderConversations = null;

    this.target = null;
  }
}
