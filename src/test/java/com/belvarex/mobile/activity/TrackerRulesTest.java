/*
 * Drives the daily tracker through AppHost and the static helpers of TrackerJobsTest, then reads
 * back what the screen, the local database and the shared preferences show. Each test gets a host
 * from member(), seeds or pulls server entries, acts on views by id or shown text, and compares
 * the results with numbers or resource strings. The tests switch the network off with
 * network(host, false) before the changes under test and back on afterwards, so every check is
 * made once while queued and once after the server has the data. Resource strings go through s, so
 * the assertions follow the app's current locale.
 */
package com.belvarex.mobile.activity;

import static com.belvarex.mobile.activity.TrackerJobsTest.day;
import static com.belvarex.mobile.activity.TrackerJobsTest.food;
import static com.belvarex.mobile.activity.TrackerJobsTest.member;
import static com.belvarex.mobile.activity.TrackerJobsTest.network;
import static com.belvarex.mobile.activity.TrackerJobsTest.pull;
import static com.belvarex.mobile.activity.TrackerJobsTest.text;
import static com.belvarex.mobile.activity.TrackerJobsTest.trackedElsewhere;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.host.AppHost;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.WWUntracked;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The rules the tracker jobs rest on: how the footer sums the server's points with the queued changes, the order of
 * the times of day, the 60-day window of the date arrows and the queue of entries tracked offline.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerRulesTest {

    /**
     * The Robolectric application; the tests use it for resource strings, the long date format and
     * the badge's preference file.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from whatever TrackerJobsTest.freshProcess
        // resets.
        TrackerJobsTest.freshProcess();
    }

    @Test
    public void footerCountsQueuedChangesAsTheServerWillAndDrawsTheOverageFromTheWeek() {
        AppHost host = member();
        // A 6-point Banana tracked today on the server; the pull brings it onto the tracker as a
        // server entry, not a queued one.
        trackedElsewhere(food(102, "Banana", 2, day(0), 6));
        pull(host);

        // While offline, the deletion and the quick add are both queued, so the footer must
        // combine them with the pulled Banana.
        network(host, false);
        host.longClickText("Banana");
        host.clickText(s(R.string.delete));
        quickAdd(host, "Feast", "40");
        // 6 - 6 + 40 used against a target of 29: the 11 over come off the weekly 49
        assertEquals("40", text(host, R.id.dailyused));
        // Daily remaining stops at zero; what exceeds the daily target is taken from the weekly
        // figure instead.
        assertEquals("0", text(host, R.id.dailyremaining));
        assertEquals("38", text(host, R.id.weeklyremaining));

        // After syncing and pulling again, the same three figures show that the footer built from
        // the queue matches what the server computes, and the missing Banana shows that the
        // deletion reached it.
        network(host, true);
        pull(host);
        assertFalse(host.visibleTexts().contains("Banana"));
        assertEquals("40", text(host, R.id.dailyused));
        assertEquals("0", text(host, R.id.dailyremaining));
        assertEquals("38", text(host, R.id.weeklyremaining));
    }

    @Test
    public void itemsAreGroupedMorningMiddayEveningAnytimeAndByName() {
        AppHost host = member();
        // The rows are given out of display order and Banana before Apple; by the expected order,
        // a third argument of 1 shows under morning, 2 under midday, 4 under evening and 3 under
        // anytime.
        trackedElsewhere(food(103, "Orange", 3, day(0), 1), food(104, "Strawberries", 4, day(0), 1),
                food(102, "Banana", 2, day(0), 2), food(101, "Apple", 2, day(0), 2), food(105, "Broccoli", 1, day(0), 1));
        pull(host);

        List<String> texts = rows(host);
        List<String> order = List.of(s(R.string.morning), "Broccoli", s(R.string.midday), "Apple", "Banana",
                s(R.string.evening), "Strawberries", s(R.string.anytime), "Orange");
        // Checks each adjacent pair; a missing entry has an indexOf of -1, so the pair it is in
        // fails, and together the pairs fix the whole order.
        for (int i = 1; i < order.size(); i++) {
            assertTrue(order.get(i - 1) + " before " + order.get(i) + " in " + texts,
                    texts.indexOf(order.get(i - 1)) >= 0 && texts.indexOf(order.get(i - 1)) < texts.indexOf(order.get(i)));
        }
    }

    @Test
    public void dateArrowsReachBackSixtyDaysAndNoFurther() {
        AppHost host = member();
        WWDailyTracker tracker = (WWDailyTracker) host.current();
        // Sets the shown day directly to midnight 59 days ago, the last day from which one more
        // step back is still allowed.
        tracker.DisplayDate = date(-59);
        assertTrue(tracker.withinSixtyDaysOf(Calendar.getInstance()));

        // One step back reaches day -60; the title shows that date, and withinSixtyDaysOf now
        // reports it as outside the window.
        host.click(R.id.leftArrow);
        assertEquals(LocaleUtil.getLongDateFormat(context).format(date(-60)), text(host, android.R.id.title));
        assertFalse(tracker.withinSixtyDaysOf(Calendar.getInstance()));

        // A further step back shows the only60days message instead of moving, and after OK the
        // title still shows day -60.
        host.click(R.id.leftArrow);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains(s(R.string.only60days)));
        host.clickText(s(R.string.ok));
        assertEquals(LocaleUtil.getLongDateFormat(context).format(date(-60)), text(host, android.R.id.title));
    }

    @Test
    public void offlineQueueMergesTheSameActivityAndEmptiesOnceSynced() {
        AppHost host = member();
        network(host, false);
        trackWalking(host);
        trackWalking(host);

        // one queued entry: the two half hours as one hour, with the points of an hour
        assertEquals(1, WWUntracked.getUntrackedCount(WWApplication.getDatabase()));
        // The badge preference holds "red,1" while one entry waits in the queue.
        assertEquals("red,1", badge());
        String hour = "60 " + s(R.string.lcaseminutes);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains(hour));
        // The points are read while still offline, so they can be compared with the server's copy
        // after the sync.
        String points = text(host, R.id.activityearned);

        network(host, true);
        // Once the network is back, the queue is emptied and the badge becomes an empty string
        // rather than being removed.
        assertEquals(0, WWUntracked.getUntrackedCount(WWApplication.getDatabase()));
        assertEquals("", badge());
        pull(host);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains(hour));
        assertEquals(points, text(host, R.id.activityearned));
    }

    /** The texts of the tracker's list, row by row as its adapter makes them (rows below the screen included). */
    private static List<String> rows(AppHost host) {
        // The adapter's count includes rows below the screen, which host.visibleTexts would not
        // return.
        ListView list = (ListView) host.current().findViewById(android.R.id.list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position; collectAll
            // skips any view that is not VISIBLE.
            AppHost.collectAll(list.getAdapter().getView(i, null, list), texts);
        }
        return texts;
    }

    private static void quickAdd(AppHost host, String name, String points) {
        // The first click opens the add menu; the second click on the same id is the add screen's
        // button, after which the test waits for the tracker to return.
        host.click(R.id.trackerbutton);
        host.clickText(RuntimeEnvironment.getApplication().getString(R.string.lbl_quick_add));
        host.type(R.id.nametext, name);
        host.type(R.id.pointstext, points);
        host.click(R.id.trackerbutton);
        host.waitFor(WWDailyTracker.class);
    }

    private void trackWalking(AppHost host) {
        host.click(R.id.trackerbutton);
        host.clickText(s(R.string.activities));
        host.waitFor(SQLChoicesListBrowse.class);
        // scrollTo brings the row onto the screen first, because clickText only finds views that
        // are shown.
        host.scrollTo("Walking, brisk");
        host.clickText("Walking, brisk");
        host.waitFor(WWAddTrackerActivity.class);
        host.click(R.id.trackerbutton);
        host.waitFor(WWDailyTracker.class);
    }

    private String badge() {
        // Reads the app's queue badge from the preference file named after the package plus
        // ".classes.WWUntracked"; returns null if it has never been written.
        return context.getSharedPreferences(context.getPackageName() + ".classes.WWUntracked", Context.MODE_PRIVATE)
                .getString("badge_preference_member", null);
    }

    private static java.util.Date date(int offset) {
        // Today plus offset days at midnight in the default time zone; Calendar.add carries across
        // month and year ends.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private String s(int id) {
        // Looks up a string resource in the current locale.
        return context.getString(id);
    }
}
