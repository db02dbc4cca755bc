/*
 * Maps presence codes to drawable resource ids in three styles (normal, secret and small), filled
 * once in a static block and never changed afterwards.
 */
package com.alrerel.android.model;

import com.alrerel.android.R;
import com.google.common.collect.Maps;

import java.util.HashMap;

public class PresenceIcons {

    private static HashMap<String, Integer> sPresenceMap = Maps.newHashMap();
    private static HashMap<String, Integer> sSecretPresenceMap = Maps.newHashMap();
    private static HashMap<String, Integer> sSmallPresenceMap = Maps.newHashMap();
    static {
        sPresenceMap.put("1", R.drawable.action_online);
        sPresenceMap.put("2", R.drawable.action_offline);

        sSecretPresenceMap.put("1", R.drawable.action_online_secret);
        sSecretPresenceMap.put("2", R.drawable.action_offline_secret);

        sSmallPresenceMap.put("1", R.drawable.action_online_small);
        sSmallPresenceMap.put("2", R.drawable.action_offline_small);
    }

    /**
     * "1" and "2" are the only keys. Any other code, including null, returns 0 instead of a
     * resource id, so callers must treat 0 as no icon.
     */
    public static int get(String code, boolean isSecret) {
        Integer drawableId = isSecret ? sSecretPresenceMap.get(code) : sPresenceMap.get(code);
        return drawableId == null ? 0 : drawableId;
    }

    public static int small(String code) {
        Integer drawableId = sSmallPresenceMap.get(code);
        return drawableId == null ? 0 : drawableId;
    }
}
