/*
 * Replaces Filter.filter(query, listener) for Robolectric. performFiltering runs on a new thread,
 * while publishResults and the listener's callback are posted to the main looper. Results
 * therefore show only after a test runs that looper, for example through Device.idle or
 * Device.waitUntil.
 */
package com.alrerel.android;

import android.os.Handler;
import android.os.Looper;
import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Filters as a device does: performFiltering on a worker thread, its results published on the main thread. */
@Implements(Filter.class)
public class DeviceFilter {
    /**
     * FilterResults is a nested class, so it is loaded by name. Its Class can then serve as the
     * declared parameter type in the reflective publishResults call.
     */
    private static final Class<?> RESULTS = ReflectionHelpers.loadClass(Filter.class.getClassLoader(), "android.widget.Filter$FilterResults");

    @RealObject
    Filter mReal;

    @Implementation
    protected void filter(final CharSequence query, Filter.FilterListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final Object results = ReflectionHelpers.callInstanceMethod(mReal, "performFiltering",
                    ClassParameter.from(CharSequence.class, query));
            main.post(() -> {
                ReflectionHelpers.callInstanceMethod(mReal, "publishResults",
                        ClassParameter.from(CharSequence.class, query),
                        new ClassParameter<>(RESULTS, results));
                if (listener != null) {
                    // The listener gets -1 when performFiltering returned null. Otherwise it gets
                    // the results' count field.
                    listener.onFilterComplete(results == null ? -1 : ReflectionHelpers.<Integer>getField(results, "count"));
                }
            });
        }).start();
    }
}
