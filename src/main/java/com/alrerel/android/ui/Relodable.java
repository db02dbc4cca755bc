/*
 * Declares one method through which an implementer reports its reload need as an int.
 */
package com.alrerel.android.ui;

public interface Relodable {

    int shouldReload();
}
