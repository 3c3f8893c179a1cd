package com.belvarex.mobile.service;

import android.app.Notification;
import android.content.Intent;

import com.dratanex.util.LogIt;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.util.FTSUtil;
import com.belvarex.mobile.util.LocaleUtil;

/**
 * Builds the full-text search index from the app database inside a background intent service. It
 * runs as a foreground service with a notification, except on French-Belgium devices.
 */
public class FTSService extends WWIntentService {

	private static boolean isIndexing = false;

	public FTSService() {
		super(FTSService.class.getName());
	}

	private Notification createNotification() {
		return new Notification(0, "Indexing BelvaRex", System.currentTimeMillis());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (!isIndexing) {
			// Locking on the class object means only one indexing pass runs at a time across
			// instances.
			synchronized (FTSService.class) {

				try {

					if(!LocaleUtil.isFrenchBelgium(this)) {
						// don't start the notification in the foreground on fr_be devices

							final Notification notification = createNotification();
							startForeground(123456, notification);
					}

					FTSUtil.fillFTS(this, WWApplication.getDatabase().getDatabase());

				} catch (Throwable t) {
					LogIt.e(this, t, "Could not index content: " + t);
				} finally {
					// This block also runs after a failure, so the flag resets and
					// stopForeground(true) removes the notification either way.
					isIndexing = false;

					// stop the service from running in the foreground.
					stopForeground(true);
				}
			}

			// Ends the service once indexing has returned or failed.
			stopSelf();
		}
	}
}
