package com.welvitix.interapp;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

/**
 * Cordova view activity of the InterApp component. The static helpers
 * set the navigator name and start this activity.
 */

public class InterAppView extends InterAppClientViewBase {

	private static final String TAG = "InterApp CordovaView";
	
	public InterAppView() {
		super(TAG);
	}

	public static void launchTapToChat(Context context) {
		InterAppOverrideConfig config = InterAppOverrideConfig.getInstance();
    	// Removing the override makes the activity use the default navigator name.
    	config.ClearNavigatorName();
		Intent myIntent = new Intent(context, InterAppView.class);
		context.startActivity(myIntent);
	}

	public static void launch24_7Chat(Context context) {
		InterAppOverrideConfig config = InterAppOverrideConfig.getInstance();
    	// For example, default locale en_US gives ChatNav_en_US; the override stays for later
    	// launches until cleared.
    	config.SetNavigatorName("ChatNav_" + Locale.getDefault().toString());
		Intent myIntent = new Intent(context, InterAppView.class);
		context.startActivity(myIntent);
	}

}
