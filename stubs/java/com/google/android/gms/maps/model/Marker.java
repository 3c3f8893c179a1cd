/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Maps for Android, not served).
 */
package com.google.android.gms.maps.model;

/**
 * A marker on a map, as its options described it.
 */
public final class Marker {
    private final BitmapDescriptor icon;
    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(MarkerOptions options) {
        this.icon = options.icon;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
