/*
 * Robolectric tests drive the app through AppHost as a logged-in member. They search meetings from
 * a ZIP code down to map markers, the location list, leaders and announcements. They set food,
 * custom and weight reminders and follow them to their alarms and the notification they post. They
 * check push opt-in and preferences against ReplacementServer, and the home-screen widget's
 * badges. Reminder alarms are read from the shadow AlarmManager, kept only if their PendingIntent
 * targets ReminderReceiver, and each alarm's Reminder is taken back out of the saved intent. The
 * last test calls the reminder models' next-time rule directly, with times set around one reading
 * of the clock.
 */
package com.belvarex.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.belvarex.mobile.AppWidget;
import com.belvarex.mobile.host.AppHost;
import com.belvarex.mobile.model.CustomReminder;
import com.belvarex.mobile.model.Reminder;
import com.belvarex.mobile.model.WeightReminder;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.receiver.ReminderReceiver;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import replacementserver.ReplacementServer;

/** Meetings, reminders, push and the home-screen widget; then the reminders' next-time rule. */
@RunWith(RobolectricTestRunner.class)
public class MeetingsRemindersJobsTest {

    /**
     * Robolectric's application for the running test. String lookups and system services (alarms,
     * notifications, connectivity, widgets) all come from it, so the shadows the tests inspect are
     * the ones the app wrote to.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Resolves against the build's resources, so assertions compare with whatever text the
     * resources hold rather than literals.
     */
    private String s(int id) {
        return context.getString(id);
    }

    /** A member on the tracker, the push prompt answered with "Not now" (the reminder prompt stays below it). */
    private AppHost member() {
        // The password is the username followed by "1". The push prompt is answered first because
        // it sits above the reminder prompt, which the reminder test then taps through
        // shownDialog.
        AppHost host = AppHost.loggedIn("member", "member1", WWDailyTracker.class);
        host.clickText(s(R.string.push_enable_dialog_negative));
        return host;
    }

    /** The top dialog that still shows (AppHost sees only the latest one; the tracker stacks two). */
    private static Dialog shownDialog() {
        // Dismissed dialogs stay in the shadow's list, so the scan runs from newest to oldest and
        // skips any that no longer show. For example, after "Not now" the push dialog is last but
        // hidden, so the reminder prompt under it is returned.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        // Fails on the spot instead of returning null, so a missing dialog is reported where it
        // matters.
        throw new AssertionError("no dialog shows");
    }

