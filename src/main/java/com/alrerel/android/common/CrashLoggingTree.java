/*
 * Declares a Timber HollowTree subclass that adds no members of its own.
 */
package com.alrerel.android.common;

import timber.log.Timber;

public class CrashLoggingTree extends Timber.HollowTree {
}
