/*
 * Carries a state code and a type code as plain ints meant to come from the constants below; the
 * constructor does not check that a passed value is one of them.
 */
package com.alrerel.android.events;

public class HistoryRestoreEvent {


    /**
     * State codes; compare getState() against these constants.
     */
    public static final int STATE_PREPARING = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_COMPLETE = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_FAILED = 3;

    /**
     * TYPE_BOTH is -1, so it cannot collide with the positive single-type codes 1 and 2.
     */
    public static final int TYPE_BOTH = -1;
    public static final int TYPE_MESSAGES = 1;
    public static final int TYPE_BROADCAST_CARDS = 2;


    private int state;
    private int type;

    public HistoryRestoreEvent(int state,int type) {
        this.state = state;
        this.type = type;
    }


    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }
}
