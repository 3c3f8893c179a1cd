/*
 * Stand-in for com.urbanairship.push.PushManager (Urban Airship push SDK 3.x, not served): push, a
 * plain stand-in that never throws; no push arrives on this host, so only the settings are kept.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;

/**
 * Turns push on and off and holds the push settings.
 */
public class PushManager {
    private static final PushManager instance = new PushManager();
    private final PushPreferences preferences = new PushPreferences();
    private Class<? extends BroadcastReceiver> intentReceiver;
    private BasicPushNotificationBuilder notificationBuilder;

    private PushManager() {
    }

    public static PushManager shared() {
        return instance;
    }

    public static void enablePush() {
        instance.preferences.pushEnabled = true;
    }

    public static void disablePush() {
        instance.preferences.pushEnabled = false;
    }

    public PushPreferences getPreferences() {
        return preferences;
    }

    /**
     * The receiver that opened and received pushes would be sent to.
     */
    public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
        this.intentReceiver = receiver;
    }

    public void setNotificationBuilder(BasicPushNotificationBuilder builder) {
        this.notificationBuilder = builder;
    }
}
