/*
 * Shows a dialog that asks the user to confirm leaving the conversation whose id is passed in the
 * "convUuid" argument. The leave button calls the API's leaveConversation. On success it removes
 * the conversation from ConversationManager, shows a toast, returns to TabActivity and closes the
 * dialog. On failure it only shows a toast and closes. With no id it skips the network call and
 * behaves as if the leave had succeeded.
 */
package com.alrerel.android.ui;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.response.model.LeaveConversationResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LeaveConversationDialogFragment extends DialogFragment {

    private String mConvUuid;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().setCanceledOnTouchOutside(false);
        // A missing "convUuid" key leaves this null, which leaveConversation treats as nothing to
        // remove on the server.
        mConvUuid = getArguments().getString("convUuid");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.leave_conversation, container, false);
        // Binding attaches click listeners to the cancel and leave views, which then call
        // cancelDialog and leaveConversation.
        ButterKnife.bind(this, view);
        getDialog().setTitle(getResources().getString(R.string.leave_conv_title));
        return view;
    }

    @OnClick(R.id.cancel)
    public void cancelDialog() {
        dismiss();
    }

    @OnClick(R.id.leave)
    public void leaveConversation() {
        Toast.makeText(getActivity(), getResources().getString(R.string.removing_member_from_conv), Toast.LENGTH_SHORT).show();
        if (mConvUuid != null) {
            AlrerelApp.getApi().leaveConversation(mConvUuid, "Dummy", new Callback<LeaveConversationResponse>() {
                @Override
                public void success(LeaveConversationResponse leaveConversationResponse, Response response) {
                    // Local state is updated even when the fragment is detached, so the
                    // conversation is removed whatever happened to the dialog meanwhile.
                    ConversationManager.getInstance().leaveConversation(mConvUuid);
                    // The callback can arrive after the dialog is gone, and getActivity and
                    // getResources need the fragment attached, so all UI work is skipped
                    // otherwise.
                    if (isAdded()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.member_left_conv), Toast.LENGTH_SHORT).show();
                        openTabActivity();
                        dismiss();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (isAdded()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.member_not_left_conv), Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.member_left_conv), Toast.LENGTH_SHORT).show();
            openTabActivity();
            dismiss();
        }
    }

    private void openTabActivity() {
        Intent tabsActivity = new Intent(getActivity(), TabActivity.class);
        // CLEAR_TOP finishes any activities above an existing TabActivity in the task, so the user
        // lands back on it rather than on a stacked copy.
        tabsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(tabsActivity);
    }
}
