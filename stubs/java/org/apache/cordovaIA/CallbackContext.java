/*
 * Stand-in for org.apache.cordovaIA.CallbackContext (renamed Cordova-Android 3.x, not in the
 * sources). This host has no JavaScript bridge, so the result is logged and kept.
 */
package org.apache.cordovaIA;

import android.util.Log;

/**
 * Where a plugin action sends its result; only the first result counts.
 */
public class CallbackContext {
    private PluginResult result;

    public synchronized void sendPluginResult(PluginResult pluginResult) {
        if (result == null) {
            result = pluginResult;
            Log.d("CallbackContext", pluginResult.status + (pluginResult.message == null ? "" : ": " + pluginResult.message));
        }
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
