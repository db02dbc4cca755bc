/*
 * Unchecked exception that carries only a message.
 */
package com.alrerel.android.persist.db;

public class DBManagerNotInitializedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DBManagerNotInitializedException(String aMessage) {
        super(aMessage);
    }

}
