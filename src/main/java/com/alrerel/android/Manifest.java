/*
 * Holds the fully qualified name of the app's C2D_MESSAGE permission as a string constant.
 */
package com.alrerel.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.alrerel.android.permission.C2D_MESSAGE";
    }
}
