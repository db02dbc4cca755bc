/*
 * Wraps the Intent handed to its constructor and exposes it as the connection Intent; it holds no
 * other state.
 */
package com.alrerel.android.events;

import android.content.Intent;

public class NetworkDownEvent {
    Intent mConnectionIntent;

    public NetworkDownEvent(Intent intent) {
        mConnectionIntent = intent;
    }

    public Intent getConnectionIntent() {
        return mConnectionIntent;
    }
}
