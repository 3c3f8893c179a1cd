/*
 * Stand-in for com.urbanairship.push.BasicPushNotificationBuilder (Urban Airship push SDK 3.x, not
 * served): push, a plain stand-in.
 */
package com.urbanairship.push;

import android.app.Notification;

import java.util.Map;

/**
 * Turns a received push into the notification shown; subclasses build their own.
 */
public class BasicPushNotificationBuilder {
    /**
     * Title for the notification.
     */
    public String appName;

    /**
     * Small icon for the notification.
     */
    public int iconDrawableId;

    public BasicPushNotificationBuilder() {
    }

    /**
     * No push reaches this host, so no notification is built here.
     */
    public Notification buildNotification(String alert, Map<String, String> extras) {
        return null;
    }
}
