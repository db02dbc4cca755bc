/*
 * Base list fragment with a progress state that binds ButterKnife views on every inflate and asks
 * for action bar items on resume and whenever it becomes the visible page. When it stops being the
 * visible page it calls hideKeyBoard. provideActionBarItems and hideKeyBoard are empty hooks for
 * subclasses, and shouldReload returns -1. Three helpers open QuickContactActivity with an id and
 * a type of "conversation", "contact" or "broadcast", and log the item's name if that fails.
 */
package com.alrerel.android.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.utils.LogUtils;
import com.devspark.progressfragment.ProgressListFragment;

public abstract class AbstractProgressListFragment extends ProgressListFragment implements ActionItemProvider, Relodable {

    public View inflateLayout(int resource, ViewGroup container) {
        // By default the view is not attached, so the caller or the fragment framework adds it to
        // the container.
        return inflateLayout(resource, container, false);
    }

    public View inflateLayout(int resource, ViewGroup container, boolean attachToRoot) {
        final View view = LayoutInflater.from(getActivity()).inflate(resource, container, attachToRoot);
        // Binding runs on every inflate, so the subclass's bound fields refer to views of the most
        // recently inflated layout.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Pagers call this as the fragment's page becomes current or stops being current, in
        // addition to the onResume path below.
        if (isVisibleToUser) {
            provideActionBarItems();
        } else {
            hideKeyBoard();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        provideActionBarItems();
    }

    @Override
    public void provideActionBarItems() {

    }

    public void hideKeyBoard() {

    }

    @Override
    public int shouldReload() {
        return -1;
    }

    protected void showAvatarPreview(Conversation conversation) {
        try {

            // Unlike the other two helpers, this one starts the activity from the fragment. Any
            // exception while building or starting the intent is logged together with the
            // conversation name.
            Intent intent = new Intent(getActivity(), QuickContactActivity.class);
            intent.putExtra("id", conversation.getId());
            intent.putExtra("type", "conversation");
            startActivity(intent);

        } catch (Exception e) {
            LogUtils.crashlyticsLog("APLF", "Conversation: " + conversation.getConvName());
            LogUtils.crashlyticsLog(e);
        }
    }

    protected void showContactAvatarPreview(AlrerelContact contact) {
        try {

            long contact_id = contact.getId();


            Intent intent = new Intent(getActivity(), QuickContactActivity.class);
            intent.putExtra("id", contact_id);
            intent.putExtra("type", "contact");
            getActivity().startActivity(intent);

        } catch (Exception e) {
            LogUtils.crashlyticsLog("APLF", "Contact: " + contact.getDisplayName());
            LogUtils.crashlyticsLog(e);
        }
    }

    protected void showAvatarPreview(BroadcastSender sender) {
        try {

            long broadcast_sender_id = sender.getId();


            Intent intent = new Intent(getActivity(), QuickContactActivity.class);
            intent.putExtra("id", broadcast_sender_id);
            intent.putExtra("type", "broadcast");
            getActivity().startActivity(intent);

        } catch (Exception e) {
            LogUtils.crashlyticsLog("APLF", "Broadcast Sender: " + sender.getDisplayName());
            LogUtils.crashlyticsLog(e);
        }
    }
}
