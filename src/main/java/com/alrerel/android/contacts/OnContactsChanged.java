/*
 * Declares one callback method that hands its listener a single boolean flag.
 */
package com.alrerel.android.contacts;

public interface OnContactsChanged {
    public void onContactChangedFlag(boolean flag);
}
