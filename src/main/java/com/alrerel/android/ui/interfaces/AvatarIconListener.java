/*
 * Click callback overloaded so a conversation, a broadcast sender or a contact each arrives
 * through its own onClick.
 */
package com.alrerel.android.ui.interfaces;

import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;

public interface AvatarIconListener {
    void onClick(Conversation conversation);
    void onClick(BroadcastSender sender);
    void onClick(AlrerelContact contact);
}
