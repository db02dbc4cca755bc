/*
 * Shows one of two empty-state panels for a contacts list, either all contacts or company
 * contacts, and turns taps on its add and invite buttons into AddOrInviteContactEvent posts on the
 * default EventBus. Every constructor binds the views after inflating. They are unbound on detach
 * and bound again on the next attach, so the bound fields are null while the view is detached.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.alrerel.android.R;
import com.google.common.base.Optional;

import de.greenrobot.event.EventBus;

public class EmptyContactsView extends RelativeLayout {

    @BindView(R.id.empty_text)
    TextView mEmptyText;
    @BindView(R.id.all_contacts_empty_container)
    LinearLayout mAllContactsView;
    @BindView(R.id.company_contacts_empty_container)
    LinearLayout mCompanyContactsView;
    @BindView(R.id.no_matching_results)
    TextView noMatchingText;
    Unbinder unbinder;

    public EmptyContactsView(Context context) {
        super(context);
        init(context);
    }

    public EmptyContactsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EmptyContactsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.empty_contacts_view, this);
        unbinder = ButterKnife.bind(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebinds only after a detach has cleared unbinder; the first attach keeps the binding
        // made in init.
        if (unbinder == null) {
            unbinder = ButterKnife.bind(this);
        }
    }

    /**
     * Unbinding nulls every bound field, and unbind may run only once. The binder is dropped after
     * use and the views are bound again on the next attach.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    /**
     * Shows the all-contacts panel with the given message and hides the company panel.
     */
    public void showAllContactsEmptyView(CharSequence text) {
        mAllContactsView.setVisibility(VISIBLE);
        mCompanyContactsView.setVisibility(GONE);
        mEmptyText.setText(text);
    }

    /**
     * The company panel takes no message, and the no-matching-results text is hidden along with
     * the all-contacts panel.
     */
    public void showCompanyContactsEmptyView() {
        mAllContactsView.setVisibility(GONE);
        mCompanyContactsView.setVisibility(VISIBLE);
        if (noMatchingText != null) {
            noMatchingText.setVisibility(GONE);
        }

    }

    /**
     * Both buttons post the same event type, so subscribers tell them apart through getTarget.
     */
    @OnClick(R.id.add_coworker)
    public void onInviteColleagues(Button btn) {
        EventBus.getDefault().post(new AddOrInviteContactEvent(btn));
    }

    @OnClick(R.id.add_contact)
    public void onAddContact(Button btn) {
        EventBus.getDefault().post(new AddOrInviteContactEvent(btn));
    }

    /**
     * The class is inner rather than static, so getTarget can reach the outer view's context.
     */
    public class AddOrInviteContactEvent {
        Button mTarget;

        public AddOrInviteContactEvent(Button target) {
            mTarget = target;
        }

        public Button getTarget() {
            // Never returns null: when there is no target, it returns a new Button built on the
            // view's context.
            return Optional.fromNullable(mTarget).or(new Button(getContext()));
        }
    }
}
