package com.alrerel.android.network.request;

import java.io.Serializable;

/**
 * An element of SendMessageRequest's "messages" list.
 */
public class Message implements Serializable {
}
