/*
 * Drives the app through AppHost, from a fresh install or a logged-in member, against the
 * replacement server. The tests cover sign-up links, login freshness, getting started, logout,
 * registered users, data refresh, favorites migration, version checks, feature-configured prompts,
 * rate-the-app, special messages and the privacy policy. Intents that leave the app are collected
 * in host.outside and checked there. Some state outlives a single test: the feature manager and
 * the special-message ids are statics, and shared preferences persist. The helpers at the end
 * reach or reset that state by reflection or preference edits, and restore it in finally blocks.
 */
package com.belvarex.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.TextView;

import com.belvarex.featureconfig.FeatureManager;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.host.AppHost;
import com.belvarex.mobile.model.CoreDate;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.WebServiceRequest;
import com.belvarex.mobile.net.entry.RefreshEntry;
import com.belvarex.mobile.state.UserState;
import com.belvarex.mobile.nlnl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacementserver.ReplacementServer;

import java.util.Date;

/**
 * Start-up, account and session, from the launcher against the replacement server, and the rules they
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The application Robolectric builds for each test; it is used for strings, preferences and
     * the package manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signUpAndForgotPasswordLinksOpenTheirPages() {
        AppHost host = AppHost.installed();
        // Each link records one VIEW intent in host.outside instead of opening a page, so the
        // first entry is sign-up and the second is forgot-password.
        host.clickLink(context.getString(R.string.login_signup));
        host.clickLink(context.getString(R.string.lbl_forgot_password));
        assertEquals(2, host.outside.size());
        for (Intent i : host.outside) {
            assertEquals(Intent.ACTION_VIEW, i.getAction());
        }
        assertEquals(context.getString(R.string.WWSignupURL), host.outside.get(0).getDataString());
        assertEquals("http://localhost:18080/account/forgotpassword.aspx", host.outside.get(1).getDataString());
    }

    @Test
    public void returningMemberResumesWithoutLoginWithin18HoursAndWithOneAfter() {
        AppHost host = AppHost.loggedIn("member", "member1", WWDailyTracker.class);
        // The push prompt shown on reaching the tracker is refused first, so it does not cover the
        // screen.
        host.clickText(context.getString(R.string.push_enable_dialog_negative));
        // The time of the login the app recorded at sign-in; the checks below compare against it.
        long login = WWApplication.getUserState().getLoginStaleDate();
        host.back();
        assertTrue(host.isClosed());
        host.relaunch().waitFor(WWDailyTracker.class);
        // A relaunch within the same hours leaves the recorded time unchanged, meaning no new
        // login took place.
        assertEquals(login, (long) WWApplication.getUserState().getLoginStaleDate());

        // 19 hours back is 19 × 3600 × 1000 = 68,400,000 ms, past the 18-hour limit, so the next
        // relaunch logs in again and records a time at or after the first.
        long dayBefore = login - 19 * 3600 * 1000L;
        WWApplication.getUserState().setLoginStaleDate(dayBefore);
        host.back();
        host.relaunch().waitFor(WWDailyTracker.class);
        assertTrue(WWApplication.getUserState().getLoginStaleDate() >= login);
        assertEquals("member", WWApplication.getUserState().getUsername());
    }

    @Test
    public void gettingStartedCompletesIntoTheTracker() {
        AppHost host = AppHost.loggedIn("newmember", "newmember1", GettingStartedActivity.class);
        WebView page = (WebView) host.current().findViewById(R.id.webview);
        // The getting-started screen shows the server's page in a WebView.
        assertEquals("http://localhost:18080/gettingstarted", org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl());
        // The page's link uses the app's own scheme; the app's WebView client handles it, which
        // completes getting started and opens the tracker.
        tapLink(page, "wwmobile://starttracking");
        host.waitFor(WWDailyTracker.class);
        // Completion is remembered in the gss_completed preference.
        assertTrue(WWApplication.getPreferencesManager().getBoolean("gss_completed", false));
        host.clickText(context.getString(R.string.close));
        // The remaining-points value shown for this new member.
        assertEquals("27", after(host, context.getString(R.string.lbl_daily_remaining)));
    }

    @Test
    public void logOutClearsTheMembersDataAndReturnsToLogin() {
        AppHost host = AppHost.loggedIn("member", "member1", WWDailyTracker.class);
        // The log-out entry sits in the general group, which is opened first; the logout then
        // waits for the dialog's positive button.
        host.drawer(context.getString(R.string.nav_general));
        host.drawer(context.getString(R.string.nav_log_out));
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(WWLogin.class);
        // Logout leaves a visitor with an empty username, no member user and empty login cookies.
        assertTrue(WWApplication.getUserState().isVisitor());
        assertEquals("", WWApplication.getUserState().getUsername());
        assertEquals(null, WWApplication.getMemberUser());
        assertEquals("", WWWebServices.getLoginCookies());
    }

    @Test
    public void registeredUserIsAskedWhereToGo() {
        AppHost host = AppHost.installed();
        host.login("registered", "registered1");
        // A registered account, not a member, gets a prompt asking where to go.
        host.until("the registered-user prompt", () -> host.visibleTexts().contains(context.getString(R.string.registeredUserLoginText)));
        host.clickText(context.getString(R.string.seeRecipes));
        host.waitFor(WWFeaturedRecipes.class);
        // The choice is saved as the registered user's home screen, under registeredHome.
        assertEquals("WWFeaturedRecipes", context.getSharedPreferences(context.getPackageName() + ".preferences", Context.MODE_PRIVATE)
                .getString("registeredHome", ""));
    }

    @Test
    public void resumingAfterTenMinutesBringsTheServersCurrentData() throws Exception {
        AppHost host = AppHost.loggedIn("member", "member1", WWDailyTracker.class);
        host.clickText(context.getString(R.string.push_enable_dialog_negative));
        // 29 before the change; a +3 adjustment on the website should show as 29 + 3 = 32.
        assertEquals("29", after(host, context.getString(R.string.lbl_daily_remaining)));
        changeDailyTargetOnTheWebsite(3);
        // Eleven minutes back, past the ten-minute limit, so the next resume of the tracker
        // refreshes from the server.
        minutesPass(11);
        host.drawer(context.getString(R.string.nav_general)).drawer(context.getString(R.string.nav_settings));
        host.waitFor(WWSettings.class);
        // Going to settings and back makes the tracker resume, which is when the new target is
        // read.
        host.back().waitFor(WWDailyTracker.class);
        host.until("the new target", () -> "32".equals(after(host, context.getString(R.string.lbl_daily_remaining))));
    }

    @Test
    public void manualRefreshInSettingsBringsTheServersCurrentData() throws Exception {
        AppHost host = AppHost.loggedIn("member", "member1", WWDailyTracker.class);
        host.clickText(context.getString(R.string.push_enable_dialog_negative));
        host.drawer(context.getString(R.string.nav_general)).drawer(context.getString(R.string.nav_settings));
        WWSettings settings = host.waitFor(WWSettings.class);
        assertEquals("29", ((TextView) settings.findViewById(R.id.dpatext)).getText().toString());
        changeDailyTargetOnTheWebsite(3);
        // The settings screen's refresh control fetches the data without any time passing.
        host.click(R.id.refreshsettings);
        host.until("the new target", () -> "32".equals(((TextView) host.current().findViewById(R.id.dpatext)).getText().toString()));
    }

    @Test
    public void visitorFavoriteRecipesMoveIntoTheAccountAtLogin() throws Exception {
        AppHost host = AppHost.installed();
        host.clickLink(context.getString(R.string.login_continue));
        host.waitFor(WWFeaturedRecipes.class);
        Gallery gallery = (Gallery) host.current().findViewById(R.id.featuredrecipegallery);
        gallery.setSelection(2); // the featured recipe that is in the app's own database as well
        host.settle();
        // Clicking the selected gallery item opens the recipe.
        gallery.performItemClick(gallery.getSelectedView(), 2, gallery.getItemIdAtPosition(2));
        host.waitFor(WWViewRecipe.class);
        host.menu(R.id.addToFavorites);
        host.clickText(context.getString(R.string.ok));
        SharedPreferences favorites = context.getSharedPreferences("VisFavs", Context.MODE_PRIVATE);
        // A visitor's favorites are kept in the VisFavs preferences; VisFavs_CUR counts them.
        assertEquals(1, favorites.getInt("VisFavs_CUR", 0));

        // A second launch of the same install, where the visitor now logs in as a member.
        AppHost member = AppHost.launch();
        member.waitFor(WWLogin.class);
        dashboardRolledOut(() -> {
            member.login("member", "member1");
            member.waitFor(WWAndyApp.class);
            String copied = context.getString(R.string.favoritesCopiedMessage);
            member.until(copied, () -> member.visibleTexts().contains(copied));
            // After login the favorites are copied to the account, the message is shown and the
            // visitor's count drops back to 0.
            assertEquals(0, favorites.getInt("VisFavs_CUR", 0));

            // a request posted before the migration's that finishes only now leaves the migration's counted as done
            member.settle();
            // The id of the last command counted as completed once the migration has settled.
            int done = WWWebServices.getLastCommandCompleted();
            WebServiceRequest late = new WebServiceRequest("late", new WWCommand(2, new WWCommandResult()));
            // One below it: if done is 12, the late request is 11, and running it must leave the
            // counter at 12, not move it back to 11.
            late.setId(done - 1);
            late.run();
            assertEquals(done, WWWebServices.getLastCommandCompleted());
        });
    }

    @Test
    public void versionCheckUpgradeAndDisabledAnswersEndTheApp() {
        // Installed first so the app has its data; each launch below starts it again with the
        // version set by installedVersion.
        AppHost.installed();
        installedVersion("3.5.0");
        AppHost host = AppHost.launch();
        host.waitFor(WWLogin.class);
        host.login("member", "member1");
        // With version 3.5.0 the server answers with an upgrade message, and OK closes the app.
        host.until("the upgrade answer", () -> host.visibleTexts().contains("A newer version of the app is available. Please upgrade to continue."));
        host.clickText(context.getString(R.string.ok));
        assertTrue(host.isClosed());

        // With version 3.0.0 the answer is the disabled message, and OK again closes the app.
        installedVersion("3.0.0");
        AppHost disabled = AppHost.launch();
        disabled.waitFor(WWLogin.class);
        disabled.login("member", "member1");
        disabled.until("the disabled answer", () -> disabled.visibleTexts().contains(context.getString(R.string.login_wwmobile_has_been_disabled)));
        disabled.clickText(context.getString(R.string.ok));
        assertTrue(disabled.isClosed());
    }

    @Test
    public void migrationPromptFollowsTheFeatureConfiguration() throws Exception {
        AppHost host = AppHost.loggedIn("member", "member1", WWDailyTracker.class);
        host.clickText(context.getString(R.string.push_enable_dialog_negative));
        String prompt = context.getString(R.string.single_binary_conversion_daily_reminders_title);
        assertFalse(host.visibleTexts().contains(prompt));
        // Device overrides of the feature configuration; the finally block clears them, because
        // the feature manager outlives this test.
        SharedPreferences overrides = featurePreferences("override");
        try {
            overrides.edit().putBoolean("APP_MIGRATE_PROMPT", true).commit();
            host.drawer(context.getString(R.string.nav_general)).drawer(context.getString(R.string.nav_settings));
            host.waitFor(WWSettings.class);
            assertTrue(host.visibleTexts().contains(prompt));
            // Back on the prompt does not dismiss it: it is still shown after settling.
            host.dialog().onBackPressed();
            assertTrue(host.settle().visibleTexts().contains(prompt));
            host.clickText(context.getString(R.string.later));
            host.back().waitFor(WWDailyTracker.class);
            assertFalse(host.visibleTexts().contains(prompt));
            // forced: no "later", on every screen, until the member moves to the other app
            overrides.edit().putBoolean("APP_MIGRATE_FORCE", true).commit();
            host.drawer(context.getString(R.string.nav_general)).drawer(context.getString(R.string.nav_settings));
            host.waitFor(WWSettings.class);
            assertTrue(host.visibleTexts().contains(context.getString(R.string.single_binary_conversion_deprecated_title)));
            assertFalse(host.visibleTexts().contains(context.getString(R.string.later)));
            host.dialog().onBackPressed();
            assertTrue(host.settle().visibleTexts().contains(context.getString(R.string.single_binary_conversion_deprecated_title)));
            host.clickText(context.getString(R.string.google_play));
            // The store link opens for the package named in the link, not for this test build's
            // package.
            assertEquals("market://details?id=com.belvarex.mobile", host.outside.get(host.outside.size() - 1).getDataString());
        } finally {
            overrides.edit().clear().commit();
        }
    }

    @Test
    public void rateTheAppIsOfferedOnceTwoWeeksAfterTheFirstStart() {
        AppHost host = AppHost.installed();
        host.clickLink(context.getString(R.string.login_continue));
        host.waitFor(WWFeaturedRecipes.class);
        // A first start 15 days ago: 15 × 86,400,000 = 1,296,000,000 ms, more than two weeks, so
        // the About screen offers the rating.
        WWApplication.getState().set("first_launch_date", new CoreDate(new Date(System.currentTimeMillis() - 15 * 86400000L)));
        host.drawer(context.getString(R.string.nav_about));
        host.waitFor(WWAbout.class);
        String appName = context.getString(com.welvitix.interapp.R.string.app_name);
        assertTrue(host.visibleTexts().contains(context.getString(R.string.rate_app_message, appName)));
        host.clickText(context.getString(R.string.rate_app_yes_button_text, appName));
        // Yes opens the store page for this package.
        assertEquals("market://details?id=" + context.getPackageName(), host.outside.get(host.outside.size() - 1).getDataString());
        host.back();
        // After going back the offer is not shown again.
        assertFalse(host.visibleTexts().contains(context.getString(R.string.rate_app_message, appName)));
    }

    @Test
    public void specialMessageFromTheArticlesShowsOnce() throws Exception {
        AppHost host = AppHost.installed();
        host.clickLink(context.getString(R.string.login_continue));
        host.waitFor(WWFeaturedRecipes.class);
        // the device lists the second article of the feed as an in-house message
        java.nio.file.Files.write(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "specialmessages.txt").toPath(),
                "610002\n".getBytes("UTF-8"));
        // Clears the static ids so the file just written is read; the finally block clears them
        // again for the tests that follow.
        specialMessageIdsRead();
        try {
            host.drawer(context.getString(R.string.nav_articles));
            host.waitFor(WWArticles.class);
            // once the feed is read, the next screen that resumes shows the message
            String message = "Keep these on hand to stay satisfied.";
            // The message shows on whichever screen resumes after the feed is read. Waiting stops
            // once it is visible or merely pending, and a pending message is shown by going back
            // to WWFeaturedRecipes.
            host.until("the message", () -> host.visibleTexts().contains(message) || WWApplication.getAppState().hasSpecialMessages());
            if (!host.visibleTexts().contains(message)) {
                host.back().waitFor(WWFeaturedRecipes.class);
            }
            assertTrue(host.visibleTexts().contains(message));
            // OK opens the article in the app's WebBrowser at the server's article page for id
            // 610002.
            host.clickText(context.getString(R.string.ok));
            host.waitFor(WebBrowser.class);
            assertTrue(host.visibleTexts().contains("[web page http://localhost:18080/util/art/mobile.aspx?art_id=610002]"));
            host.back();
            // The message shows only once.
            assertFalse(host.visibleTexts().contains(message));
        } finally {
            specialMessageIdsRead();
        }
    }

    @Test
    public void privacyPolicyAcceptanceIsRecordedOnTheServer() {
        AppHost host = AppHost.loggedIn("privacy", "privacy1", WWDailyTracker.class);
        host.until("the privacy policy", () -> host.visibleTexts().contains("We keep your tracking data to show your progress. Accept to continue."));
        AlertDialog policy = (AlertDialog) host.dialog();
        // Accept stays disabled until the policy page has loaded.
        assertFalse(policy.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        WebView page = (WebView) policy.findViewById(R.id.webview);
        // Progress 100 from the chrome client stands for a finished load and enables Accept.
        org.robolectric.Shadows.shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        policy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Acceptance is recorded both on the server and on the member's own record.
        host.until("the acceptance", () -> ReplacementServer.privacyPolicyAccepted("privacy"));
        host.until("the member's acceptance", () -> WWApplication.getMemberUser().isNPPAccepted());
    }

    // ---- the rules the jobs rest on

    @Test
    public void loginStaysFreshFor18Hours() {
        // Each check below sets the recorded login time against LOGIN_COOKIE_MILLIS.
        AppHost host = AppHost.loggedIn("member", "member1", WWDailyTracker.class);
        UserState user = WWApplication.getUserState();
        long now = System.currentTimeMillis();
        // Puts the last refresh and the last tracker update eleven minutes back before the checks
        // run.
        minutesPass(11);
        // One minute inside the window: not stale, and the fast-app-switching list carries no
        // entry with id 1.
        user.setLoginStaleDate(now - WWWebServices.LOGIN_COOKIE_MILLIS + 60000);
        assertFalse(WWLogin.isLoginStale());
        assertFalse(ids(WWAndyApp.fastAppSwitching(context, "WWDailyTracker")).contains(1));
        // One minute past the window: stale, and the list holds entries with ids 1, 8 and 59.
        user.setLoginStaleDate(now - WWWebServices.LOGIN_COOKIE_MILLIS - 60000);
        assertTrue(WWLogin.isLoginStale());
        assertTrue(ids(WWAndyApp.fastAppSwitching(context, "WWDailyTracker")).containsAll(java.util.Arrays.asList(1, 8, 59)));
        // No recorded login counts as stale.
        user.setLoginStaleDate(null);
        assertTrue(WWLogin.isLoginStale());
        // the updates the checks queued run before the test ends
        host.settle();
    }

    @Test
    public void failedLoginsWarnThenLockTheAccount() {
        AppHost host = AppHost.installed();
        // Four wrong logins in a row: failed, failed, a lockout warning, then the lock itself.
        int[] messages = { R.string.loginFailed, R.string.loginFailed, R.string.AccountLockoutWarningStatus, R.string.AccountLockoutStatus };
        for (int expected : messages) {
            host.login("online", "wrong");
            String message = context.getString(expected);
            host.until(message, () -> host.visibleTexts().contains(message));
            host.clickText(context.getString(R.string.ok));
        }
        // once locked, the login is left for the visitor's landing
        host.waitFor(WWFeaturedRecipes.class);
        assertTrue(WWApplication.getUserState().isVisitor());
    }

    @Test
    public void versionCheckOnResumeEndsADisabledOrOutdatedApp() {
        AppHost host = AppHost.loggedIn("online", "online1", WWDailyTracker.class);
        // back the same day: the login is fresh and, from this start on, the member's setup complete
        host.back();
        host.relaunch().waitFor(WWDailyTracker.class);
        host.back();
        // Each pair is an installed version and the text the resume check must show for it.
        String[][] answers = { { "3.0.0", context.getString(R.string.upgradeDialogTextMessage) },
                { "3.5.0", "A newer version of the app is available. Please upgrade to continue." } };
        for (String[] answer : answers) {
            installedVersion(answer[0]);
            // the next day: the daily check is due and the last refresh long past
            context.getSharedPreferences(context.getPackageName() + ".preferences", Context.MODE_PRIVATE).edit()
                    .putLong("lastVersionCheck", 0).putLong("lastDataRefresh", 0).commit();
            host.relaunch();
            host.until(answer[1], () -> host.visibleTexts().contains(answer[1]));
            host.clickText(context.getString(R.string.ok));
            assertTrue(host.isClosed());
        }
    }

    /** The app as a user has it installed at this version: the package reports it and the app starts anew. */
    private void installedVersion(String versionName) {
        // The shadow package manager's package info is changed in place, and onCreate runs again
        // so the app reads the new version name.
        org.robolectric.Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = versionName;
        ((WWApplication) context).onCreate();
    }

    /** Taps a link of the page a WebView shows: the WebView hands its address to the app's client first. */
    private static void tapLink(WebView page, String url) {
        // shouldOverrideUrlLoading returning true means the app's client handled the address;
        // otherwise the page loads it.
        if (!org.robolectric.Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url)) {
            page.loadUrl(url);
        }
    }

    /** The text shown right after a label on the top screen. */
    private static String after(AppHost host, String label) {
        java.util.List<String> texts = host.visibleTexts();
        // Uses the first occurrence of the label. For texts [..., label, "29"] it returns "29";
        // when the label is missing or comes last it returns null.
        int i = texts.indexOf(label);
        return i < 0 || i + 1 >= texts.size() ? null : texts.get(i + 1);
    }

    /** The member changes the daily points target on the website, in the session the app signed in. */
    private static void changeDailyTargetOnTheWebsite(int adjustment) throws Exception {
        // Posts straight to the server on AppHost.PORT, bypassing any proxy, and sends the app's
        // login cookies so the change lands in the member's own session.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + AppHost.PORT
                + "/httpservices/global/UserInfoService.aspx").openConnection(java.net.Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", WWWebServices.getLoginCookies());
        // A form body whose xml value is URL-encoded: an adjustment of 3 sends
        // %3CDPT_Adjustment%3E3%3C/DPT_Adjustment%3E.
        c.getOutputStream().write(("method=SetPointsAdjustment&xml=%3CDPT_Adjustment%3E" + adjustment + "%3C/DPT_Adjustment%3E").getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
    }

    /** Minutes pass: the app's last refresh and last tracker update lie that far back. */
    private void minutesPass(int minutes) {
        // 11 minutes is 660,000 ms back; the tracker key is suffixed with the current username.
        long then = System.currentTimeMillis() - minutes * 60000L;
        context.getSharedPreferences(context.getPackageName() + ".preferences", Context.MODE_PRIVATE).edit()
                .putLong("lastDataRefresh", then)
                .putLong("lastTrackerDayUpdate" + WWApplication.getUserState().getUsername(), then).commit();
    }

    /**
     * Runs a job with the dashboard rolled out to every member at the server, the app reading its feature
     * configuration again at the next login (as a day on); the next start reads the server's own configuration.
     */
    static void dashboardRolledOut(Runnable job) throws Exception {
        SharedPreferences config = featurePreferences("config");
        try {
            // Every member is put on the dashboard feature at the server.
            ReplacementServer.rollOut("HOLISTIC_DASHBOARD", 100);
            // Removing lastUpdate makes the app read the configuration again at the next login;
            // removing it again afterwards makes the next start read the server's own.
            config.edit().remove("lastUpdate").commit();
            job.run();
        } finally {
            config.edit().remove("lastUpdate").commit();
        }
    }

    /**
     * The feature manager's overrides ("override": features switched on or off for this device) or the configuration
     * it read last and when ("config": read again a day on). The app keeps one feature manager for good (a static),
     * made with the application of whichever test made it: its context holds them.
     */
    static SharedPreferences featurePreferences(String kind) throws Exception {
        // The feature manager's private context field is read by reflection, because its
        // preferences are stored under that context.
        java.lang.reflect.Field kept = FeatureManager.class.getDeclaredField("context");
        kept.setAccessible(true);
        // The preferences are named after the FeatureManager class, a dash and the kind, such as
        // ...FeatureManager-override.
        return ((Context) kept.get(WWApplication.getFeatureManager())).getSharedPreferences(FeatureManager.class.getName() + "-" + kind,
                Context.MODE_PRIVATE);
    }

    /**
     * The ids of the refresh entries, in list order, for the containment checks.
     */
    private static java.util.List<Integer> ids(java.util.List<RefreshEntry> entries) {
        java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
        for (RefreshEntry e : entries) {
            ids.add(e.id);
        }
        return ids;
    }

    /**
     * The in-house message ids are read again on their next use (the app keeps them in a static once read, for
     * whichever test read them first).
     */
    private static void specialMessageIdsRead() throws Exception {
        java.lang.reflect.Field kept = com.belvarex.mobile.model.legacy.WWArticle.class.getDeclaredField("specialMessageIdSet");
        kept.setAccessible(true);
        // Setting the static to null makes the next use read the ids again.
        kept.set(null, null);
    }
}
