/*
 * Base receiver for the app. Its onReceive leaves crash-reporting breadcrumbs naming the receiver
 * class, the action and any extras, but only when LocaleUtil allows it. Subclasses call super
 * before their own handling.
 */
package com.belvarex.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.crittercism.app.Crittercism;
import com.belvarex.mobile.util.LocaleUtil;

public abstract class WWBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(LocaleUtil.hasCrittercism(context)) {
			Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onReceive"
				+ (intent.getAction() == null ? "" : " action = " + intent.getAction() + ")"));
			Bundle extras = intent.getExtras();
			// Extras are logged only when present and non-empty.
			if(extras != null && !extras.isEmpty()) {
				Crittercism.leaveBreadcrumb(extras.toString());
			}
		}
	}
}
