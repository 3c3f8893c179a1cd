/*
 * Stand-in for com.urbanairship.AirshipConfigOptions (Urban Airship push SDK 3.x, not served): push,
 * a plain stand-in.
 */
package com.urbanairship;

import android.content.Context;

/**
 * Settings the push service is started with.
 */
public class AirshipConfigOptions {
    /**
     * Whether the production push setup is used rather than the development one.
     */
    public boolean inProduction;

    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
