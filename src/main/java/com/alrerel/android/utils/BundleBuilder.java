/*
 * Collects values into one Bundle through chained put calls, each of which returns the builder,
 * and hands the Bundle out with build().
 */
package com.alrerel.android.utils;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Builds a Bundle in one chained expression.
 */
public class BundleBuilder {

    /**
     * build() returns this same instance, so puts made after build() still change the Bundle
     * already handed out.
     */
    private final Bundle mBundle = new Bundle();

    /**
     * Shortcut for a Bundle with one entry: parcel("item", x) gives a Bundle holding x under
     * "item".
     */
    public static Bundle parcel(String key, Parcelable value) {
        return new BundleBuilder().putParcelable(key, value).build();
    }

    /**
     * A repeated key replaces the earlier value, as Bundle does.
     */
    public BundleBuilder putString(String key, String value) {
        mBundle.putString(key, value);
        return this;
    }

    public BundleBuilder putInt(String key, int value) {
        mBundle.putInt(key, value);
        return this;
    }

    public BundleBuilder putLong(String key, long value) {
        mBundle.putLong(key, value);
        return this;
    }

    public BundleBuilder putBoolean(String key, boolean value) {
        mBundle.putBoolean(key, value);
        return this;
    }

    public BundleBuilder putBundle(String key, Bundle value) {
        mBundle.putBundle(key, value);
        return this;
    }

    public BundleBuilder putParcelable(String key, Parcelable value) {
        mBundle.putParcelable(key, value);
        return this;
    }

    public BundleBuilder putParcelableArrayList(String key, ArrayList<? extends Parcelable> value) {
        mBundle.putParcelableArrayList(key, value);
        return this;
    }

    public Bundle build() {
        return mBundle;
    }
}
