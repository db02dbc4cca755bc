/*
 * String codes for a contact's presence state: default, online and offline.
 */
package com.alrerel.android.persist.db.contacts;

public interface Presence {
    String OFFLINE = "2";
    String ONLINE = "1";
    String DEFAULT = "0";
}
