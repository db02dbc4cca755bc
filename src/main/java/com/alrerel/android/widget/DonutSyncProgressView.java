/*
 * Adds nothing to DonutProgressView; only the one- and two-argument constructors are exposed, so
 * it draws and clamps exactly as the parent does.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The first-time sync progress ring (0-100) of AlrerelSyncingActivity.
 */
public class DonutSyncProgressView extends DonutProgressView {

    public DonutSyncProgressView(Context context) {
        super(context);
    }

    public DonutSyncProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
