/*
 * Contract for screens that put their own items into the action bar.
 */
package com.alrerel.android.ui;

public interface ActionItemProvider {
    void provideActionBarItems();
}
