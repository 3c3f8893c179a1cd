/*
 * Robolectric tests that start the app from a fresh install through AppHost. They check what the
 * first start leaves behind: the stored agreement, the food database file and its version code in
 * preferences, the logged-in user, and the screen a visitor reaches.
 */
package com.belvarex.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.host.AppHost;
import com.belvarex.mobile.nlnl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The first start, from the launcher, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void agreementIsAskedOnceAndRecorded() {
        AppHost.installed();
        // Any stored value above the default 0 passes; the test does not check which value was
        // stored.
        assertTrue(WWApplication.getPreferencesManager().getLong("appAgreement", 0) > 0);
    }

    @Test
    public void foodDatabaseIsInstalledWithItsSearchIndex() {
        AppHost.installed();
        File db = context.getDatabasePath("food.db");
        // The database file must exist and be at least 2,048,000 bytes; a missing file has length
        // 0 and fails.
        assertTrue(db.length() >= 2048000);
        // The version code is read from the package's own shared preferences file, named after the
        // package with a .preferences suffix; -1 means it was never written.
        assertEquals(WWApplication.CURRENT_VERSION_CODE,
                context.getSharedPreferences(context.getPackageName() + ".preferences", Context.MODE_PRIVATE).getInt("dbVersionCode", -1));
    }

    @Test
    public void memberLogsInAndLandsOnTheTracker() {
        AppHost.loggedIn("member", "member1", WWDailyTracker.class);
        assertEquals("member", WWApplication.getUserState().getUsername());
    }

    @Test
    public void visitorContinuesToFeaturedRecipes() {
        AppHost host = AppHost.installed();
        // The visitor taps the login screen's continue link, which is found by its localized text
        // rather than by an id.
        host.clickLink(context.getString(R.string.login_continue));
        host.waitFor(WWFeaturedRecipes.class);
    }
}
