/*
 * Callback that receives the id of the attachment type the user picked.
 */
package com.alrerel.android.ui;

public interface AttachDialogListener {
    void onItemSelected(int id);
}
