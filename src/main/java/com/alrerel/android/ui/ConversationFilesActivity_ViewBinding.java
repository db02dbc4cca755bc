/*
 * Connects ConversationFilesActivity's three view fields and its send button to views in a layout,
 * and undoes this in unbind. The constructor looks up each view by id with Utils.findRequired*,
 * which throws if a view is missing or of the wrong type. It wraps sendFileToConversation in a
 * DebouncingOnClickListener, which drops clicks that follow another in quick succession. unbind
 * nulls the fields, removes the click listener and clears target, so a second call throws
 * IllegalStateException.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class ConversationFilesActivity_ViewBinding<T extends ConversationFilesActivity> implements Unbinder {
  protected T target;

  /**
   * Holds the send button so unbind can remove its click listener.
   */
  private View view2131820915;

  @UiThread
  public ConversationFilesActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mFileListView = Utils.findRequiredViewAsType(source, R.id.chat_listview, "field 'mFileListView'", ListView.class);
    target.mEmptyFileLayout = Utils.findRequiredViewAsType(source, R.id.empty_file_layout, "field 'mEmptyFileLayout'", LinearLayout.class);
    target.mLoaderLayout = Utils.findRequiredViewAsType(source, R.id.loader_layout, "field 'mLoaderLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.send_file, "method 'sendFileToConversation'");
    view2131820915 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendFileToConversation();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mFileListView = null;
    target.mEmptyFileLayout = null;
    target.mLoaderLayout = null;

    view2131820915.setOnClickListener(null);
    view2131820915 = null;

    this.target = null;
  }
}
