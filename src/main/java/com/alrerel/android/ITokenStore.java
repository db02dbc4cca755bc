/*
 * Abstracts string storage of tokens behind a get and set pair keyed by name.
 */
package com.alrerel.android;

public interface ITokenStore {
    public String get(String key);
    public void set(String key, String value);
}
