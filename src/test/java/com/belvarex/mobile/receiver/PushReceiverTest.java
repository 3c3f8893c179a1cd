package com.belvarex.mobile.receiver;

import static org.junit.Assert.assertEquals;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.belvarex.mobile.activity.WWAndyAppHelp;
import com.belvarex.mobile.activity.WWDailyTracker;
import com.belvarex.mobile.activity.WWFeaturedRecipes;
import com.belvarex.mobile.activity.WWHealthyChecks;
import com.belvarex.mobile.activity.WWMeetingFinder;
import com.belvarex.mobile.activity.WWSettings;
import com.belvarex.mobile.activity.WWWeightTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Collections;

/** The push ids an opened push routes by. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The screen an opened push with this id starts while the app runs ("" for none). */
    private String opened(String id) {
        Intent push = new Intent("com.urbanairship.push.NOTIFICATION_OPENED");
        push.putExtra("a", id);
        app.sendBroadcast(push);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        return started == null ? "" : started.getComponent().getClassName();
    }

    @Test
    public void anOpenedPushStartsTheScreenOfItsId() {
        // the app runs: its task is there, as Android reports it
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, WWDailyTracker.class);
        task.numRunning = 1;
        Shadows.shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));

        assertEquals(WWWeightTracker.class.getName(), opened("0"));
        assertEquals(WWHealthyChecks.class.getName(), opened("1"));
        assertEquals(WWSettings.class.getName(), opened("2"));
        assertEquals(WWMeetingFinder.class.getName(), opened("3"));
        assertEquals("", opened("4"));
        assertEquals(WWAndyAppHelp.class.getName(), opened("5"));
        assertEquals("", opened("6"));
        assertEquals(WWFeaturedRecipes.class.getName(), opened("7"));
        assertEquals(WWDailyTracker.class.getName(), opened("8"));
        // a push without an id opens nothing
        assertEquals("", opened(null));
        // nor does one whose id is text
        assertEquals("", opened("weekly"));
    }
}
