/*
 * Callback for a sent message, passing the recipient contact and a string.
 */
package com.alrerel.android.ui;

import com.alrerel.android.persist.db.contacts.AlrerelContact;

public interface MessageDispatched {
	public void onMessageSent(AlrerelContact recipient, String tempData);
}
