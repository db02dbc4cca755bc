/*
 * Gives every RecyclerView item a 4dp inset on each side, converted to pixels once at
 * construction; because the offsets of neighbours add up, two adjacent items end up 8dp apart and
 * outer items 4dp from the edge.
 */
package com.alrerel.android.ui.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alrerel.android.utils.Ui;

/**
 * Puts an even gap around every item of a grid.
 */
public class MarginDecoration extends RecyclerView.ItemDecoration {

    private final int mMargin;

    public MarginDecoration(Context context) {
        mMargin = (int) Ui.dp2px(4, context);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mMargin, mMargin, mMargin, mMargin);
    }
}
