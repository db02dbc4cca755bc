package com.alrerel.android.ui.interfaces;

import android.app.Activity;

import com.alrerel.android.persist.db.bots.Bot;
import com.alrerel.android.pubnub.json.ModelMessage;
import com.alrerel.android.widget.InlineBotResponseWidget;

public interface MessageSendHandler {
    /**
     * Values passed to onStatusUpdate: STATUS_LOADING while the view starts or loads,
     * STATUS_LOADED once it is done.
     */
    public static final int STATUS_LOADING = 0;
    public static final int STATUS_LOADED = 1;

    /**
     * Sends a text message.
     *
     * @param text
     * @param trullytextOrigin
     * @param bot
     */
    void sendMessage(final String text, final String trullytextOrigin, final InlineBotResponseWidget.BOT bot);

    /**
     * Sends a message using the given imageURL and contentType.
     *
     * @param imageURL
     * @param contentType
     * @param bot
     */
    void sendMessageWithContentType(final String imageURL, final String contentType, final InlineBotResponseWidget.BOT bot);


    void onBotActionSelected(final Bot.BotAction botAction);


    void onBotSelected(final InlineBotResponseWidget.BOT defaultBot);

    <T extends ModelMessage.GenericAttachment> void sendLinkMessage(T attachment);

    /**
     * This method will notify if view is going into starting/loading state.
     */
    void onStatusUpdate(int status);

    Activity getActivity();

    /**
     * True hides the send button and false shows it again.
     */
    void hideSendButton(boolean hide);
}
