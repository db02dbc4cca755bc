package com.alrerel.android.model;

/**
 * A section title row in a list that mixes headers with contacts and conversations.
 */
public class AdapterHeaderItem {

    private final String mTitle;

    public AdapterHeaderItem(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