    /**
     * Only alarms aimed at ReminderReceiver are kept, so any other alarm the app sets cannot
     * change the count of three asserted later.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> reminderAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (ReminderReceiver.class.getName().equals(Shadows.shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.add(a);
            }
        }
        return alarms;
    }

    private static Reminder reminderOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The reminder rides in the intent as a Serializable extra keyed by the Reminder class
        // name.
        return (Reminder) Shadows.shadowOf(alarm.operation).getSavedIntent().getSerializableExtra(Reminder.class.getName());
    }

    @Test
    public void aTypedZipFindsMeetingsOnTheMapAndInTheListDownToLeadersAndAnnouncements() throws Exception {
        AppHost host = member();
        host.drawer(s(R.string.nav_meeting_finder));
        host.waitFor(WWMeetingFinder.class);
        // The typed ZIP offers geocoded places; tapping the full address is what opens the map.
        host.type(R.id.ziptext, "10001");
        host.click(R.id.search_button);
        host.clickText("New York, NY 10001, USA");
        MappingView mapping = host.waitFor(MappingView.class);

        GoogleMap map = ((SupportMapFragment) mapping.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        List<String> markers = new ArrayList<>();
        // The map's markers are read from its "markers" field by reflection rather than through
        // the GoogleMap API.
        for (Marker m : ReflectionHelpers.<List<Marker>>getField(map, "markers")) {
            markers.add(m.getTitle());
        }
        // The message prints every marker title, so a failure shows what the map did hold.
        assertTrue(markers.toString(), markers.contains("Midtown Wellness Center") && markers.contains("Chelsea Community Room"));

        // The graph-mode menu item swaps the map for a list of the same locations.
        host.menu(R.id.menu_graphmode);
        host.waitFor(WWLocations.class);
        assertTrue(host.visibleTexts().contains("Midtown Wellness Center"));
        host.clickText("Chelsea Community Room");
        host.waitFor(WWMeetings.class);
        // Tuesday's meeting, with its start and end time
        List<String> meetings = host.visibleTexts();
        // The text right after the "TUE" label is the time range. If "TUE" is missing, indexOf
        // gives -1, so get(0) is compared and the assertion fails instead of throwing.
        assertTrue(meetings.toString(), meetings.get(meetings.indexOf("TUE") + 1).matches("12:15PM - 1:00PM"));

        host.click(R.id.leaderslayout);
        host.waitFor(MFLeaders.class);
        assertTrue(host.visibleTexts().contains("Chris M."));
        // Back to the meeting screen, where the announcements row sits beside the leaders row.
        host.back();
        host.click(R.id.announcelayout);
        host.waitFor(MFAnnouncements.class);
        assertTrue(host.visibleTexts().contains("The Thursday meeting moves to 7:30 PM in May."));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void foodWeightAndCustomRemindersAreScheduledNotifyAndOpenTheirScreen() throws Exception {
        AppHost host = member();
        // the tracker's first-visit prompt leads to the food reminders
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the reminder prompt leads straight to the food reminder list.
        host.waitFor(FoodReminderList.class);
        host.clickRow(s(R.string.breakfast));
        host.waitFor(ReminderDetails.class);
        // The breakfast reminder starts off; this toggles it on before saving.
        host.click(R.id.enabledlayout);
        host.click(R.id.save_button);
        host.waitFor(FoodReminderList.class);
        host.back();

        // The first drawer call opens the general section and the second picks settings inside it.
        host.drawer(s(R.string.nav_general)).drawer(s(R.string.nav_settings));
        host.waitFor(WWSettings.class);
        host.click(R.id.custom_reminder_layout);
        host.waitFor(CustomReminderList.class);
        // A new custom reminder gets only a name and message and keeps the screen's default time;
        // the later assertion expects that default to be 15:00.
        host.click(R.id.add_button);
        host.waitFor(ReminderDetails.class);
        host.type(R.id.name, "Walk");
        host.type(R.id.message, "Time for a walk");
        host.click(R.id.save_button);
        host.waitFor(CustomReminderList.class);
        host.back();

        // the weight reminder on the weekday and at the time an hour from now
        Calendar soon = Calendar.getInstance();
        // One hour ahead keeps the weight reminder in the future. Near midnight this rolls into
        // the next day, which is why the weekday row is also taken from soon.
        soon.add(Calendar.HOUR_OF_DAY, 1);
        host.click(R.id.weight_reminder_layout);
        host.waitFor(ReminderDetails.class);
        host.click(R.id.weightdaylayout);
        // The row is found by the weekday's long name in the default locale, so it must match how
        // the list spells it.
        host.clickRow(soon.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, java.util.Locale.getDefault()));
        host.click(R.id.whenlayout);
        TimePickerDialog time = (TimePickerDialog) host.dialog();
        // The picker's time is set directly and then confirmed with its positive button, as a
        // user's OK would.
        time.updateTime(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.click(R.id.enabledlayout);
        host.click(R.id.save_button);
        host.waitFor(WWSettings.class);

        List<String> due = new ArrayList<>();
        ShadowAlarmManager.ScheduledAlarm weight = null;
        for (ShadowAlarmManager.ScheduledAlarm a : reminderAlarms()) {
            Reminder r = reminderOf(a);
            // Hour and minute are not padded, so 10:00 prints as "Breakfast 10:0" and 15:00 as
            // "Walk 15:0".
            due.add(r.getTitle(context) + " " + r.get(Calendar.HOUR_OF_DAY) + ":" + r.get(Calendar.MINUTE));
            // The alarm's trigger must equal the reminder's own next time, so the schedule and the
            // model agree.
            assertEquals(r.getNextTime(), a.getTriggerAtMs());
            // Remembers the weight reminder's alarm. If none is found it stays null and
            // reminderOf(weight) below throws.
            weight = r instanceof WeightReminder ? a : weight;
        }
        // Exactly three alarms: breakfast, the walk and the weight reminder.
        assertTrue(due.toString(), due.contains("Breakfast 10:0") && due.contains("Walk 15:0") && due.size() == 3);
        assertEquals(soon.get(Calendar.MINUTE), reminderOf(weight).get(Calendar.MINUTE));

        // the alarm fires: a notification; opening it shows the weight tracker
        weight.operation.send();
        // Lets the receiver run and post its notification before the notification manager is read.
        host.settle();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Index 0 assumes the weight reminder's notification is the only one posted so far.
        Notification posted = Shadows.shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(s(R.string.reminder_weight_message), String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Sending the content intent stands in for the user tapping the notification.
        posted.contentIntent.send();
        host.waitFor(WWWeightTracker.class);
    }

    @Test
    public void pushIsEnabledItsPreferencesSavedOnTheServerAndAnOpenedPushRoutesToItsScreen() throws Exception {
        // Logged in directly instead of through member(), because this test accepts the push
        // prompt instead of declining it.
        AppHost host = AppHost.loggedIn("member", "member1", WWDailyTracker.class);
        host.clickText(s(R.string.ok));
        // Polls the server's stored preferences until the opt-in shows up, rather than asserting
        // at once.
        host.until("push opt-in", () -> ReplacementServer.pushPreferences("member").toString().contains("alert_optedin"));
        assertTrue(ReplacementServer.pushActive("member"));

        // The reminder prompt still covers the tracker and would block the drawer.
        shownDialog().dismiss();
        host.drawer(s(R.string.nav_general)).drawer(s(R.string.nav_settings));
        host.waitFor(WWSettings.class);
        host.click(R.id.pushlayout);
        host.waitFor(PushSettings.class);
        host.clickText("Tips and recipes");
        host.waitFor(PushSettingDetails.class);
        // The test leaves with back and presses no save button, yet checks the server afterwards,
        // so leaving the screen is what must send the change.
        host.click(R.id.enablecheck);
        host.back();
        host.waitFor(PushSettings.class);
        List<String> texts = host.visibleTexts();
        // On the push settings list, the status text follows the category name.
        assertEquals(s(R.string.enabled), texts.get(texts.indexOf("Tips and recipes") + 1));
        String tips = "";
        // Keeps the last preference mentioning "alert_tips". If there is none, tips stays empty
        // and the failure message below shows nothing.
        for (String pref : ReplacementServer.pushPreferences("member")) {
            tips = pref.contains("\"alert_tips\"") ? pref : tips;
        }
        assertTrue(tips, tips.contains("\"Value\":\"true\""));

        // A push-opened broadcast with the extra "a" set; the test expects it to end on the
        // meeting finder.
        Intent opened = new Intent("com.urbanairship.push.NOTIFICATION_OPENED");
        opened.putExtra("a", "3");
        context.sendBroadcast(opened);
        host.waitFor(WWMeetingFinder.class);
    }

    /** Android updates every widget of a provider; Robolectric's widget manager lacks that call. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetsOfProvider extends ShadowAppWidgetManager {
        /**
         * Looks up every widget id of the provider and forwards to the id-array overload; with no
         * widgets for that provider the array is empty and nothing is updated.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    @Config(shadows = ShadowWidgetsOfProvider.class)
    public void widgetShowsTheWeightBadgeAndTheUntrackedCount() {
        AppHost host = member();
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(context));
        // Creating the widget renders it once through the provider, which the first assertions
        // read.
        int id = widgets.createWidget(AppWidget.class, R.layout.widget);
        // no weight entered this week: the weight badge, nothing untracked
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.wtlayout).getVisibility());
        assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.utlayout).getVisibility());

        // a quick add while offline waits to be synced
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Keeps the current network so it can be restored; a null active network makes the app see
        // itself offline.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        host.click(R.id.trackerbutton);
        host.waitFor(WWAddTrackerItem.class);
        host.clickText(s(R.string.quick_add_tracker_button));
        host.waitFor(WWAddTrackerQuickAdd.class);
        host.type(R.id.nametext, "Cake");
        host.type(R.id.pointstext, "7");
        host.click(R.id.trackerbutton);
        // The network comes back only after the quick add is saved, so the item is still counted
        // as not synced when the widget is read.
        Shadows.shadowOf(cm).setActiveNetworkInfo(wifi);

        View widget = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.utlayout).getVisibility());
        // A single quick add gives a count of 1 in the widget's text.
        assertEquals("1 items not yet synced", ((TextView) widget.findViewById(R.id.utText)).getText().toString());
    }

    /**
     * A Calendar at the given instant in the default time zone.
     */
    private static Calendar at(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal;
    }

