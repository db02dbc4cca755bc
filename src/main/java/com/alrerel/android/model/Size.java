package com.alrerel.android.model;

/**
 * Pixel dimensions of an image.
 */
public class Size {

    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
