/*
 * Stand-in for org.apache.cordovaIA.CordovaChromeClient (renamed Cordova-Android 3.x, not in the
 * sources): the WebChromeClient a Cordova web view is given; the default handling stays.
 */
package org.apache.cordovaIA;

import android.webkit.WebChromeClient;

/**
 * Chrome client of a CordovaWebView in the activity that hosts it.
 */
public class CordovaChromeClient extends WebChromeClient {
    protected final CordovaInterface cordova;
    protected final CordovaWebView appView;

    public CordovaChromeClient(CordovaInterface cordova, CordovaWebView view) {
        this.cordova = cordova;
        this.appView = view;
    }
}
