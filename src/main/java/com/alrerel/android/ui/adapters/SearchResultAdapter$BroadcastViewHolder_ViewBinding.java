/*
 * Connects a broadcast search row's holder to its layout: the constructor finds six views by id in
 * source and assigns them to the holder's fields, and unbind() sets those same fields back to
 * null. The binding keeps the holder in target between those two calls, so unbind() can run only
 * once after construction.
 */
package com.alrerel.android.ui.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrerel.android.R;
import com.alrerel.android.widget.BroadcastSenderIcon;
import com.alrerel.android.widget.SecondaryTextView;
import com.alrerel.android.widget.TitleTextView;
import com.alrerel.android.widget.UnreadCountImageView;

public class SearchResultAdapter$BroadcastViewHolder_ViewBinding<T extends SearchResultAdapter.BroadcastViewHolder>
        implements Unbinder {
    /**
     * Holder whose fields are filled in; it becomes null after unbind(), which is how a cleared
     * binding is recognised.
     */
    protected T target;

    @UiThread
    public SearchResultAdapter$BroadcastViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing from source or the view is not of the given
        // class, and the quoted field name appears in that error.
        target.mAvatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'mAvatar'", BroadcastSenderIcon.class);
        target.mSenderTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mSenderTitle'", TitleTextView.class);
        target.mCardHeadline = Utils.findRequiredViewAsType(source, R.id.headline, "field 'mCardHeadline'", SecondaryTextView.class);
        target.mTime = Utils.findRequiredViewAsType(source, R.id.time, "field 'mTime'", TextView.class);
        target.mBcIcon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'mBcIcon'", ImageView.class);
        target.mUnreadCount = Utils.findRequiredViewAsType(source, R.id.unread_count, "field 'mUnreadCount'", UnreadCountImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind() fails here instead of clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mAvatar = null;
        target.mSenderTitle = null;
        target.mCardHeadline = null;
        target.mTime = null;
        target.mBcIcon = null;
        target.mUnreadCount = null;

        this.target = null;
    }
}
