/*
 * A ViewPager subclass with no behaviour of its own; both constructors only pass the context and
 * XML attributes to ViewPager.
 */
package com.alrerel.android.custom.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the tab screens.
 */
public class AlrerelPager extends ViewPager {

    public AlrerelPager(Context context) {
        super(context);
    }

    public AlrerelPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
