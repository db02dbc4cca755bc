package com.alrerel.android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class AdvancedStatsDetailsActivity$ViewHolder_ViewBinding<T extends AdvancedStatsDetailsActivity.ViewHolder> implements Unbinder {
    protected T target;

    @UiThread
    public AdvancedStatsDetailsActivity$ViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.tvKey = Utils.findRequiredViewAsType(source, R.id.tvKey, "field 'tvKey'", TextView.class);
        target.tvValue = Utils.findRequiredViewAsType(source, R.id.tvValue, "field 'tvValue'", TextView.class);
        target.tvExtra = Utils.findRequiredViewAsType(source, R.id.tvExtra, "field 'tvExtra'", TextView.class);
        target.tvExtra1 = Utils.findRequiredViewAsType(source, R.id.tvExtra1, "field 'tvExtra1'", TextView.class);
        target.ivRightArrow = Utils.findRequiredViewAsType(source, R.id.ivRightArrow, "field 'ivRightArrow'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.tvKey = null;
        target.tvValue = null;
        target.tvExtra = null;
        target.tvExtra1 = null;
        target.ivRightArrow = null;

        this.target = null;
    }
}
