/*
 * Stand-in for com.welvitix.interapp.InterAppConstants (part of the chat SDK that is not in the
 * sources). Every url points at this machine's replacement server, http://localhost:<server.port>
 * (system property, default 18080), never at the SDK's own hosts.
 */
package com.welvitix.interapp;

import android.net.Uri;

import java.util.Locale;

/**
 * Defaults of the InterApp component: the active environment and the urls of its services, one set
 * per environment under /interapp/<environment>/ on the replacement server.
 */
public final class InterAppConstants {

	/**
	 * The environment used until an override sets another.
	 */
	public static final ENVIRONMENT IA_COMPONENT_ACTIVE_ENVIRONMENT = ENVIRONMENT.PROD;

	private InterAppConstants() {
	}

	private static String getBaseUrl(String environment) {
		return "http://localhost:" + System.getProperty("server.port", "18080") + "/interapp/"
				+ Uri.encode(environment.toLowerCase(Locale.US)) + "/";
	}

	/**
	 * Where login and user profile requests are posted.
	 */
	public static String getDefaultLoginUrl(String environment) {
		return getBaseUrl(environment) + "login";
	}

	/**
	 * The start page of a navigator; its path holds "webnav", so the page stays in the web view.
	 */
	public static String getDefaultLaunchUrl(String environment, String organization, String navigator, String authToken, String userType) {
		return getBaseUrl(environment) + "webnav/" + Uri.encode(organization) + "/" + Uri.encode(navigator)
				+ "?token=" + Uri.encode(authToken) + "&usertype=" + Uri.encode(userType);
	}

	public static String getDefaultRuntimeVersionUrl(String environment, String organization, String deviceId) {
		return getBaseUrl(environment) + "runtimeversion?organization=" + Uri.encode(organization) + "&device=" + Uri.encode(deviceId);
	}

	public static String getDefaultFileCachingUrl(String environment, String version) {
		return getBaseUrl(environment) + "filecaching?version=" + Uri.encode(version);
	}

	public static String getDefaultLoggingUrl(String environment, String organization, String deviceId) {
		return getBaseUrl(environment) + "logging?organization=" + Uri.encode(organization) + "&device=" + Uri.encode(deviceId);
	}
}
