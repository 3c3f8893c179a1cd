/*
 * Stand-in for org.apache.cordovaIA.device.Device (the renamed Cordova device plugin, not in the
 * sources): the device's details as Android's Build reports them.
 */
package org.apache.cordovaIA.device;

import android.os.Build;

/**
 * Details of the device and the Cordova version.
 */
public class Device {
    /**
     * The Cordova version reported by getCordovaVersion; the host of the component sets it.
     */
    public static String cordovaVersion = "3.3.0";

    public String getPlatform() {
        return "Android";
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getProductName() {
        return Build.PRODUCT;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getSDKVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public String getCordovaVersion() {
        return cordovaVersion;
    }
}
