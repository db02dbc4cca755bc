/*
 * Declares an empty public class with no fields or methods.
 */
package com.alrerel.android.location;

public class GooglePlaces {}
