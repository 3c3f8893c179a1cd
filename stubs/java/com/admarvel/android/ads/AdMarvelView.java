/*
 * Stand-in for com.admarvel.android.ads.AdMarvelView (AdMarvel ads SDK, not served): ads, a plain
 * stand-in that requests and shows no ad. It is an empty layout, inflated from XML.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Map;

/**
 * The banner area of an ad; it stays empty.
 */
public class AdMarvelView extends LinearLayout {

    public AdMarvelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void initialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
    }

    public static void uninitialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
    }

    public static void pause(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds, AdMarvelView view) {
    }

    public static void resume(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds, AdMarvelView view) {
    }

    public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId, Activity activity) {
    }

    public void setTextBorderColor(int color) {
    }

    public void setTextFontColor(int color) {
    }

    public void setTextBackgroundColor(int color) {
    }

    public void setEnableClickRedirect(boolean enable) {
    }

    public void setDisableAnimation(boolean disable) {
    }

    public void destroy() {
    }
}
