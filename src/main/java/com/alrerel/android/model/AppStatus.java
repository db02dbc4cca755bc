/*
 * An immutable pair of display strings, set once in the constructor and read through two getters;
 * neither value is checked for null.
 */
package com.alrerel.android.model;

/**
 * One name/value row of the application status screen.
 */
public class AppStatus {

    private final String mStatusName;
    private final String mStatusValue;

    public AppStatus(String statusName, String statusValue) {
        mStatusName = statusName;
        mStatusValue = statusValue;
    }

    public String getStatusName() {
        return mStatusName;
    }

    public String getStatusValue() {
        return mStatusValue;
    }
}
