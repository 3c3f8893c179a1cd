/*
 * Stand-in for com.google.analytics.tracking.android.EasyTracker (Google Analytics for Android v3,
 * not served): analytics, a plain stand-in.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * The app's one tracker.
 */
public class EasyTracker extends Tracker {
    private static EasyTracker instance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }
}
