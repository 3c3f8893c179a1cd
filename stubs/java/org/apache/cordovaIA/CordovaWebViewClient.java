/*
 * Stand-in for org.apache.cordovaIA.CordovaWebViewClient (renamed Cordova-Android 3.x, not in the
 * sources): the WebViewClient a Cordova web view is given; the default WebViewClient handling stays.
 */
package org.apache.cordovaIA;

import android.webkit.WebViewClient;

/**
 * Client of a CordovaWebView in the activity that hosts it.
 */
public class CordovaWebViewClient extends WebViewClient {
    protected final CordovaInterface cordova;
    protected final CordovaWebView appView;

    public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        this.cordova = cordova;
        this.appView = view;
    }
}
