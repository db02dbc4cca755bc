/*
 * Adds mPosition and mAddEditPhotoText to the parent binding's views. Unbinding clears the
 * parent's bindings first and then these two fields.
 */
package com.alrerel.android.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.alrerel.android.R;

public class EditProfileActivity_ViewBinding<T extends EditProfileActivity> extends
    NewProfileActivity_ViewBinding<T> {
  @UiThread
  public EditProfileActivity_ViewBinding(T target, View source) {
    super(target, source);

    target.mPosition = Utils.findRequiredViewAsType(source, R.id.position, "field 'mPosition'", EditText.class);
    target.mAddEditPhotoText = Utils.findRequiredViewAsType(source, R.id.add_edit_photo_text, "field 'mAddEditPhotoText'", TextView.class);
  }

  @Override
  public void unbind() {
    // Kept locally because super.unbind sets this.target to null.
    T target = this.target;

    super.unbind();

    target.mPosition = null;
    target.mAddEditPhotoText = null;
  }
}
