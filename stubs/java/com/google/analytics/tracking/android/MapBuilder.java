/*
 * Stand-in for com.google.analytics.tracking.android.MapBuilder (Google Analytics for Android v3,
 * not served): analytics, a plain stand-in.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the parameters of a hit.
 */
public class MapBuilder {
    private final Map<String, String> params = new HashMap<String, String>();

    private MapBuilder() {
    }

    /**
     * A timing hit: how long something of the category took, in milliseconds.
     */
    public static MapBuilder createTiming(String category, Long intervalInMillis, String name, String label) {
        MapBuilder builder = new MapBuilder();
        builder.params.put("category", category);
        builder.params.put("interval", String.valueOf(intervalInMillis));
        builder.params.put("name", name);
        builder.params.put("label", label);
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(params);
    }
}
