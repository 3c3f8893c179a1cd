/*
 * Tests that app-wide state survives a simulated restart. It sets the user type, name and
 * password, a member user and the finishing flag, reads the first-launch date, and syncs the state
 * the way onPause does. It then builds a fresh WWApplication on the same base context and runs
 * attach and onCreate. The credentials, member fields and first-launch date must come back, while
 * the finishing flag must not.
 */
package com.dratanex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.app.Application;
import android.content.Context;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.CoreDate;
import com.belvarex.mobile.model.WWMemberUser;
import com.belvarex.mobile.state.UserState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The app-wide state keeps the signed-in user across a restart of the app and forgets the rest. */
@RunWith(RobolectricTestRunner.class)
public class AppStateRestartTest {

    @Test
    public void persistentStateSurvivesARestartAndTransientStateDoesNot() {
        UserState user = WWApplication.getUserState();
        user.setUserType("Subscriber");
        user.setUsername("alice");
        user.setPassword("s3cret");
        WWMemberUser member = new WWMemberUser();
        member.setMemberNumber("1234");
        member.setFirstName("Alice");
        WWApplication.setMemberUser(member);
        WWApplication.getAppState().setFinishing(true);
        // Recorded when the app starts; it is kept here to compare with the value after the
        // restart.
        CoreDate firstLaunch = (CoreDate) WWApplication.getState().get("first_launch_date");
        assertNotNull(firstLaunch);
        // What WWActivity.onPause does.
        WWApplication.getState().sync();

        AppState before = WWApplication.getState();
        restartApplication();
        // A distinct state object proves the values below were reloaded from storage rather than
        // read from the same instance.
        assertNotSame(before, WWApplication.getState());

        UserState restored = WWApplication.getUserState();
        assertEquals("alice", restored.getUsername());
        assertEquals("Subscriber", restored.getUserType());
        assertEquals("s3cret", restored.getPassword());
        assertEquals("1234", WWApplication.getMemberUser().getMemberNumber());
        assertEquals("Alice", WWApplication.getMemberUser().getFirstName());
        // Compared in whole seconds, since dividing by 1000 drops the milliseconds; for example,
        // 5123 ms and 5000 ms both give 5.
        assertEquals(firstLaunch.getDate().getTime() / 1000,
                ((CoreDate) WWApplication.getState().get("first_launch_date")).getDate().getTime() / 1000);
        // Finishing was set true before the restart and is expected back at false.
        assertFalse(WWApplication.getAppState().isFinishing());
    }

    /** A new Application object on the same device data, started as Android starts it. */
    private static void restartApplication() {
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        WWApplication app = new WWApplication();
        // Application.attach is not public, so it is called by reflection; it gives the new app
        // its base context before onCreate, in the order Android uses.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach", ClassParameter.from(Context.class, base));
        app.onCreate();
    }
}
