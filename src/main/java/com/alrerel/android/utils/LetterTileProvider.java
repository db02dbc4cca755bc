package com.alrerel.android.utils;

/**
 * Letter tiles for search results without an image; the bot adapters hold one but draw none yet.
 */
public class LetterTileProvider {
}
