/*
 * Three no-argument callbacks marking the start, success and failure of an invite.
 */
package com.alrerel.android.ui.interfaces;

public interface InviteAction {
    void before();

    void success();

    void failure();
}
