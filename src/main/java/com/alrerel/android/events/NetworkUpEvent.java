/*
 * Wraps the Intent handed to its constructor and exposes it as the connection Intent; it holds no
 * other state.
 */
package com.alrerel.android.events;

import android.content.Intent;

public class NetworkUpEvent {
    Intent mConnectionIntent;

    public NetworkUpEvent(Intent intent) {
        mConnectionIntent = intent;
    }

    public Intent getConnectionIntent() {
        return mConnectionIntent;
    }
}
