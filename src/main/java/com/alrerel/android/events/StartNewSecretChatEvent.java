/*
 * Describes the start of a chat with recipients, an initial message text and an int expiresIn, all
 * stored as passed and read through getters.
 */
package com.alrerel.android.events;

import com.alrerel.android.persist.db.contacts.AlrerelContact;

import java.util.List;

public class StartNewSecretChatEvent {
    List<AlrerelContact> mRecipients;

    String mInitialMessage;

    /**
     * The only constructor sets this to true, and there is no setter.
     */
    boolean mSecret;

    /**
     * Stored as passed; no unit or range is enforced here.
     */
    int mExpiresIn;



    public StartNewSecretChatEvent(List<AlrerelContact> recipients, String message, int expiresIn) {
        mRecipients = recipients;
        mInitialMessage = message;
        mSecret = true;
        mExpiresIn = expiresIn;
    }

    public List<AlrerelContact> getRecipients() {
        return mRecipients;
    }

    public String getInitialMessage() {
        return mInitialMessage;
    }

    public boolean getSecret() {
        return mSecret;
    }

    public int getExpiresIn() {
        return mExpiresIn;
    }

}
