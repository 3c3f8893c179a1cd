/*
 * Stand-in for com.urbanairship.UAirship (Urban Airship push SDK 3.x, not served): push, a plain
 * stand-in; no push service is reached from this host.
 */
package com.urbanairship;

import android.app.Application;

/**
 * Starts the push service for the application.
 */
public class UAirship {

    private UAirship() {
    }

    public static void takeOff(Application application, AirshipConfigOptions options) {
    }
}
