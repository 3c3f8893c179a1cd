/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps for Android, not
 * served).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * An image for a marker.
 */
public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