    @Test
    public void nextReminderTimeFollowsFrequencyAndWeekday() {
        // Every expected value below is derived from this one reading of the clock.
        long now = System.currentTimeMillis();

        // daily: an hour ago means tomorrow, in an hour means today
        CustomReminder daily = new CustomReminder();
        // 3600000 ms is one hour, so this reminder time is already past today.
        daily.set(at(now - 3600000L));
        Calendar tomorrow = at(now - 3600000L);
        // Calendar.add on DAY_OF_YEAR keeps the wall-clock time across a daylight-saving change,
        // so the expected value matches even then.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.getTimeInMillis(), daily.getNextTime());
        daily.set(at(now + 3600000L));
        // A time still ahead is returned unchanged, not moved a day.
        assertEquals(now + 3600000L, daily.getNextTime());

        // weekly: each weekday picked comes within the next seven days, on that weekday and time
        WeightReminder weekly = new WeightReminder();
        // Runs through all seven Calendar weekday constants, Sunday to Saturday.
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            Calendar morning = at(now);
            morning.set(Calendar.HOUR_OF_DAY, 8);
            morning.set(Calendar.MINUTE, 30);
            // The time is set first and the weekday second; the reminder takes Calendar-style set
            // calls.
            weekly.set(morning);
            weekly.set(Calendar.DAY_OF_WEEK, day);
            long next = weekly.getNextTime();
            // 7 * 86400000 ms is seven days. If today is picked and 8:30 has already passed, the
            // next time falls next week at 8:30, which is still under the limit; if 8:30 is still
            // ahead, it is today.
            assertTrue("day " + day, next > now && next <= now + 7 * 86400000L);
            // After getNextTime, the reminder's own fields still hold the chosen weekday and hour.
            assertEquals(day, weekly.get(Calendar.DAY_OF_WEEK));
            assertEquals(8, weekly.get(Calendar.HOUR_OF_DAY));
        }

        // monthly: a moment ago means the same day and time next month
        CustomReminder monthly = new CustomReminder();
        // The frequency is set before the time, as in the daily case.
        monthly.setFrequency(Reminder.Frequency.MONTHLY);
        monthly.set(at(now - 5000L));
        Calendar nextMonth = at(now - 5000L);
        // Calendar.add on MONTH clamps the day (January 31 goes to the end of February), and the
        // expected value is built the same way.
        nextMonth.add(Calendar.MONTH, 1);
        assertEquals(nextMonth.getTimeInMillis(), monthly.getNextTime());

        // once: the time set is kept as it is, and it has expired once past
        CustomReminder once = new CustomReminder();
        once.setFrequency(Reminder.Frequency.NONE);
        // Two days ahead.
        once.set(at(now + 2 * 86400000L));
        assertEquals(now + 2 * 86400000L, once.getNextTime());
        once.set(at(now - 60000L));
        // A one-off time a minute in the past counts as expired.
        assertTrue(once.isExpired());
    }
}
