/*
 * Base for controllers that post request start and end events on a bus each subclass supplies, so
 * subscribers can track when a request begins and finishes.
 */
package com.alrerel.android.controllers;

import com.alrerel.android.events.RequestEndEvent;
import com.alrerel.android.events.RequestStartEvent;

import de.greenrobot.event.EventBus;

/**
 * Base class for all controllers
 */
public abstract class AbstractBaseController {
    /**
     * Must return a usable bus before any fire method is called, since every one of them posts to
     * it.
     */
    protected abstract EventBus getBus();

    public void fireStartEvent() {
        getBus().post(new RequestStartEvent());
    }

    public void fireStartEvent(String waitingMessage) {
        getBus().post(new RequestStartEvent(waitingMessage));
    }

    public void fireEndEvent() {
        getBus().post(new RequestEndEvent());
    }
}
