/*
 * Carries a boxed Long contact id, so the id may be null, with no setter.
 */
package com.alrerel.android.events;

public class AttachContactEvent {
    private Long alrerelContactId;

    public AttachContactEvent(Long alrerelId) {
        this.alrerelContactId = alrerelId;
    }

    public Long getAlrerelContactId() {
        return alrerelContactId;
    }
}
