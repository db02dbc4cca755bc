/*
 * Unchecked exception with a message, so callers need not declare it.
 */
package com.alrerel.android.exceptions;

public class NoNetworkException extends RuntimeException {

    public NoNetworkException(String detailMessage) {
        super(detailMessage);
    }
}
