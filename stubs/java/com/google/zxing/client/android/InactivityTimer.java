/*
 * Stand-in for com.google.zxing.client.android.InactivityTimer (the ZXing Android client, not
 * served): part of the camera stand-in, a plain one that never closes the scanner.
 */
package com.google.zxing.client.android;

import android.app.Activity;

/**
 * Would close a scanner left idle; on this host the scanner stays open.
 */
public final class InactivityTimer {

    public InactivityTimer(Activity activity) {
    }

    public void onActivity() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void shutdown() {
    }
}
