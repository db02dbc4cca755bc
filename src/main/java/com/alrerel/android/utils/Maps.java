/*
 * Forwards to Guava's map factories; every call returns a new empty mutable map, and the linked
 * one keeps insertion order when iterated.
 */
package com.alrerel.android.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Guava-style map factories.
 */
public class Maps {

    public static <K, V> HashMap<K, V> newHashMap() {
        return com.google.common.collect.Maps.newHashMap();
    }

    public static <K, V> LinkedHashMap<K, V> newLinkedHashMap() {
        return com.google.common.collect.Maps.newLinkedHashMap();
    }
}
