/*
 * Maps keys to debouncers, so callers that share a key share one pending runnable.
 */
package com.alrerel.android.utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One DebounceExecutor per key, made on first use.
 */
public class DebouncerStore<K> {

    private final ConcurrentHashMap<K, DebounceExecutor> mExecutors = new ConcurrentHashMap<>();

    public DebounceExecutor registerOrGetDebouncer(K key) {
        DebounceExecutor executor = mExecutors.get(key);
        if (executor == null) {
            // If another thread won the race, putIfAbsent keeps its executor and the re-read
            // returns that one, so each key ends with a single executor.
            mExecutors.putIfAbsent(key, new DebounceExecutor());
            executor = mExecutors.get(key);
        }
        return executor;
    }
}
