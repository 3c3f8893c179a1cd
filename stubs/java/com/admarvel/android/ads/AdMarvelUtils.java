/*
 * Stand-in for com.admarvel.android.ads.AdMarvelUtils (AdMarvel ads SDK, not served): ads, a plain
 * stand-in.
 */
package com.admarvel.android.ads;

/**
 * Names of the ad networks that publisher ids are given for.
 */
public class AdMarvelUtils {

    private AdMarvelUtils() {
    }

    public enum SDKAdNetwork {
        ADMARVEL
    }
}
