/*
 * Stand-in for org.apache.cordovaIA.CordovaWebView (a renamed Cordova-Android 3.x class, not in the
 * sources; the served Cordova has another API). A WebView whose loadUrl goes through the
 * package-private loadUrlNow, which IACordovaWebView overrides.
 */
package org.apache.cordovaIA;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view that hosts a Cordova page. JavaScript is on, as Cordova pages need it.
 */
public class CordovaWebView extends WebView {

    public CordovaWebView(Context context) {
        this(context, null);
    }

    public CordovaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }

    public CordovaWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Private browsing is not offered by this host's WebView, so the flag is not used.
     */
    public CordovaWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        this(context, attrs, defStyle);
    }

    /**
     * Every page and javascript: url is loaded through loadUrlNow.
     */
    @Override
    public void loadUrl(String url) {
        loadUrlNow(url);
    }

    void loadUrlNow(String url) {
        super.loadUrl(url);
    }
}
