/*
 * Holds a framework Fragment together with an int position, both set at construction; the Fragment
 * type is android.app, not the support-library one.
 */
package com.alrerel.android.events;

import android.app.Fragment;

public class CalendarEvent {
    Fragment mFragment;

    int mPosition;

    public CalendarEvent(Fragment fragment, int position) {
        mFragment = fragment;
        mPosition = position;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    public int getPosition() {
        return mPosition;
    }
}
