/*
 * Declares an empty class with no fields or methods.
 */
package com.alrerel.android.pubnub.json;

public class PubnubMessage {
}
