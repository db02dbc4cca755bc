/*
 * A spinner entry whose id and title are fixed at construction, while the visibility flag can be
 * changed later through setVisibility, so the same instance can be marked and unmarked in place.
 */
package com.alrerel.android.model;

/**
 * An entry of the contacts navigation spinner; visibility marks the selected entry.
 */
public class SpinnerNavItem {

    private final int mId;
    private final String mTitle;
    private boolean mVisibility;

    public SpinnerNavItem(int id, String title, boolean visibility) {
        mId = id;
        mTitle = title;
        mVisibility = visibility;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isVisibility() {
        return mVisibility;
    }

    public void setVisibility(boolean visibility) {
        mVisibility = visibility;
    }
}
