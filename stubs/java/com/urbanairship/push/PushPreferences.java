/*
 * Stand-in for com.urbanairship.push.PushPreferences (Urban Airship push SDK 3.x, not served): push,
 * a plain stand-in kept in memory.
 */
package com.urbanairship.push;

/**
 * The device's push settings.
 */
public class PushPreferences {
    boolean pushEnabled;
    private String alias;

    PushPreferences() {
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
