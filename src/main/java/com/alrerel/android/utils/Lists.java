/*
 * Wraps Guava's list factory: the varargs are copied in order into a new mutable ArrayList.
 */
package com.alrerel.android.utils;

import java.util.ArrayList;

/**
 * Guava-style list factory.
 */
public class Lists {

    @SafeVarargs
    public static <E> ArrayList<E> newArrayList(E... elements) {
        return com.google.common.collect.Lists.newArrayList(elements);
    }
}
