/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesClient (Google Play services, not
 * served): the listener type its callers implement.
 */
package com.google.android.gms.common;

/**
 * A client of the services.
 */
public interface GooglePlayServicesClient {

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
