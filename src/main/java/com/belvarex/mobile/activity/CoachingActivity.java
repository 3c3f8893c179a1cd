package com.belvarex.mobile.activity;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvarex.mobile.Host;
import com.belvarex.mobile.net.WWWebServices;

/**
 * The 1:1 coaching screen: the coaching site in a WebView, opened as the signed-in member. It is
 * offered (nav drawer header, tracker tab bar) only where the locale uses coaching and the member
 * has the coaching role.
 */
public class CoachingActivity extends WWActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        // Pages and their links stay in this WebView instead of opening the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        // The login cookies open the site as the member signed in to the app.
        String url = Host.COACHING.getUrl();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setCookie(url, WWWebServices.getLoginCookies());
        webView.loadUrl(url);
    }
}
