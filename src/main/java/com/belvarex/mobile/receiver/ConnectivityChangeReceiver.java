/*
 * Starts the unsynced-items service when a connectivity broadcast reports a network and the
 * environment check agrees. Otherwise it stops the service, so the service runs only while the
 * device is online.
 */
package com.belvarex.mobile.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.dratanex.util.EnvUtil;
import com.belvarex.mobile.service.UnsyncedItemsService;

public class ConnectivityChangeReceiver extends WWBroadcastReceiver {

	private static final String TAG = ConnectivityChangeReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		// Both checks must pass. When the no-connectivity extra is absent it defaults to false, so
		// the EnvUtil check alone decides.
		if (!noConnectivity && (EnvUtil.hasConnectivity(context))) {
			Log.d(TAG, "Broadcast received: have connectivity.");
			
			// Start the unsynced items service.
			Intent intentToStartService = new Intent(context, UnsyncedItemsService.class);
			context.startService(intentToStartService);
		} else {
			Log.d(TAG, "Broadcast received: no connectivity.");
			
			// Stopping a service that is not running is harmless, so every no-connectivity
			// broadcast can issue this stop.
			Intent intentToStopService = new Intent(context, UnsyncedItemsService.class);			
			context.stopService(intentToStopService);
		}
	}
}
