/*
 * Holds a public, non-final static list of Emoji.Data entries for one emoji set.
 */
package com.alrerel.android.model;

import com.alrerel.android.utils.Lists;

import java.util.List;

public class EmojiBasic extends Emoji {
    public static List<Data> DATA = Lists.newArrayList();
}
