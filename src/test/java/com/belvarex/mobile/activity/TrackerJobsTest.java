/*
 * Robolectric tests that log a member in through AppHost, drive the daily tracker and its add,
 * search, settings and photo meal screens by tapping views, and compare the texts shown with what
 * the replacement server holds. Helpers at the bottom build food and activity entries and push
 * them to the server through the app's own web service calls. Other helpers simulate
 * pull-to-refresh and network changes, and fill number picker dialogs. Each test first releases
 * the static database and photo meal store through freshProcess and then logs in with member().
 * Expected figures are worked from the member's daily 29 and weekly 49 that the first test reads.
 */
package com.belvarex.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.host.AppHost;
import com.belvarex.mobile.manager.PhotoMealManager;
import com.belvarex.mobile.model.MealPhoto;
import com.belvarex.mobile.model.WWPhotoMeal;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.entry.ActivityItemEntry;
import com.belvarex.mobile.net.entry.FoodItemEntry;
import com.belvarex.mobile.net.model.HealthCheckEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.WWUntracked;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import replacementserver.ReplacementServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The member's daily points tracker, from the landing screen, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TrackerJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // This runs before every test, so static state held by WWApplication from the previous
        // test is dropped before the next login.
        freshProcess();
    }

    @Test
    public void trackerShowsTheDaysItemsAndPointsFromTheServer() {
        // With nothing tracked, remaining equals the full daily 29 and weekly 49.
        AppHost host = member();
        assertEquals("29", text(host, R.id.dailyremaining));
        assertEquals("49", text(host, R.id.weeklyremaining));
        assertTrue(host.visibleTexts().contains(s(R.string.noTrackedThisDay)));

        // The entries are written straight to the server, and the assertions after the pull check
        // that the tracker shows them. Time of day 2 puts the banana under the midday heading.
        trackedElsewhere(food(102, "Banana", 2, day(0), 6), activity(602, "Walking, brisk", 30, 3));
        pull(host);

        List<String> texts = host.visibleTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of(s(R.string.midday), "Banana", "6", s(R.string.activities), "Walking, brisk")));
        // Banana at 6 points leaves 29 - 6 = 23. The walk's 3 points are earned and none of them
        // are used yet, so 3 remain.
        assertEquals("6", text(host, R.id.dailyused));
        assertEquals("23", text(host, R.id.dailyremaining));
        assertEquals("3", text(host, R.id.activityearned));
        assertEquals("3", text(host, R.id.activityremaining));

        // 7 over the target: the week's activity (the member's setting) covers 3, the weekly allowance 4
        trackedElsewhere(food(112, "Cheddar cheese", 4, day(0), 30));
        pull(host);
        // 6 + 30 = 36 used, which is 7 over 29. The activity's 3 go first and leave 0, and the
        // other 4 come off the week: 49 - 4 = 45.
        assertEquals("36", text(host, R.id.dailyused));
        assertEquals("0", text(host, R.id.activityremaining));
        assertEquals("45", text(host, R.id.weeklyremaining));
    }

    @Test
    public void arrowsShowAnotherDayAndTodayComesBack() {
        AppHost host = member();
        // The apple is dated yesterday with time of day 1, and the assertions expect it under the
        // morning heading.
        trackedElsewhere(food(101, "Apple", 1, day(-1), 2));
        pull(host);

        host.click(R.id.leftArrow);
        assertEquals(longDate(-1), text(host, android.R.id.title));
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of(s(R.string.morning), "Apple")));
        // Only the apple's 2 points count for yesterday.
        assertEquals("2", text(host, R.id.dailyused));

        // the "today" action shows today's day of the month
        host.clickText(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
        assertEquals(longDate(0), text(host, android.R.id.title));
        assertTrue(host.visibleTexts().contains(s(R.string.noTrackedThisDay)));
    }

    @Test
    public void addItemHubOffersItsRows() {
        AppHost host = member();
        // The tracker's add button opens the hub, and the assertion expects every row heading
        // listed there.
        host.click(R.id.trackerbutton);
        host.waitFor(WWAddTrackerItem.class);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of(s(R.string.lbl_favorites),
                s(R.string.lbl_items_i_created), s(R.string.lbl_recently_added), s(R.string.lbl_scanned_foods),
                s(R.string.nav_restaurants), s(R.string.nav_points_plus_calculator), s(R.string.lbl_quick_add),
                s(R.string.activities))));
    }

    @Test
    public void trackAFoodFoundBySearch() {
        // search() returns only after a result other than the typed term shows, so Banana can be
        // tapped at once.
        AppHost host = search(member(), "banana");
        host.clickText("Banana");
        host.waitFor(WWAddTrackerFood.class);
        host.click(R.id.servingstext);
        // Two servings are picked, so the points compared in tracksWithItsPoints are the add
        // screen's figure after that change.
        pick(host, 2);
        tracksWithItsPoints(host, "Banana");
    }

    @Test
    public void foodWhoseTrackingFailsStaysOnItsScreen() {
        AppHost host = search(member(), "banana");
        host.clickText("Banana");
        host.waitFor(WWAddTrackerFood.class);
        ReplacementServer.stop();  // the service cannot be reached while the phone is online
        host.click(R.id.trackerbutton);
        // settle() is used instead of waitFor because the screen is expected not to change. The
        // test then checks that the add screen is still current and that some dialog is showing.
        host.settle();

        assertTrue(host.current() instanceof WWAddTrackerFood);
        assertNotNull("no error shown", host.dialog());
    }

    @Test
    public void trackARecipe() {
        AppHost host = member();
        // The recipe is reached by browsing rather than search: Find, Recipes, Course, Side Dish,
        // then the result.
        host.drawer(s(R.string.nav_find));
        host.waitFor(WWBrowse.class);
        host.click(R.id.recipeslayout);
        host.waitFor(WWBrowseRecipes.class);
        host.click(R.id.courselayout);
        host.waitFor(SQLChoicesListBrowse.class);
        host.clickText("Side Dish");
        host.waitFor(WWBrowseRecipesResults.class);
        host.clickText("Roasted Broccoli");
        host.waitFor(WWAddTrackerRecipe.class);
        host.click(R.id.servingstext);
        pick(host, 2);
        tracksWithItsPoints(host, "Roasted Broccoli");
    }

    @Test
    public void trackAMeal() {
        AppHost host = mealFound(member(), "salmon", "Salmon Dinner");
        // The meal's points are read before tracking, so they can be compared with daily used
        // after the meal is reopened and saved again.
        String points = text(host, R.id.pointsText);
        tracksWithItsPoints(host, "Salmon Dinner");

        // reopened, the tracked meal has its items and points; saved unchanged, it keeps them
        host.clickText("Salmon Dinner");
        host.waitFor(WWAddTrackerMeal.class);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("Salmon fillet", "Potato, baked", "Spinach")));
        tracksWithItsPoints(host, "Salmon Dinner");
        // Used stays at the meal's points rather than doubling, so saving the reopened entry
        // changes it instead of adding a second one.
        assertEquals(points, text(host, R.id.dailyused));
    }

    @Test
    public void trackAnActivity() {
        AppHost host = member();
        host.click(R.id.trackerbutton);
        host.clickText(s(R.string.activities));
        host.waitFor(SQLChoicesListBrowse.class);
        // The row is scrolled into view before it is tapped, since clickText acts on visible
        // texts.
        host.scrollTo("Walking, brisk");
        host.clickText("Walking, brisk");
        host.waitFor(WWAddTrackerActivity.class);
        String points = text(host, R.id.pointsText);

        host.click(R.id.trackerbutton);
        host.waitFor(WWDailyTracker.class);
        // The walk keeps its default 30 minutes. Its points count as earned activity, not as used.
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(
                List.of(s(R.string.activities), "Walking, brisk", points, "30 " + s(R.string.lcaseminutes))));
        assertEquals(points, text(host, R.id.activityearned));
    }

    @Test
    public void quickAddAFoodWithItsPoints() {
        AppHost host = member();
        host.click(R.id.trackerbutton);
        host.clickText(s(R.string.lbl_quick_add));
        host.waitFor(WWAddTrackerQuickAdd.class);
        host.type(R.id.nametext, "Cake");
        host.type(R.id.pointstext, "7");
        // The evening image sets the time of day, so the entry is expected under the evening
        // heading.
        host.click(R.id.eveningimg);
        host.click(R.id.trackerbutton);
        host.waitFor(WWDailyTracker.class);

        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(
                List.of(s(R.string.evening), "Cake - " + s(R.string.labelquickaddedfood), "7")));
        assertEquals("7", text(host, R.id.dailyused));
        // 7 used leaves 29 - 7 = 22.
        assertEquals("22", text(host, R.id.dailyremaining));
    }

    @Test
    public void trackSeveralItemsAtOnce() {
        AppHost host = member();
        host.drawer(s(R.string.nav_find));
        host.waitFor(WWBrowse.class);
        host.click(R.id.foodslayout);
        host.waitFor(WWBrowseFoods.class);
        host.click(R.id.typeoffoodlayout);
        host.waitFor(SQLChoicesListBrowse.class);
        host.clickText("Fruits");
        host.waitFor(WWBrowseFoodsResults.class);
        // tick() sets each row's multi-add checkbox. multi_add_track then opens the list of the
        // ticked foods so they can be tracked together.
        tick(host, "Apple");
        tick(host, "Banana");
        host.click(R.id.multi_add_track);
        host.waitFor(MultiAddListActivity.class);
        host.click(R.id.track_button);
        host.waitFor(WWDailyTracker.class);

        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("Apple", "Banana")));
        assertEquals("5", text(host, R.id.dailyused));  // 2 + 3, as the list showed them
    }

    @Test
    public void offlineTrackingIsQueuedAndSyncedWhenTheConnectionReturns() {
        AppHost host = member();
        // Both entries are made offline. cakeQuickAddedOffline turns the network off, and
        // photoMealQuickAdded runs with it still off.
        cakeQuickAddedOffline(host);
        photoMealQuickAdded(host, "Picnic basket", 4);

        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("Cake - " + s(R.string.labelquickaddedfood), "Picnic basket - " + s(R.string.labelquickaddedfood))));
        // 7 for the cake plus 4 for the photo meal make 11. The last-updated label is shown, and
        // both entries wait in the untracked table.
        assertEquals("11", text(host, R.id.dailyused));
        assertTrue(host.current().findViewById(R.id.lastUpdatedLabel).isShown());
        assertEquals(2, WWUntracked.getUntrackedCount(WWApplication.getDatabase()));

        // network(true) sends the connectivity broadcast, and the untracked table must be empty by
        // the time it settles.
        network(host, true);
        assertEquals(0, WWUntracked.getUntrackedCount(WWApplication.getDatabase()));
        // The pull reloads from the server, so the same texts and the same 11 afterwards show that
        // the entries reached it. The photo's upload is checked too.
        pull(host);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("Cake - " + s(R.string.labelquickaddedfood), "Picnic basket - " + s(R.string.labelquickaddedfood))));
        assertEquals("11", text(host, R.id.dailyused));
        assertFalse(ReplacementServer.uploadedImages().isEmpty());
    }

    @Test
    public void unsyncedQuickAddIsKeptWhenSendingItAgainFails() {
        AppHost host = member();
        cakeQuickAddedOffline(host);

        // online again, but the server does not answer when the entry is sent again
        ReplacementServer.stop();
        // Only the active network is set here. Unlike network(), no connectivity broadcast is
        // sent, so the entry is sent again only when the tracker button is pressed below.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.clickText("Cake - " + s(R.string.labelquickaddedfood));
        host.waitFor(WWAddTrackerQuickAdd.class);
        host.click(R.id.trackerbutton);
        host.settle();
        // The failed send leaves the cake's one untracked entry in place.
        assertEquals(1, WWUntracked.getUntrackedCount(WWApplication.getDatabase()));
    }

    @Test
    public void editAndDeleteTrackedItems() {
        AppHost host = member();
        // This is the same server data as in the first test: the banana at 6 and the walk at 30
        // minutes for 3.
        trackedElsewhere(food(102, "Banana", 2, day(0), 6), activity(602, "Walking, brisk", 30, 3));
        pull(host);

        host.clickText("Walking, brisk");
        host.waitFor(WWAddTrackerActivity.class);
        host.click(R.id.servingstext);
        // 60 minutes replaces the walk's 30. The points are read after the picker closes, so they
        // reflect the new duration.
        pick(host, 60);
        String points = text(host, R.id.pointsText);
        host.click(R.id.trackerbutton);
        host.waitFor(WWDailyTracker.class);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("60 " + s(R.string.lcaseminutes), points)));
        assertFalse(host.visibleTexts().contains("30 " + s(R.string.lcaseminutes)));
        assertEquals(points, text(host, R.id.activityearned));

        host.clickText("Banana");
        host.waitFor(WWAddTrackerFood.class);
        host.click(R.id.servingstext);
        pick(host, 3);
        tracksWithItsPoints(host, "Banana");

        // The banana is deleted through its row's long-press menu. until() polls because the row
        // may not disappear at once.
        host.longClickText("Banana");
        host.clickText(s(R.string.delete));
        host.until("Banana deleted", () -> !host.visibleTexts().contains("Banana"));
        // The banana was the only food counted as used, since the walk's points are earned, so
        // used falls to 0.
        assertEquals("0", text(host, R.id.dailyused));
        // Pulling again checks that the deletion reached the server and not only the list on
        // screen.
        pull(host);
        assertFalse(host.visibleTexts().contains("Banana"));
    }

    @Test
    public void deletingOfflineWhileOverTheWeekKeepsTheWeeksOverage() {
        AppHost host = member();
        // 57 over the day's 29: the week's 49 and 8 more
        trackedElsewhere(food(102, "Banana", 2, day(0), 6), food(112, "Cheddar cheese", 4, day(0), 80));
        pull(host);
        // 6 + 80 = 86 used is 57 over 29, which is 8 past the week's 49.
        assertEquals("-8", text(host, R.id.weeklyremaining));

        // The deletion below happens with no active network.
        network(host, false);
        host.longClickText("Banana");
        host.clickText(s(R.string.delete));
        host.until("Banana deleted", () -> !host.visibleTexts().contains("Banana"));
        // 51 over: still 2 more than the week's 49
        assertEquals("-2", text(host, R.id.weeklyremaining));
    }

    @Test
    public void photoMealIsTakenAndTrackedOrSavedAsADraft() {
        AppHost host = member();
        photoMealQuickAdded(host, "Lunch", 4);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("Lunch - " + s(R.string.labelquickaddedfood), "4")));
        // The photo of the tracked meal must have been uploaded to the server.
        assertFalse(ReplacementServer.uploadedImages().isEmpty());

        draftSaved(host, "Picnic");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of(s(R.string.saved_photos), "Picnic")));
        // The draft is not counted, so used stays at the tracked photo meal's 4.
        assertEquals("4", text(host, R.id.dailyused));
    }

    @Test
    public void deletingTodaysDraftKeepsThePhotoOfYesterdaysDraftOfTheSameName() throws Exception {
        // member() is called only to log in. The drafts are made directly through
        // PhotoMealManager, not through the screens.
        member();
        PhotoMealManager drafts = WWApplication.getPhotoMealManager();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        Calendar today = Calendar.getInstance();
        // Both drafts get the same name, the one the manager offers for today.
        String name = drafts.getNextNameForDay(today);
        List<MealPhoto> photos = new ArrayList<>();
        for (Calendar day : List.of(yesterday, today)) {
            WWPhotoMeal draft = new WWPhotoMeal();
            draft.setName(name);
            // The photos are numbered 1 for yesterday's draft and 2 for today's, from
            // photos.size() + 1.
            MealPhoto photo = new MealPhoto(MealPhoto.MealPhotoType.DRAFT_PHOTO, photos.size() + 1);
            photo.setMealName(name);
            drafts.add(day, draft, photo);
            photos.add(photo);
        }

        drafts.removeMealForDay(today, name, MealPhoto.MealPhotoType.DRAFT_PHOTO);
        // assertSame checks identity: the queue must still return the very photo object that was
        // added for yesterday.
        assertSame(photos.get(0), WWApplication.getMealPhotoQueue().getByName(name));
    }

    @Test
    public void savedPhotoMealIsFoundAndTrackedWithItsPoints() {
        AppHost host = member();
        draftSaved(host, "Picnic");

        savedPhotoMealOpened(host, "Picnic");
        host.click(R.id.pointsCoin);
        // The points coin opens a number picker, and 5 is set as the meal's points.
        pick(host, 5);
        host.clickText(s(R.string.quick_add_tracker_button));
        host.waitFor(WWDailyTracker.class);

        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("Picnic - " + s(R.string.labelquickaddedfood), "5")));
        // Tracking the only saved draft also removes the saved photos section from the tracker.
        assertFalse(host.visibleTexts().contains(s(R.string.saved_photos)));
        assertEquals("5", text(host, R.id.dailyused));
    }

    @Test
    public void draftRenamedToATakenNameIsKept() {
        AppHost host = member();
        draftSaved(host, "Picnic");
        draftSaved(host, "Lunch");

        savedPhotoMealOpened(host, "Lunch");
        host.type(R.id.mealname, "Picnic");
        host.clickText(s(R.string.save_for_later_tracker_button));
        // Renaming Lunch to Picnic is refused with the name_already_tracked message.
        assertTrue(host.visibleTexts().contains(s(R.string.name_already_tracked)));
        host.clickText(s(R.string.ok));
        // After OK the test backs out without saving, through the saved photo meals list, and both
        // drafts must still be listed under their own names.
        host.back();
        host.waitFor(WWFindPhotoMeal.class);
        host.back();
        host.waitFor(WWDailyTracker.class);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("Picnic", "Lunch")));
    }

    @Test
    public void healthyChecksAreSaved() {
        AppHost host = member();
        int check = firstCheckTicked(host);
        // The check is saved from the menu. savedCheck reads the server's copy of today, so the
        // loop below waits for the save to arrive there.
        host.menu(R.id.save);

        // today as the server now answers it
        host.until("the saved check", () -> savedCheck(check) == 3);
    }

    @Test
    public void healthyChecksSavedOnTheWayToYesterdayShowYesterday() {
        AppHost host = member();
        int check = firstCheckTicked(host);
        host.click(R.id.leftArrow);
        // Moving to yesterday with an unsaved tick asks first, and OK saves the tick on the way.
        host.clickText(s(R.string.ok));

        host.until("yesterday", () -> longDate(-1).equals(text(host, android.R.id.title)));
        // After the move, the day held by getTodayTrackerDay() is dated yesterday in day()'s form.
        assertEquals(day(-1), WWWebServices.getTodayTrackerDay().ApplicableDate);

        // back on today, the check just saved
        host.click(R.id.rightArrow);
        // Back on today, both must hold: the check saved as 3, and the held day dated today again.
        host.until("the saved check", () -> savedCheck(check) == 3 && day(0).equals(WWWebServices.getTodayTrackerDay().ApplicableDate));
    }

    /** Opens the healthy checks from the menu and ticks the third box of the first check; gives that check's id. */
    private static int firstCheckTicked(AppHost host) {
        host.drawer(RuntimeEnvironment.getApplication().getString(R.string.nav_healthy_checks));
        host.waitFor(WWHealthyChecks.class);
        View row = host.current().findViewById(R.id.hcrow1);
        row.findViewById(R.id.hchk3).performClick();
        // The row's tag carries the check's id, and the cast needs it to be an Integer.
        return (Integer) row.getTag();
    }

    /**
     * Looks up the check by id among the held day's healthy items and returns its value, or -1 if
     * it is absent, which keeps the callers' until() polling.
     */
    private static int savedCheck(int id) {
        for (HealthCheckEntry entry : WWWebServices.getTodayTrackerDay().HealthyItems.HealthCheckEntry) {
            if (entry.Id == id) {
                return entry.Value;
            }
        }
        return -1;
    }

    @Test
    public void pointsTargetAndWeeklyAllowanceAreAdjusted() {
        AppHost host = settings(member());
        // The daily target is set to a custom 31 through its adjust dialog and confirmed.
        host.click(R.id.editdpaimg);
        host.waitFor(com.belvarex.mobile.dialog.WWPointsAdjust.class);
        host.click(R.id.radioadjusted);
        pick(host, 31);
        confirm(host, R.string.pointsadjustSetOK);
        assertEquals("31", text(host, R.id.dpatext));

        // The weekly allowance is set to a custom 46 the same way.
        host.click(R.id.editwptimg);
        host.waitFor(com.belvarex.mobile.dialog.WWPointsAdjust.class);
        host.click(R.id.radioadjusted);
        pick(host, 46);
        confirm(host, R.string.pointsadjustSetOK);
        assertEquals("46", text(host, R.id.wpttext));

        host.back();
        host.waitFor(WWDailyTracker.class);
        // With nothing tracked, remaining equals the new target and allowance.
        assertEquals("31", text(host, R.id.dailyremaining));
        assertEquals("46", text(host, R.id.weeklyremaining));
    }

    @Test
    public void techniqueIsSwitchedToSimplyFilling() {
        // a meal of 8 points, 5 of them from foods that are not filling
        AppHost host = settings(trackMeal(member(), "sandwich", "Turkey-free Sandwich Lunch"));
        host.click(R.id.edittechniqueimg);
        host.waitFor(com.belvarex.mobile.dialog.WWTechniqueSelect.class);
        host.click(R.id.fillingbtn);
        confirm(host, R.string.techniqueSetOK);
        assertEquals(s(R.string.simplyfilling), text(host, R.id.foodplantext));
        // FoodSystem is read from the day held by the web services, and after the switch the test
        // expects 16.
        assertEquals(16, WWWebServices.getTodayTrackerDay().FoodSystem);

        host.back();
        host.waitFor(WWDailyTracker.class);
        // In simply filling, the tracker shows a weekly used figure in place of the daily one.
        assertTrue(host.current().findViewById(R.id.weeklyusedlayout).isShown());
        assertFalse(host.current().findViewById(R.id.dailyusedlayout).isShown());
        assertEquals("5", text(host, R.id.weeklyused));

        // the week counts what is not filling: the meal's 5 and the cheese, not the banana
        trackedElsewhere(food(102, "Banana", 2, day(0), 3), food(112, "Cheddar cheese", 2, day(0), 3));
        pull(host);
        assertEquals("8", text(host, R.id.weeklyused));

        // a meal tracked now (6 points, 5 not filling) counts all its points back in tracking
        settings(trackMeal(host, "pasta", "Pasta Night")).click(R.id.edittechniqueimg);
        host.waitFor(com.belvarex.mobile.dialog.WWTechniqueSelect.class);
        host.click(R.id.trackingbtn);
        confirm(host, R.string.techniqueSetOK);
        host.back();
        host.waitFor(WWDailyTracker.class);
        // Back in tracking, daily used counts every point: the first meal's 8, the banana's 3, the
        // cheese's 3 and Pasta Night's 6 make 20.
        assertEquals("20", text(host, R.id.dailyused));
        // scrollTo brings the Pasta Night row on screen, so its 6 is among the visible texts.
        assertTrue(host.visibleTexts().toString(), host.scrollTo("Pasta Night").visibleTexts().contains("6"));
    }

    @Test
    public void onlyFillingFoodsAreShown() {
        AppHost host = settings(member());
        host.click(R.id.fillingbutton);
        // The button writes the onlyfilling flag to the package's .preferences file; false is the
        // default read when it was never written.
        assertTrue(context.getSharedPreferences(context.getPackageName() + ".preferences", Context.MODE_PRIVATE)
                .getBoolean("onlyfilling", false));

        host.back();
        host.waitFor(WWDailyTracker.class);
        // Searching for potato must show the baked potato but not the chips.
        search(host, "potato");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("Potato, baked"));
        assertFalse(host.visibleTexts().contains("Potato chips"));
    }

    // ---- the member, the server and the device

    /**
     * Robolectric keeps the app's classes loaded from one test to the next, where a device starts a new process:
     * the database the last test's app opened and its photo meal store are let go of.
     */
    static void freshProcess() {
        WWApplication.closeDatabase();
        // Reflection sets the private static field to null, so WWApplication no longer holds the
        // previous test's photo meal store.
        ReflectionHelpers.setStaticField(WWApplication.class, "photoMealManager", null);
    }

    static AppHost member() {
        // Logs in with the fixed member credentials and waits for the daily tracker.
        AppHost host = AppHost.loggedIn("member", "member1", WWDailyTracker.class);
        // the landing screen's one-time prompts (push, reminders)
        while (host.dialog() instanceof AlertDialog) {
            ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            host.settle();
        }
        return host;
    }

    /** Presses the screen's OK, confirms, and waits for the server's answer to be confirmed too. */
    private void confirm(AppHost host, int confirmation) {
        host.click(R.id.okbtn);
        host.clickText(s(R.string.ok));
        // The {val} placeholder is removed and only the first 12 characters are matched, so the
        // value the server reports does not matter. The remaining text must be at least 12
        // characters long, or substring throws.
        String done = s(confirmation).replace("{val}", "");
        host.until("confirmation", () -> host.visibleTexts().stream().anyMatch(t -> t.startsWith(done.substring(0, 12))));
        // This OK closes the confirmation and returns to WWSettings.
        host.clickText(s(R.string.ok));
        host.waitFor(WWSettings.class);
    }

    /** Taps the search icon of the action bar and types the term into the search drawer's field. */
    private static AppHost search(AppHost host, String term) {
        host.menu(R.id.search).slideDrawers();
        host.type(android.support.v7.appcompat.R.id.search_src_text, term);
        // Waits until more than one text shows and one of them contains the term without equalling
        // it, which passes over the field's own text. The term must be lower case, because only
        // the shown texts are lowercased.
        host.until("search results", () -> host.visibleTexts().size() > 1 && host.visibleTexts().stream().anyMatch(t -> t.toLowerCase().contains(term) && !t.equals(term)));
        return host;
    }

    private AppHost settings(AppHost host) {
        // Settings sits under the General group of the drawer, so two drawer taps are needed.
        host.drawer(s(R.string.nav_general)).drawer(s(R.string.nav_settings));
        host.waitFor(WWSettings.class);
        return host;
    }

    /** What the member tracked elsewhere (the website, another phone) reaches the server as the app's own calls send it. */
    static void trackedElsewhere(Object... entries) {
        for (Object entry : entries) {
            // Activity entries go to SetTrackerActivityEntry and anything else is cast to
            // FoodItemEntry. Each call must return true, or the test fails.
            assertTrue(entry instanceof ActivityItemEntry
                    ? WWApplication.getInstanceWS().SetTrackerActivityEntry((ActivityItemEntry) entry)
                    : WWApplication.getInstanceWS().SetTrackerFoodEntry((FoodItemEntry) entry));
        }
    }

    /**
     * Builds one serving of a core food with the given points. The date is a day() string in
     * yyyy-MM-dd form. Fields other than Id and TimeDay are strings, so counts and flags are
     * written as text.
     */
    static FoodItemEntry food(long id, String name, int timeOfDay, String date, int points) {
        FoodItemEntry entry = new FoodItemEntry();
        entry.Id = id;
        entry.Name = name;
        entry.Date = date;
        entry.TimeDay = timeOfDay;
        entry.ServingCount = "1";
        entry.ServingSize = "1";
        entry.Points = String.valueOf(points);
        entry.IsCore = "Y";
        entry.IsExpress = "false";
        entry.IsMemberFood = "false";
        return entry;
    }

    /**
     * Activities are always dated today with intensity 2.
     */
    static ActivityItemEntry activity(long id, String name, int minutes, int points) {
        ActivityItemEntry entry = new ActivityItemEntry();
        entry.Id = id;
        entry.Name = name;
        entry.Date = day(0);
        // Integer division and remainder give hours and minutes: 30 becomes 00:30:00 and 60
        // becomes 01:00:00.
        entry.Duration = String.format("%02d:%02d:00", minutes / 60, minutes % 60);
        entry.Intensity = "2";
        entry.Points = String.valueOf(points);
        entry.IsExpress = "false";
        return entry;
    }

    /**
     * Shifts today by offset days, so -1 is yesterday, and formats the result as yyyy-MM-dd, the
     * form entries carry and ApplicableDate is compared with.
     */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /**
     * Applies the same day shift but uses the app's locale long date format, the form the
     * tracker's title shows.
     */
    private String longDate(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return LocaleUtil.getLongDateFormat(context).format(c.getTime());
    }

    /** Pulls the tracker's list down from the top, as a finger would. */
    static void pull(AppHost host) {
        View list = host.current().findViewById(android.R.id.list);
        long t = SystemClock.uptimeMillis();
        // The touch goes down near the top at y=10, moves to y=400 100 ms later, and is released
        // at y=400 another 100 ms on. settle() runs before the test reads the screen.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
        host.settle();
    }

    /** The device loses or regains its network, and tells the app as Android does. */
    static void network(AppHost host, boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline sets no active network at all (null), and online sets a connected Wi-Fi network.
        Shadows.shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The broadcast's EXTRA_NO_CONNECTIVITY is the opposite of connected, so receivers see the
        // same state as the shadowed manager.
        change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
        context.sendBroadcast(change);
        host.settle();
    }

    /** Offline, the tracker's quick add tracks "Cake" at 7 points; back on the daily tracker. */
    static void cakeQuickAddedOffline(AppHost host) {
        // The network is left off. Callers that need it back call network(host, true).
        network(host, false);
        host.click(R.id.trackerbutton);
        host.clickText(RuntimeEnvironment.getApplication().getString(R.string.lbl_quick_add));
        // Unlike quickAddAFoodWithItsPoints, no time of day is picked, and the quick add screen is
        // not waited for before typing.
        host.type(R.id.nametext, "Cake");
        host.type(R.id.pointstext, "7");
        host.click(R.id.trackerbutton);
        host.waitFor(WWDailyTracker.class);
    }

    /** The menu's meal builder entry opens the saved photo meals, whose photo button takes a picture with the camera. */
    static void photoTaken(AppHost host) {
        host.drawer(RuntimeEnvironment.getApplication().getString(R.string.nav_meal_builder));
        host.waitFor(WWFindPhotoMeal.class);
        host.click(R.id.btnPhotoMeal);
        host.waitFor(WWAddTrackerPhotoMeal.class);
    }

    /** Takes a photo meal with this name and saves it for later, as a draft; back on the daily tracker. */
    static void draftSaved(AppHost host, String name) {
        photoTaken(host);
        host.type(R.id.mealname, name);
        // Save for later keeps the meal as a draft, which the photo meal test shows is not counted
        // in used points.
        host.clickText(RuntimeEnvironment.getApplication().getString(R.string.save_for_later_tracker_button));
        host.waitFor(WWDailyTracker.class);
    }

    /** The menu's meal builder lists the saved photo meals; opens the one with this name. */
    static void savedPhotoMealOpened(AppHost host, String name) {
        host.drawer(RuntimeEnvironment.getApplication().getString(R.string.nav_meal_builder));
        host.waitFor(WWFindPhotoMeal.class);
        host.clickRow(name);
        host.waitFor(WWAddTrackerPhotoMeal.class);
    }

    /** Takes a photo meal with its name and points and tracks it by quick add. */
    static void photoMealQuickAdded(AppHost host, String name, int points) {
        photoTaken(host);
        host.type(R.id.mealname, name);
        host.click(R.id.pointsCoin);
        // pick() fills the number dialog that the points coin opens.
        pick(host, points);
        host.clickText(RuntimeEnvironment.getApplication().getString(R.string.quick_add_tracker_button));
        host.waitFor(WWDailyTracker.class);
    }

    /** Tracks the item of the add screen shown and checks that the tracker lists it with its points, counted as used. */
    private static void tracksWithItsPoints(AppHost host, String name) {
        // The points are read before leaving the add screen and must then match both a visible
        // text and daily used. That holds only when this item is the only thing counted as used
        // that day.
        String points = text(host, R.id.pointsText);
        host.click(R.id.trackerbutton);
        host.waitFor(WWDailyTracker.class);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of(name, points)));
        assertEquals(points, text(host, R.id.dailyused));
    }

    /** Finds a meal by search and opens it. */
    private static AppHost mealFound(AppHost host, String term, String meal) {
        // The results are narrowed to the Meals & recipes tab before the test waits for the meal's
        // name.
        search(host, term).clickText("Meals & recipes");
        host.until("meals", () -> host.visibleTexts().contains(meal));
        host.clickText(meal);
        host.waitFor(WWAddTrackerMeal.class);
        return host;
    }

    /** Finds a meal by search and tracks it as it is. */
    private static AppHost trackMeal(AppHost host, String term, String meal) {
        mealFound(host, term, meal).click(R.id.trackerbutton);
        host.waitFor(WWDailyTracker.class);
        return host;
    }

    /** Enters a number in the number picker dialog that shows, and sets it. */
    static void pick(AppHost host, int number) {
        assertNotNull("no number picker", host.dialog());
        // The dialog's first EditText, found depth-first, takes the number. If the dialog has
        // none, findEditText gives null and setText throws.
        EditText field = findEditText(host.dialog().getWindow().getDecorView());
        field.setText(String.valueOf(number));
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /**
     * Depth-first search for the first EditText under v, checking each child in order; null when
     * there is none.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Ticks the multi-add box of the list row that shows this text. */
    private static void tick(AppHost host, String text) {
        host.scrollTo(text);
        // Finds the row's visible label, then climbs through its parents until one contains the
        // multi-add checkbox, which is taken as the row.
        View v = find(host.current().getWindow().getDecorView(), text);
        assertNotNull(text, v);
        while (v.findViewById(R.id.multi_add_checkbox) == null) {
            v = (View) v.getParent();
        }
        v.findViewById(R.id.multi_add_checkbox).performClick();
        host.settle();
    }

    /**
     * Depth-first search that matches only a TextView whose text is exactly equal and which is
     * shown, so hidden copies of the same text are passed over.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(AppHost host, int id) {
        // Reads from the current activity's window. The id must exist there and belong to a
        // TextView, or the cast or the call fails.
        return ((TextView) host.current().getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    private String s(int id) {
        return context.getString(id);
    }
}
