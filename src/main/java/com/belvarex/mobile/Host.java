/*
 * Builds each web domain from a string-array resource when the enum is first loaded. Item 0 is a
 * format mask, item 1 says whether the whole domain uses https, and item 2 is a pipe-separated
 * list of path fragments that force https. Outside production, masks listed as production-only are
 * replaced by the main www mask. The mask's %s receives the environment name and a dot, followed
 * by the base domain. getUrl joins the domain to a path and picks the scheme.
 */
package com.belvarex.mobile;

import android.content.res.Resources;
import android.content.res.TypedArray;

import com.belvarex.mobile.nlnl.R;

import java.util.Arrays;
import java.util.List;

/**
 * The enum to represent the various WWW domains
 */
public enum Host {
	WWW(R.array.ww_www_host),
    AKA(R.array.ww_aka_host),
    COMMUNITY(R.array.ww_community_host),
    MOBILE(R.array.ww_mobile_host),
    SIGNUP_MOBILE(R.array.ww_signup_mobile_host),
    AKA_RSS(R.array.ww_aka_rss_host),
    COACHING(R.array.ww_coaching_host),
    WWAW_SVCS(R.array.ww_wwaw_service_host),
    MFS_SVCS(R.array.ww_mfs_service_host),
    WTT_SVCS(R.array.ww_wtt_service_host),
    AKA_WWAW_SVCS(R.array.ww_aka_wwaw_service_host),
    API_SVCS(R.array.ww_api_service_host),
    COMMUNITY_SVCS(R.array.ww_community_service_host),
    FOOD_SVCS(R.array.ww_food_service_host),
    CMX_SVCS(R.array.ww_cmx_host)
    ;

    private final String domain;
    private final boolean isDomainSecure;
    private final String[] secureServices;

    Host(int resource) {
        Resources resources = WWApplication.getInstance().getResources();
        List<String> prodOnlyDomains = Arrays.asList(resources.getStringArray(R.array.ww_prod_only_domains));

    	String domainMask;

        TypedArray array = resources.obtainTypedArray(resource);

        if (array.length() > 0) {
            domainMask = array.getString(0);
            if (!Env.isProduction() && prodOnlyDomains.contains(domainMask)) {
                domainMask = resources.getString(R.string.ww_www_domain);
            }
            isDomainSecure = array.getBoolean(1, false);
            // Secure-service fragments are read only for non-secure domains, since a secure domain
            // already uses https for every path.
            if (!isDomainSecure && array.length() >= 3) {
                secureServices = array.getString(2).split("\\|");
            } else {
                secureServices = new String[0];
            }
        } else {
        	// This should never happen.  Use the default domain anyway
            domainMask = resources.getString(R.string.ww_www_domain);
            isDomainSecure = false;
            secureServices = new String[0];
        }
        // For example, under environment qa a mask such as "m.%s" becomes m.qa. followed by the
        // base domain; in production the prefix is empty.
        domain = String.format(domainMask, (Env.isProduction() ? "" : (Env.getEnv().toString() + ".")) + getBaseDomain(resources));
        array.recycle();
    }

    public String getDomain() {
        return domain;
    }

    public String getUrl() {
        return getUrl("");
    }

    public String getUrl(String path) {
        return getUrl(path, false);
    }

    public String getUrl(String path, boolean useSecure) {
        boolean secure = isDomainSecure || useSecure;

        for (String service : secureServices) {
            // Matching is by substring, so a path containing a listed fragment anywhere is
            // upgraded to https.
            if (path.contains(service.trim())) {
                secure = true;
                break;
            }
        }

        String url = "";
        // A slash is prepended only when it is missing, so an empty path gives the domain root.
        if (!path.startsWith("/")) {
            url += "/";
        }
        url += path;

        return (secure ? "https" : "http") + "://" + getDomain() + url;
    }

    public static String getBaseDomain(Resources resources) {
        return resources.getString(R.string.ww_domain);
    }
}
