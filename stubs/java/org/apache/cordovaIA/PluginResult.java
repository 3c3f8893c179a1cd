/*
 * Stand-in for org.apache.cordovaIA.PluginResult (renamed Cordova-Android 3.x, not in the sources).
 */
package org.apache.cordovaIA;

/**
 * The outcome of a plugin action: a status and an optional message.
 */
public class PluginResult {
    final Status status;
    final String message;

    public PluginResult(Status status) {
        this(status, null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public enum Status {
        OK,
        ERROR
    }
}
