// Stand-in for Google Cast's MediaMetadata (Play services, not served by a registry): typed
// key/value metadata of a media item. Well-known keys have a fixed type; other keys have none.
package com.google.android.gms.cast;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MediaMetadata {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_STRING = 1;
    public static final int TYPE_INT = 2;

    public static final String KEY_TITLE = "title";
    public static final String KEY_EPISODE_NUMBER = "episodeNumber";

    private static final Map<String, Integer> KEY_TYPES = new HashMap<>();

    static {
        KEY_TYPES.put(KEY_TITLE, TYPE_STRING);
        KEY_TYPES.put(KEY_EPISODE_NUMBER, TYPE_INT);
    }

    private final Map<String, Object> values = new LinkedHashMap<>();

    public static int getTypeForKey(String key) {
        Integer type = KEY_TYPES.get(key);
        return type == null ? TYPE_NONE : type;
    }

    public Set<String> keySet() { return values.keySet(); }

    public void putString(String key, String value) { values.put(key, value); }

    public void putInt(String key, int value) { values.put(key, value); }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }
}
