package org.apache.cordovaIA;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

/**
 * An interface between Cordova and the Activity that hosts the WebView.
 */
public interface CordovaInterface {
    /**
     * Get the Android activity.
     */
    public abstract Activity getActivity();

    /**
     * Called when a message is sent to plugin.
     *
     * @param id      The message id
     * @param data    The message data
     * @return Object or null
     */
    public abstract Object onMessage(String id, Object data);

    /**
     * Returns a shared thread pool that can be used for background tasks.
     */
    public abstract ExecutorService getThreadPool();

}
