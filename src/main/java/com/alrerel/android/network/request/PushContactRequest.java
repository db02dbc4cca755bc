package com.alrerel.android.network.request;

/**
 * An element of PushContactsRequest's "contacts" list.
 */
public class PushContactRequest {
}
