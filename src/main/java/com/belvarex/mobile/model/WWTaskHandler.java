/*
 * Android Handler carrying a synchronized dismissed flag that stays true once dismiss() sets it,
 * since nothing here clears it.
 */
package com.belvarex.mobile.model;

import android.os.Handler;

public class WWTaskHandler extends Handler {

    private boolean dismissed;

    public synchronized void dismiss() {
        this.dismissed = true;
    }

    public synchronized boolean isDismissed() {
        return this.dismissed;
    }
}
