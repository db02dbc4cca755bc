/*
 * Single no-argument callback signalling that an over-scroll occurred.
 */
package com.alrerel.android.ui.listener;

public interface OverScrollListener {
    void overScrolled();
}
