/*
 * Serializable request model carrying only a conversation uuid.
 */
package com.alrerel.android.network.request;

import java.io.Serializable;

public class Conversation  implements Serializable{

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    String uuid;

}
