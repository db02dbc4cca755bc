/*
 * Chat screen for secret conversations, built on ChatActivity. The static open methods pack a Chat
 * into the start bundle, optionally with a share intent's action, type, extras and data. onCreate
 * derives the conversation id before the parent's setup. configureDisplayMode then shows either a
 * recipient picker or the chat view, and a StartNewSecretChatEvent switches to a one-to-one chat
 * and sends the first message. The service binder's token follows the conversation id, and a
 * secret message remover exists from onStart until onStop.
 */
package com.alrerel.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.events.StartNewSecretChatEvent;
import com.alrerel.android.model.Chat;
import com.alrerel.android.model.MessageData;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.receiver.SecretMessageRemover;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Ui;

import java.util.List;

import timber.log.Timber;

public class SecretChatActivity extends ChatActivity {

    Chat mChatConfig;
    SecretMessageRemover mMessageRemover;

    public static void open(Context context, Chat chatObj) {
        Ui.startActivity(context, SecretChatActivity.class, chatObj.toBundle());
    }

    public static void open(Context context, Chat chatObj, Intent shareIntent) {
        // Each share field stays null when the intent or that part of it is absent. All four keys
        // are written regardless, so the receiver reads null for missing parts.
        String shareType = null;
        String shareData = null;
        Bundle shareBundle = null;
        String shareAction = null;
        if (shareIntent != null) {
            if (shareIntent.getExtras() != null) {
                shareBundle = shareIntent.getExtras();
            }
            if (shareIntent.getType() != null) {
                shareType = shareIntent.getType();
            }
            if (shareIntent.getDataString() != null) {
                shareData = shareIntent.getDataString();
            }
            if (shareIntent.getAction() != null) {
                shareAction = shareIntent.getAction();
            }
        }
        Bundle bundle = chatObj.toBundle();
        bundle.putString("share_action", shareAction);
        bundle.putString("share_type", shareType);
        bundle.putBundle("share_bundle", shareBundle);
        bundle.putString("share_data", shareData);
        Ui.startActivity(context, SecretChatActivity.class, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A chat with no id and exactly one member uses that member's uuid as both conversation id
        // and chat id; otherwise getChatIdOrRandom supplies it. This is set before super.onCreate
        // runs.
        mChatConfig = Chat.fromParcel(getIntent());

        if (mChatConfig != null && TextUtils.isEmpty(mChatConfig.getChatId()) && mChatConfig.getMembers() != null &&
                mChatConfig.getMembers().size() == 1) {
            mConvUuid = mChatConfig.getMembers().get(0).getUuid();
            mChatConfig.setChatId(mConvUuid);
        } else {
            mConvUuid = mChatConfig.getChatIdOrRandom();
        }
        super.onCreate(savedInstanceState);
        initServiceBinder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        addBinderTokenifEmpty();

    }

    private void addBinderTokenifEmpty() {

        // Two seconds after each resume, the token change runs on the UI thread, and any exception
        // is logged rather than thrown.
        AlrerelApp.runOnUiThreadWithDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    getServiceBinder().changeToken(mConvUuid);
                } catch (Exception e) {
                    LogUtils.crashlyticsLog(e);
                }
            }
        }, 2000);
    }

    @Override
    protected void configureDisplayMode() {
        // Mode 100 shows the recipient list and mode 103 the chat view; any other mode shows no
        // fragment here.
        switch (mChatConfig.getDisplayMode()) {
            case 100:
                displayRecipientList();
                break;
            case 103:
                startSecretChat();
                break;
        }


    }

    @Override
    protected void onStart() {
        super.onStart();


        // Clears any pending notification with this fixed id when the screen becomes visible.
        Ui.cancelNotificationIfAny(this, 2111101274);
        // A new remover is created on every start and unregistered on stop, which ties its
        // lifetime to visibility.
        mMessageRemover = new SecretMessageRemover(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(mMessageRemover!=null) {
            mMessageRemover.unregister();
        }
    }

    private void displayRecipientList() {
        setTitle(mChatConfig.getTitle());

        showFragment(new SecretChatRecipientFragment());
    }

    private void startSecretChat() {
        setTitle(mChatConfig.getTitle());
        // The recipient is stored in a static field of ChatViewFragment before the fragment is
        // created.
        ChatViewFragment.mAlrerelContact = mChatConfig.getRecipient();
        showFragment(ChatViewFragment.newInstance( mChatConfig));
    }   public void onEventMainThread(StartNewSecretChatEvent event) {
        // Runs on the main thread. With exactly one recipient it points the binder at that
        // contact's uuid, sets the title, opens the chat view and sends the initial message using
        // the event's expiry. Any other recipient count only logs an error.
        Timber.d("Secret chat is called... About to create a secret conversation!!");
        List<AlrerelContact> recipients = event.getRecipients();
        String message = event.getInitialMessage();
        event.getSecret();
        int expiresIn = event.getExpiresIn();
        if (recipients.size() == 1) {
            AlrerelContact contact = recipients.get(0);
            mContact=contact;
            mConvUuid = contact.getUuid();
            mServiceBinder.changeToken(mConvUuid);
            String secretConvId = null;
            // Built with the contact's uuid as the conversation id, a null secret conversation id
            // and the event's expiresIn, and then tagged with the contact's layer id.
            MessageData msg = new MessageData(mConvUuid, message, "1-0-1", true,expiresIn,secretConvId);
            msg.setLayerId(contact.getLayerId());
            Timber.d("--- secret data : " + msg);
            setTitle(contact.getDisplayName());

            showFragment(ChatViewFragment.newInstance(mConvUuid, contact.getLayerId(), true, false,mContact, getConvId()));

            // The message is sent only after the chat fragment has been shown.
            mServiceBinder.sendChatMessage(msg);
        } else {
            Timber.e("No group conversation in Secret's case!!");
        }
    }
}
