/*
 * Stand-in for com.google.analytics.tracking.android.Tracker (Google Analytics for Android v3, not
 * served): analytics, a plain stand-in that sends nothing.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

/**
 * Sends hits built with MapBuilder; here they are dropped.
 */
public class Tracker {

    Tracker() {
    }

    public void send(Map<String, String> params) {
    }
}
