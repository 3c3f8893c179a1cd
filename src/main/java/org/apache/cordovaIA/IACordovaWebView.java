/*
 * Extends CordovaWebView so that each instance gets an InterAppContentScrollManager, created after
 * the super call in every constructor. loadUrlNow filters navigations: javascript: URLs pass
 * straight through, and other URLs load only if white-listed, with a UUID header taken from
 * InterAppDeviceInfo. On API levels 14 to 16, each scroll change feeds the scroll range to the
 * manager and flings when the WebView's content height drifts from it.
 */
package org.apache.cordovaIA;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import com.welvitix.interapp.InterAppDeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class IACordovaWebView extends CordovaWebView {
    private InterAppContentScrollManager scrollManager;

    public IACordovaWebView(Context context) {
        super(context);
        scrollManager = new InterAppContentScrollManager(this);
    }

    public IACordovaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollManager = new InterAppContentScrollManager(this);
    }

    public IACordovaWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scrollManager = new InterAppContentScrollManager(this);
    }

    public IACordovaWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        scrollManager = new InterAppContentScrollManager(this);
    }

    /**
     * Loads javascript: urls directly; other urls are loaded only when white-listed,
     * with the device UUID sent as an extra header.
     */
    @Override
    void loadUrlNow(final String url) {
        if (url.startsWith("javascript:")) {
            super.loadUrlNow(url);
            return;
        }
        // URLs that are not white-listed are dropped silently, with no load and no error.
        if (!Config.isUrlWhiteListed(url)) {
            return;
        }

        String uuid = InterAppDeviceInfo.getInstance().getUuid();
        Map<String, String> extraHeaders = new HashMap<String, String>();
        // A missing UUID is reported through Log.wtf, but the load continues with that header
        // value.
        if (uuid == null) {
            Log.wtf("CordovaWebView", ">>>> UUID is null. Device info has not been initialized or has been garbage collected.");
        }
        extraHeaders.put("UUID", uuid);
        super.loadUrl(url, extraHeaders);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {

        log("IACordovaWebView.onScrollChanged");

        // API Levels => 4.0:14, 4.0.3:15, 4.1(Jelly Bean):16
        super.onScrollChanged(l, t, oldl, oldt);
        // Only these three API levels get the adjustment. All other versions fall through to the
        // else branch.
        if ((Build.VERSION.SDK_INT == 14) || (Build.VERSION.SDK_INT == 15) || (Build.VERSION.SDK_INT == 16)) {
            if (scrollManager == null) {
                log("_scrollerManager is null. This should never happen.");
            } else {
                // The manager divides this pixel range by display density. For example, 1500 px at
                // density 1.5 gives 1000, and a getContentHeight of 998 is outside the ±1
                // tolerance.
                int currentRange = computeVerticalScrollRange();
                scrollManager.setVerticalScrollRange(currentRange);
                if (!scrollManager.IsContentHeightEquivalent()) {
                    // flingScroll takes velocities, so l becomes the horizontal fling velocity and
                    // the computed content height becomes the vertical one.
                    flingScroll(l, scrollManager.getCurrentContentHeight());
                }
            }
        } else {
            log("Skipping scroll adjust for Android version " + Build.VERSION.CODENAME);
        }
    }

    // logging is disabled
    private void log(String message) {
    }

}
