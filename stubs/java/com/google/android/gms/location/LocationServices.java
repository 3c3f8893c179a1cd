/*
 * Stand-in for com.google.android.gms.location.LocationServices (Google Play services, not served):
 * hands on to Android's LocationManager, whose last known GPS or else network fix it gives.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The location service.
 */
public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            try {
                Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (SecurityException e) {
                // without the location permission there is no fix to give
                return null;
            } catch (IllegalArgumentException e) {
                // a device without that provider
                return null;
            }
        }
    };

    private LocationServices() {
    }
}
