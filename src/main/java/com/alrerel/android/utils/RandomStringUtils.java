/*
 * Builds strings of uniformly chosen characters from a fixed alphabet, drawing each index from one
 * shared SecureRandom.
 */
package com.alrerel.android.utils;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random strings for file names.
 */
public class RandomStringUtils {

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new SecureRandom();

    public static String randomAlphabetic(int count) {
        return random(count, LETTERS);
    }

    public static String randomAlphanumeric(int count) {
        return random(count, LETTERS + "0123456789");
    }

    /**
     * Each of the count positions picks chars.charAt(nextInt(length)); a count of 0 gives an empty
     * string, and a negative count makes the StringBuilder constructor throw.
     */
    private static String random(int count, String chars) {
        StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            builder.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return builder.toString();
    }
}
