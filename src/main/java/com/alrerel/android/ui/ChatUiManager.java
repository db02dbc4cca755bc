/*
 * Holds the activity, a chat request, a service binder and a popup menu field for chat screen UI
 * work. It offers protected helpers that read drawables, colors and strings from the activity's
 * resources. destroy has an empty body.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.PopupWindow;

import com.alrerel.android.components.ServiceBinder;
import com.alrerel.android.model.Chat;

public class ChatUiManager {

    private PopupWindow mMenuPopup;
    private Activity mActivity;
    private Chat mChatRequest;

    private ServiceBinder mServiceBinder;

    public ChatUiManager(Activity activity, Chat req, ServiceBinder binder) {
        mActivity = activity;
        mChatRequest = req;
        mServiceBinder = binder;
    }

    /**
     * The single-argument Resources lookups apply no theme to the result.
     */
    protected Drawable getDrawable(int id) {
        return mActivity.getResources().getDrawable(id);
    }

    protected int getColor(int id) {
        return mActivity.getResources().getColor(id);
    }

    protected String getString(int id) {
        return mActivity.getResources().getString(id);
    }

    public void destroy() {

    }
}
