/*
 * Stand-in for org.apache.cordovaIA.CordovaPlugin (renamed Cordova-Android 3.x, not in the sources).
 */
package org.apache.cordovaIA;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A native feature that page JavaScript calls by action name.
 */
public class CordovaPlugin {
    /**
     * The activity side the plugin works with, set by whoever loads the plugin.
     */
    public CordovaInterface cordova;

    /**
     * Runs an action; the result goes back through callbackContext.
     *
     * @return false for an action this plugin does not know
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
