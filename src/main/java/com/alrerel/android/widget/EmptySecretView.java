/*
 * Empty-state panel with one invite button. Tapping the button posts an InviteColleaguesEvent on
 * the default EventBus, and callers can change its text or show and hide it. The view binds its
 * button after inflating, unbinds on detach and binds again on the next attach.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.alrerel.android.R;

import de.greenrobot.event.EventBus;

public class EmptySecretView extends LinearLayout {

    @BindView(R.id.invite_colleagues)
    Button mInviteButton;
    Unbinder unbinder;

    public EmptySecretView(Context context) {
        super(context);
        init(context);
    }

    public EmptySecretView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EmptySecretView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Stacks the inflated content vertically.
        setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.empty_secret_view, this);
        unbinder = ButterKnife.bind(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebinds only when a detach has cleared unbinder; the first attach keeps the binding from
        // init.
        if (unbinder == null) {
            unbinder = ButterKnife.bind(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unbinding sets mInviteButton to null until the next attach binds it again. That is why
        // the button methods check it first.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    /**
     * rId is a string resource id.
     */
    public void changeButtonText(int rId) {
        if (mInviteButton != null) {
            mInviteButton.setText(rId);
        }
    }

    public void showInviteButton() {
        if (mInviteButton != null) {
            mInviteButton.setVisibility(VISIBLE);
        }
    }

    /**
     * INVISIBLE keeps the button's space in the layout, so the surrounding content does not shift.
     */
    public void hideInviteButton() {
        if (mInviteButton != null) {
            mInviteButton.setVisibility(INVISIBLE);
        }
    }

    @OnClick(R.id.invite_colleagues)
    public void onInviteColleagues() {
        EventBus.getDefault().post(new InviteColleaguesEvent());
    }

    /**
     * Carries no data; the event type alone signals the tap.
     */
    public static class InviteColleaguesEvent {}
}
