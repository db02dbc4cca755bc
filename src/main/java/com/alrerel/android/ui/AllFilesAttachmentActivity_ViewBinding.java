/*
 * Connects AllFilesAttachmentActivity's annotated fields to its layout: the constructor finds the
 * list view, the empty-state layout and the loader layout by id and assigns them to the target,
 * failing if any is missing or of the wrong type. unbind sets those fields and the stored target
 * to null, so a second call throws IllegalStateException.
 */
package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class AllFilesAttachmentActivity_ViewBinding<T extends AllFilesAttachmentActivity> implements Unbinder {
  protected T target;

  @UiThread
  public AllFilesAttachmentActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mFileListView = Utils.findRequiredViewAsType(source, R.id.chat_listview, "field 'mFileListView'", ListView.class);
    target.mEmptyFileLayout = Utils.findRequiredViewAsType(source, R.id.empty_file_layout, "field 'mEmptyFileLayout'", RelativeLayout.class);
    target.mLoaderLayout = Utils.findRequiredViewAsType(source, R.id.loader_layout, "field 'mLoaderLayout'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mFileListView = null;
    target.mEmptyFileLayout = null;
    target.mLoaderLayout = null;

    this.target = null;
  }
}
