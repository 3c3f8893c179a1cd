/*
 * Opens an app screen when a push notification is tapped. The notification's "a" extra is parsed
 * as a number and looked up in a fixed table of activity classes; only a match launches anything.
 */
package com.belvarex.mobile.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.activity.WWAndyAppHelp;
import com.belvarex.mobile.activity.WWDailyTracker;
import com.belvarex.mobile.activity.WWFeaturedRecipes;
import com.belvarex.mobile.activity.WWHealthyChecks;
import com.belvarex.mobile.activity.WWMeetingFinder;
import com.belvarex.mobile.activity.WWSettings;
import com.belvarex.mobile.activity.WWWeightTracker;

public class PushReceiver extends WWBroadcastReceiver {

    /**
     * This is a sparse table from notification id to screen. Ids 4 and 6 have no entry, so they
     * open nothing, and neither does any number outside 0 to 8.
     */
    public static final SparseArray<Class<? extends Activity>> IDS_TO_CLASSES = new SparseArray<Class<? extends Activity>>() {
        {
            put(0, WWWeightTracker.class);
            put(1, WWHealthyChecks.class);
            put(2, WWSettings.class);
            put(3, WWMeetingFinder.class);
            put(5, WWAndyAppHelp.class);
            put(7, WWFeaturedRecipes.class);
            put(8, WWDailyTracker.class);
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Only the notification-opened action is handled. Any other action does nothing beyond the
        // base class's breadcrumb logging.
        if (intent.getAction().equals("com.urbanairship.push.NOTIFICATION_OPENED")) {
            String alert = intent.getStringExtra("a");
            // A missing extra ends handling without opening a screen.
            if (alert != null) {

                // The "a" extra must be a decimal integer; any other text opens
                // nothing.
                int key;
                try {
                    key = Integer.parseInt(alert);
                } catch (NumberFormatException e) {
                    return;
                }

                // lookup activity class
                Class<? extends Activity> alertClass = IDS_TO_CLASSES.get(key);
                // open activity if we have one
                if (alertClass != null) {
                    // For example, extra "7" parses to 7 and opens WWFeaturedRecipes, while "3.5"
                    // fails to parse and returns early.
                    WWApplication.startActivityForAlert(context, alertClass);
                }
            }
        }
    }
}
