/*
 * Status and timestamp calls that both attachment views implement to show a message's delivery
 * state.
 */
package com.alrerel.android.widget.attachments;

public interface MessageStatusImpl {

    public void displaySendingStatus();

    public void displaySentStatus();

    public void displaySeenStatus();

    public void displayRetryStatus();

    public void displayTimeStamp();
}
