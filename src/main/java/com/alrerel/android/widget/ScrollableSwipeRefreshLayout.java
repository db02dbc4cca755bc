package com.alrerel.android.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

/**
 * SwipeRefreshLayout whose list may sit anywhere below it (behind headers or empty views): the
 * pull starts only when the first AbsListView found can't scroll up any more.
 */
public class ScrollableSwipeRefreshLayout extends SwipeRefreshLayout {

    public ScrollableSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ScrollableSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        View list = findList(this);
        return list != null ? list.canScrollVertically(-1) : super.canChildScrollUp();
    }

    private static View findList(View view) {
        if (view instanceof AbsListView) {
            return view.getVisibility() == VISIBLE ? view : null;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
