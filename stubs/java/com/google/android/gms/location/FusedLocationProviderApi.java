/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Google Play services, not
 * served).
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The device's location from the best provider that has one.
 */
public interface FusedLocationProviderApi {

    /**
     * The last known location, or null when no provider has one.
     */
    Location getLastLocation(GoogleApiClient client);
}
