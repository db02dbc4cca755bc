/*
 * Marker event with no fields; its type alone is the signal.
 */
package com.alrerel.android.events;

public class RequestEndEvent {
}
