package com.dratanex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a map in insertion order, from single entries or from {key, value} pairs.
 */
public class MapBuilder<K, V> {

    private final Map<K, V> map = new LinkedHashMap<K, V>();

    public MapBuilder<K, V> put(K key, V value) {
        map.put(key, value);
        return this;
    }

    /**
     * Each pair is a two-element array: {key, value}.
     */
    @SuppressWarnings("unchecked")
    public MapBuilder<K, V> put(Object[]... pairs) {
        for (Object[] pair : pairs) {
            map.put((K) pair[0], (V) pair[1]);
        }
        return this;
    }

    public Map<K, V> toMap() {
        return map;
    }

    public static <V> Map<String, V> build(String key, V value) {
        return new MapBuilder<String, V>().put(key, value).toMap();
    }

    public static <K, V> Map<K, V> build(Object[]... pairs) {
        return new MapBuilder<K, V>().put(pairs).toMap();
    }
}
