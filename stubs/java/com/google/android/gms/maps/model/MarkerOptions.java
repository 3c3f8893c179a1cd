/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps for Android, not
 * served).
 */
package com.google.android.gms.maps.model;

/**
 * What a marker added to a map looks like and where it stands.
 */
public final class MarkerOptions {
    BitmapDescriptor icon;
    LatLng position;
    String title;
    String snippet;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }
}
