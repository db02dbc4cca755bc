/*
 * Carries no data; its type alone signals a time-zone change.
 */
package com.alrerel.android.events.conversation;

public class TimeZoneChangedEvent {
}
