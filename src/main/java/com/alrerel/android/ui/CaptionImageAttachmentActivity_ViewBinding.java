/*
 * Binds the image caption screen's two extra views on top of the parent caption binding. The
 * constructor lets the parent bind first, then looks up the thumbnail list and the image pager by
 * id. unbind lets the parent clear its views, then nulls these two.
 */
package com.alrerel.android.ui;

import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.Utils;

import com.alrerel.android.R;

public class CaptionImageAttachmentActivity_ViewBinding<T extends CaptionImageAttachmentActivity> extends CaptionAttachmentActivity_ViewBinding<T> {
  @UiThread
  public CaptionImageAttachmentActivity_ViewBinding(T target, View source) {
    super(target, source);

    // findRequiredViewAsType throws if the id is not in the layout or the view has another type.
    target.rvThumbnails = Utils.findRequiredViewAsType(source, R.id.rvThumbnails, "field 'rvThumbnails'", RecyclerView.class);
    target.vpImages = Utils.findRequiredViewAsType(source, R.id.vpImages, "field 'vpImages'", ViewPager.class);
  }

  @Override
  public void unbind() {
    T target = this.target;

    super.unbind();

    target.rvThumbnails = null;
    target.vpImages = null;
  }
}
