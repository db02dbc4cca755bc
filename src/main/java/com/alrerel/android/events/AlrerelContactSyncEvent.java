/*
 * Carries one boolean, set in the constructor and with no setter, telling whether contacts were
 * synced.
 */
package com.alrerel.android.events;

public class AlrerelContactSyncEvent {
    boolean isAlrerelContactsSynced;

    public AlrerelContactSyncEvent(boolean isContactsSynced) {
        this.isAlrerelContactsSynced = isContactsSynced;
    }

    public boolean isAlrerelContactsSynced() {
        return isAlrerelContactsSynced;
    }
}
