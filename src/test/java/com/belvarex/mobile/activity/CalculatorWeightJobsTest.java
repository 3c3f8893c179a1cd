/*
 * Drives the app through the AppHost harness under Robolectric, while a server listens on
 * localhost at AppHost.PORT. The job tests start from a login, click through screens, and check
 * the views, the app database from WWApplication.getDatabase() and the server's records. The rule
 * tests call the points, weight and BMI utilities directly and compare them with the server's
 * answers. The helpers tracker, prompts and weightTracker move the app to a screen with its
 * one-time dialogs closed. The helpers login, post, weighInElsewhere and displayData reach the
 * same server over form-encoded HTTP posts, so each test can change or read a member's data the
 * app then syncs.
 */
package com.belvarex.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.Food;
import com.belvarex.mobile.db.model.Meal;
import com.belvarex.mobile.db.model.MealItem;
import com.belvarex.mobile.db.model.Portion;
import com.belvarex.mobile.db.model.Recipe;
import com.belvarex.mobile.db.model.UPCDetails;
import com.belvarex.mobile.host.AppHost;
import com.belvarex.mobile.model.WWMemberUser;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.DataUtil;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.WeightUtil;
import com.belvarex.mobile.util.WeightUtil.WeightType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.List;

/**
 * Calculator and weight, each from the app's start against the replacement server, and the rules
 * they rest on: the points formulas, the weight units and conversions, the healthy BMI range.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the weight tracker's graph draws paths
public class CalculatorWeightJobsTest {

    /** A valid UPC-A that neither the food database nor the server knows. */
    private static final String UNKNOWN_UPC = "049634061230";

    // ---- jobs

    @Test
    public void calculatorSavesAnUnknownScannedFoodAsAMemberFood() throws Exception {
        // The scanner finds no match for UNKNOWN_UPC, so the test picks the calculator by its
        // label text, and the calculator's food page then opens.
        AppHost host = tracker("member");
        host.click(R.id.scannerbutton);
        host.waitFor(ScannerActivity.class);
        host.type(R.id.searchField, UNKNOWN_UPC);
        host.enter(R.id.searchField);
        host.clickText(s(R.string.calculator));
        // foodFragment's view holds the nutrient fields and the points text that the helpers set
        // and text read.
        View food = host.waitFor(WWCalculator.class).foodFragment.getView();
        granolaBarTyped(food);
        // settle lets the points recompute: protein 4, carbs 25, fibre 2 and fat 7 give "5", the
        // same case asserted through Utils.FoodPointsV2 in the rules below.
        host.settle();
        assertEquals("5", text(food, R.id.pointsText));
        assertTrue(food.findViewById(R.id.createfoodbutton).isEnabled());

        // Saving opens WWAddTrackerFood with the new food's name and points.
        food.findViewById(R.id.createfoodbutton).performClick();
        host.waitFor(WWAddTrackerFood.class);
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("Granola bar", "5")));
        // The UPC record for the scanned code carries the member-food flag, and its id is also the
        // saved food's id.
        UPCDetails upc = WWApplication.getDatabase().getUPCDetailsDao().getDetails(UNKNOWN_UPC);
        assertTrue(upc.isMemberFood());
        assertEquals("Granola bar", WWApplication.getDatabase().getFoodDao().queryForId(upc.getId()).getName());
    }

    @Test
    public void calculatorSavesThePointsOfTheValuesJustTyped() throws Exception {
        AppHost host = tracker("member");
        host.click(R.id.calculatorbutton);
        View food = host.waitFor(WWCalculator.class).foodFragment.getView();
        granolaBarTyped(food);
        host.settle();
        set(food, R.id.fattext, "17"); // saved before the coin has turned
        // The click comes straight after fat goes from 7 to 17, with no settle in between. The
        // stored 7 points show that saving recomputes from the fields rather than taking the shown
        // "5".
        food.findViewById(R.id.createfoodbutton).performClick();
        host.waitFor(WWAddTrackerFood.class);
        // The food is looked up by the id that WWWebServices.getSaveMemberFoodId() returns.
        assertEquals(7, WWApplication.getDatabase().getFoodDao().queryForId(WWWebServices.getSaveMemberFoodId()).getPoints());
    }

    @Test
    public void activityCalculatorTracksAnActivityForTheMembersWeight() {
        AppHost host = tracker("member"); // 180 lb
        host.click(R.id.calculatorbutton);
        WWCalculator calculator = host.waitFor(WWCalculator.class);
        // Switches the calculator to its activity page.
        host.click(R.id.quickactivity);
        View activity = calculator.activityFragment.getView();
        set(activity, R.id.nametext, "Cycling");
        set(activity, R.id.durationtext, "30");
        host.settle();
        assertEquals("180 lbs", text(activity, R.id.weighttext));
        assertEquals("3", text(activity, R.id.pointsText)); // 30 minutes, moderate, 81.6 kg

        // Tracking returns to the daily tracker. There the value row follows its label, so the
        // value sits at the index after "Activity earned".
        activity.findViewById(R.id.trackerbutton).performClick();
        host.waitFor(WWDailyTracker.class);
        List<String> texts = host.visibleTexts();
        assertTrue(texts.contains("Cycling - " + s(R.string.labelactivitycreated)));
        // If the label were missing, indexOf gives -1 and this would read the first visible text
        // instead.
        assertEquals("3", texts.get(texts.indexOf("Activity earned") + 1));
    }

    @Test
    public void weightTrackerShowsTheHistoryAndMilestonesFromTheServer() throws Exception {
        AppHost host = tracker("member"); // starts at 180 lb
        // Posts 176 two weeks ago and 170 a week ago. The loss is (180 - 170) / 180 = 5.56 %.
        weighInsElsewhere("member", 176, 170); // 5.6 % lost: the 5 % milestone, not the 10 % one
        WWWeightTracker weights = weightTracker(host);
        View graph = weights.findViewById(R.id.portraitgraphlayout);
        assertEquals("170.0", text(graph, R.id.currentweight));
        // One child in the milestones layout means one milestone reached.
        assertEquals(1, ((ViewGroup) graph.findViewById(R.id.milestonesllayout)).getChildCount());

        // The graph-mode menu lists each weigh-in as text, so both posted weights become visible.
        host.menu(R.id.menu_graphmode);
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("176.0", "170.0")));
    }

    @Test
    public void weightTrackerOpenedOfflineShowsTheHistoryItKept() throws Exception {
        AppHost host = tracker("member"); // starts at 180 lb
        weighInsElsewhere("member", 176, 170);
        weightTracker(host);
        // The first visit loads the history from the server. Going back lets the second visit come
        // after that history is kept.
        host.pass(200).back().waitFor(WWDailyTracker.class);

        // With the network off, the second visit has only kept data; "-6.0" is the change from 176
        // to 170.
        TrackerJobsTest.network(host, false);
        weightTracker(host);
        host.menu(R.id.menu_graphmode);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(Arrays.asList("176.0", "170.0", "-6.0")));
    }

    @Test
    public void weighInIsRecordedInKilos() throws Exception {
        AppHost host = tracker("online"); // starts at 95 kg, weighs in on Mondays
        View graph = weightTracker(host).findViewById(R.id.portraitgraphlayout);
        graph.findViewById(R.id.trackerbutton).performClick();
        host.waitFor(WWEnterWeight.class);
        assertTrue(host.visibleTexts().contains("95.0 kg"));
        host.click(R.id.weighttext);
        // picker returns the picker's second child, its text view, so the whole kilos are typed in
        // directly.
        picker(host, R.id.number_picker).setText("93");
        // Five clicks on the decimal picker's first child take the decimal from 0 to 5, turning 93
        // into 93.5.
        for (int i = 0; i < 5; i++) {
            ((ViewGroup) host.dialog().findViewById(R.id.decimal_picker)).getChildAt(0).performClick();
        }
        host.clickText(s(R.string.set));
        assertTrue(host.visibleTexts().contains("93.5 kg"));
        // The Monday on or before today, minus five days, is the Wednesday before it. That puts
        // the date 5 to 11 days back, inside the 14-day window that displayData reads.
        LocalDate wednesday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusDays(5);
        weighInElsewhere("online", wednesday, 94.5); // last week's, on a Wednesday

        // The short pass gives the save time to reach the server before the tracker is awaited.
        host.click(R.id.savebutton);
        host.pass(200);
        graph = host.waitFor(WWWeightTracker.class).findViewById(R.id.portraitgraphlayout);
        assertEquals("93.5", text(graph, R.id.currentweight));

        // last week's weigh-in, edited, keeps its own day
        host.menu(R.id.menu_graphmode);
        // Opens last week's 94.5 entry for editing and saves it unchanged. The server must then
        // still hold it under the Wednesday, not another day.
        host.clickRow("94.5");
        host.waitFor(WWEnterWeight.class);
        host.click(R.id.savebutton);
        host.pass(200);
        host.waitFor(WWWeightTracker.class);
        assertTrue(displayData("online").contains("<DateEntered>" + wednesday + "T00:00:00</DateEntered>"));
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void weighInIsRecordedInStonesAndPounds() {
        AppHost host = tracker("stone"); // UK, starts at 14 st 7 lb
        View graph = weightTracker(host).findViewById(R.id.portraitgraphlayout);
        graph.findViewById(R.id.trackerbutton).performClick();
        host.waitFor(WWEnterWeight.class);
        host.click(R.id.weighttext);
        // Sets 14 stones and 2 pounds through the two pickers' text views.
        picker(host, R.id.stones_picker).setText("14");
        picker(host, R.id.pounds_picker).setText("2");
        host.clickText(s(R.string.set));
        assertTrue(host.visibleTexts().contains("14 st 2.0 lb"));

        host.click(R.id.savebutton);
        host.pass(200);
        graph = host.waitFor(WWWeightTracker.class).findViewById(R.id.portraitgraphlayout);
        // Stones and pounds are split over two lines on the graph. endsWith allows text before the
        // current weight.
        assertTrue(text(graph, R.id.currentweight).endsWith("14 st\n2.0 lb"));
        assertEquals("14 st\n7.0 lb", text(graph, R.id.startweight)); // no sign before a weight above zero
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void weighInInStonesCarriesPoundsThatRoundUpToAStone() throws Exception {
        AppHost host = tracker("stone");
        // The only weigh-in, a week ago, is the one the entry screen starts from.
        weighInsElsewhere("stone", 95.24); // 14 st 13.97 lb
        View graph = weightTracker(host).findViewById(R.id.portraitgraphlayout);
        graph.findViewById(R.id.trackerbutton).performClick();
        host.waitFor(WWEnterWeight.class);
        host.click(R.id.weighttext);
        // Set leaves the pickers as they are. 13.97 lb rounds to 14.0 lb, a whole stone, so 14 st
        // carries to 15 st 0.0 lb.
        host.clickText(s(R.string.set));
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("15 st 0.0 lb"));
    }

    @Test
    public void goalWeightIsSetWithinTheHealthyRangeOnly() throws Exception {
        AppHost host = tracker("member"); // 65 in, starts at 180 lb
        weightTracker(host);
        host.click(R.id.goaleditlayout);
        host.waitFor(WWGoalWeightEntry.class);
        // 100 lb is under the 111.2 lb lower end of the healthy range for 65 in.
        host.type(R.id.goalweightedit, "100");
        host.click(R.id.trackerbutton);
        assertTrue(host.visibleTexts().containsAll(Arrays.asList(s(R.string.weightTrackerGoalTooSmall),
                "A healthy goal weight for your height is between 111.2 and 179 lbs.")));
        // The refused goal leaves the server's goal at its earlier 150.0.
        host.clickText(s(R.string.ok));
        assertTrue(goalOnServer("member").contains("<Value>150.0</Value>"));

        // 140 lb lies within 111.2–179, so it is accepted and sent to the server.
        host.type(R.id.goalweightedit, "140");
        host.click(R.id.trackerbutton);
        assertTrue(host.visibleTexts().contains("Your goal weight has been set to 140 lbs."));
        host.clickText(s(R.string.ok));
        // After the confirmation, the tracker's graph shows the new goal.
        assertEquals("140.0", text(host.waitFor(WWWeightTracker.class).findViewById(R.id.portraitgraphlayout), R.id.goalweight));
        assertTrue(goalOnServer("member").contains("<Value>140.0</Value>"));
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void goalAboveTheMaximumIsHeldThereInStonesAndPounds() {
        AppHost host = tracker("stone"); // UK, starts at 14 st 7 lb
        weightTracker(host);
        host.click(R.id.goaleditlayout);
        View entry = host.waitFor(WWGoalWeightEntry.class).getWindow().getDecorView();
        // Typing 14 stones goes past 13 st 7 lb, so both fields are replaced by that maximum.
        host.type(R.id.goalweightedit, "14");
        // at most one stone under the start: 13 st 7 lb
        assertEquals("13", text(entry, R.id.goalweightedit));
        assertEquals("7", text(entry, R.id.goalweightedit1));
    }

    @Test
    public void dashboardPanelsShowPointsWeightAndProfile() throws Exception {
        // Starts from a fresh install, and the whole check runs inside the runnable that
        // AccountJobsTest.dashboardRolledOut receives.
        AppHost host = AppHost.installed();
        AccountJobsTest.dashboardRolledOut(() -> {
            host.login("member", "member1");
            WWAndyApp dashboard = host.waitFor(WWAndyApp.class);
            // The dashboard's one-time dialogs are closed before its texts are read.
            prompts(host);
            List<String> texts = host.visibleTexts();
            assertTrue(texts.contains("Hello, Mia!"));
            // Each panel value is read as the text right after its label.
            assertEquals("29", texts.get(texts.indexOf("Daily remaining") + 1));
            assertEquals("49", texts.get(texts.indexOf("Weekly remaining") + 1));
            assertEquals("180.0", texts.get(texts.indexOf("Starting weight") + 1));
            assertEquals("180.0", texts.get(texts.indexOf("Current weight") + 1));
            assertEquals("150.0", texts.get(texts.indexOf("Goal weight") + 1));

            ((ViewPager) dashboard.findViewById(R.id.dashboard_pager)).setCurrentItem(2); // swipe to the profile panel
            ImageView photo = (ImageView) dashboard.findViewById(R.id.user_photo);
            Drawable placeholder = photo.getDrawable();
            // Waits until the image view holds a different drawable object than the placeholder,
            // compared by reference.
            host.until("the member's photo from the profile", () -> photo.getDrawable() != placeholder);
        });
    }

    // ---- rules

    /** Every seeded food, recipe and meal carries the points the app computes from its nutrients, and the server agrees. */
    @Test
    public void seededPointsAreThePointsTheAppAndTheServerCompute() throws Exception {
        // The fresh install fills the database whose foods, recipes and meals are checked below.
        AppHost.installed();
        for (Food food : WWApplication.getDatabase().getFoodDao().queryForAll()) {
            for (Portion portion : food.getPortions()) {
                // Only default portions are compared, and zero-point foods are skipped because
                // their portion points may differ from the food's.
                if (portion.isDefault() && !food.isZeroPoint()) {
                    assertEquals(food.getName(), food.getPoints(), portion.getPoints());
                }
            }
            // The server's GetFoodDetails must give the same points in the Value of
            // PointsValuePV2.
            String details = post("/httpservices/Food/FoodService.aspx", "xml=" + enc("<FoodId>" + food.getId() + "</FoodId>")
                    + "&method=GetFoodDetails", null);
            assertEquals(food.getName(), food.getPoints(), Integer.parseInt(Utils.getXMLElementValue(
                    Utils.getXMLElement(details, "PointsValuePV2"), "Value")));
        }
        for (Recipe recipe : WWApplication.getDatabase().getRecipeDao().queryForAll()) {
            // Recipe points are stored as a proxy that DataUtil.decryptPoints reads with the
            // recipe's id. It must equal the rounded points per serving.
            assertEquals(recipe.getName(), DataUtil.decryptPoints(recipe.getId(), recipe.getPointsProxy()),
                    Utils.WWMathRound(recipe.getPointsPerServing()));
        }
        for (Meal meal : WWApplication.getDatabase().getMealDao().queryForAll()) {
            // A meal's points must equal the plain sum of its items' points.
            int sum = 0;
            for (MealItem item : meal.getMealItems()) {
                sum += item.getPoints();
            }
            assertEquals(meal.getName(), meal.getPoints(), sum);
        }
        // The loop covers ids 900001 to 900012, twelve foods that come from the server, not the
        // app database.
        for (long id = 900001; id <= 900012; id++) { // the server's own catalogue
            String details = post("/httpservices/Food/FoodService.aspx", "xml=" + enc("<FoodId>" + id + "</FoodId>")
                    + "&method=GetFoodDetails", null);
            String portion = Utils.getXMLElement(details, "DefaultPortion");
            // Recomputes each food's points from its default portion's protein, carbs, fibre and
            // fat, with the last two inputs 0, and compares the result as a string.
            assertEquals(Utils.FoodPointsV2(nutrient(portion, "Protein"), nutrient(portion, "TotalCarb"), nutrient(portion, "Fiber"),
                    nutrient(portion, "TotalLipid"), 0, 0), Utils.getXMLElementValue(Utils.getXMLElement(details, "PointsValuePV2"), "Value"));
        }
        // the calculator's formula: protein, carbs and fat add, fibre takes away, half a point rounds up
        assertEquals("5", Utils.FoodPointsV2(4, 25, 2, 7, 0, 0));
        // Fibre alone, 10 g with nothing else, gives "0".
        assertEquals("0", Utils.FoodPointsV2(0, 0, 10, 0, 0, 0));
        // The rounding sends 0.5 up to 1.
        assertEquals(1, Utils.WWMathRound(0.5));
    }

    /**
     * The server gives each member's weight in kilos with the factor of the unit they see, and their weigh-in
     * day: the app shows the weight in that unit and counts activity points from the kilos.
     */
    @Test
    public void memberWeightIsKeptInKilosAndShownInTheirUnit() throws Exception {
        // Only the server is started here; the app is not opened.
        AppHost.server();
        // Each row holds the weight in the member's unit, then in kilos. 14.5 stones is 14 st 7
        // lb.
        double[][] accounts = {{180, WeightUtil.convertToKilos(180, WeightType.POUNDS)}, {95, 95},
                {14.5, WeightUtil.convertToKilos(14.5, WeightType.STONES)}};
        String[] names = {"member", "online", "stone"};
        for (int i = 0; i < names.length; i++) {
            String info = post("/httpservices/Global/UserInfoService.aspx?method=GetUserInfo", "xml=", login(names[i]));
            WWMemberUser user = new WWMemberUser();
            // The WeightUnit element sets the user's unit, so getCalculatedWeight shows the kilos
            // in that unit.
            Utils.parseWeightUnit(user.getWeightUnit(), Utils.getXMLElementUnit(info, "WeightUnit"));
            user.setWeight(Float.parseFloat(Utils.getXMLElementValue(info, "Weight")));
            assertEquals(names[i], accounts[i][0], user.getCalculatedWeight(), 0.01);
            assertEquals(names[i], accounts[i][1], user.getWeight(), 0.01);
            // Activity points from the parsed kilos must match those from the expected kilos, with
            // 30 minutes and level 2.
            assertEquals(names[i], Utils.ActivityPointsV2(accounts[i][1], 30, 2), Utils.ActivityPointsV2(user.getWeight(), 30, 2));
            // the weigh-in day, 0 Sunday as the app counts it, starts the server's weigh-in weeks
            String week = Utils.getXMLElementValue(Utils.getXMLElement(displayData(names[i]), "WeighInWeek"), "StartDate");
            // getValue counts Monday 1 to Sunday 7, so % 7 turns Sunday into 0 and leaves Monday
            // at 1. The first ten characters of StartDate are the ISO date.
            assertEquals(Integer.parseInt(Utils.getXMLElementValue(info, "WeighInDay")),
                    LocalDate.parse(week.substring(0, 10)).getDayOfWeek().getValue() % 7);
        }
        // 180 lb in kilos for 30 minutes at level 2 gives 3, the value the activity calculator
        // showed.
        assertEquals(3, Utils.ActivityPointsV2(accounts[0][1], 30, 2));
        // At the same weight and duration, each higher level earns more points.
        assertTrue(Utils.ActivityPointsV2(80, 30, 1) < Utils.ActivityPointsV2(80, 30, 2));
        assertTrue(Utils.ActivityPointsV2(80, 30, 2) < Utils.ActivityPointsV2(80, 30, 3));
    }

    @Test
    public void weightsConvertBetweenKilosPoundsAndStones() {
        // 14 stones at 14 lb each is 196 lb.
        assertEquals(196, WeightUtil.convertToPounds(14, WeightType.STONES), 1e-9);
        // 196 lb is about 88.9 kg.
        assertEquals(88.9, WeightUtil.convertToKilos(14, WeightType.STONES), 0.01);
        // Converting to kilos and back returns the 14 stones unchanged.
        assertEquals(14, WeightUtil.convertToStones(WeightUtil.convertToKilos(14, WeightType.STONES), WeightType.KILOS), 1e-9);
        // 14 + 2/14 stones leaves a remainder of 2 lb.
        assertEquals(2, WeightUtil.getPoundsRemainderFromStones(14 + 2 / 14.0), 1e-9);
        // roundWeight keeps one decimal: 70.46 becomes 70.5.
        assertEquals(70.5, WeightUtil.roundWeight(70.46), 1e-9);
    }

    /** The healthy range the server gives is BMI 18.5 to 25 at the member's height; the goal screen refuses below it. */
    @Test
    public void healthyRangeIsBmi18_5To25() throws Exception {
        AppHost.server();
        String range = Utils.getXMLElement(post("/httpservices/Global/UserInfoService.aspx?method=GetUserInfo", "xml=",
                login("member")), "HealthyBMIRange"); // 65 in
        // The member's range is in pounds, so it goes straight into calculateBMI with 65 in.
        assertEquals(18.5, DataUtil.calculateBMI(65, value(range, "MinWeight")), 0.05);
        assertEquals(25.0, DataUtil.calculateBMI(65, value(range, "MaxWeight")), 0.05);
        range = Utils.getXMLElement(post("/httpservices/Global/UserInfoService.aspx?method=GetUserInfo", "xml=",
                login("stone")), "HealthyBMIRange"); // 165 cm, the range in kilos
        // This range is in kilos, so it is turned into pounds first. 65 in is used because 165 cm
        // is about 64.96 in, and that gap is why the tolerance is looser at 0.1.
        assertEquals(18.5, DataUtil.calculateBMI(65, WeightUtil.convertToPounds(value(range, "MinWeight"), WeightType.KILOS)), 0.1);
        assertEquals(25.0, DataUtil.calculateBMI(65, WeightUtil.convertToPounds(value(range, "MaxWeight"), WeightType.KILOS)), 0.1);
    }

    // ---- helpers

    /** Logs in from the launcher and closes the first prompts of the tracker. */
    private static AppHost tracker(String user) {
        // Every seeded account's password is its name plus "1". The login waits for the daily
        // tracker.
        AppHost host = AppHost.loggedIn(user, user + "1", WWDailyTracker.class);
        prompts(host);
        return host;
    }

    /** Closes the one-time prompts (push, reminders) the way a user who does not want them would. */
    private static void prompts(AppHost host) {
        // Repeats until no dialog is open. The push prompt is declined with its negative button,
        // and any other dialog is closed.
        while (host.dialog() != null) {
            host.clickText(host.visibleTexts().contains(s(R.string.push_enable_dialog_negative))
                    ? s(R.string.push_enable_dialog_negative) : s(R.string.close));
        }
    }

    private static WWWeightTracker weightTracker(AppHost host) {
        // Opens the weight tracker by its label in the navigation drawer, then closes that
        // screen's own prompts.
        host.drawer(s(R.string.nav_weight_tracker));
        WWWeightTracker tracker = host.waitFor(WWWeightTracker.class);
        prompts(host);
        return tracker;
    }

    private static TextView picker(AppHost host, int id) {
        // The second child of the picker's layout is its text view.
        return (TextView) ((ViewGroup) host.dialog().findViewById(id)).getChildAt(1);
    }

    private static String s(int id) {
        // Resolves the string for the running configuration, so the en-rGB tests get the British
        // texts.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Types a "Granola bar" (4 g protein, 25 g carbs, 7 g fat, 2 g fibre) into the calculator's food page. */
    private static void granolaBarTyped(View food) {
        set(food, R.id.nametext, "Granola bar");
        set(food, R.id.proteintext, "4");
        set(food, R.id.carbstext, "25");
        set(food, R.id.fattext, "7");
        set(food, R.id.fibertext, "2");
    }

    /**
     * The view must be a TextView, or the cast throws.
     */
    private static void set(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static float nutrient(String portion, String name) {
        // Parses the named nutrient's value from a portion's XML.
        return Float.parseFloat(Utils.getXMLElementValue(portion, name));
    }

    private static double value(String xml, String name) {
        // Reads the Value inside the named element, as the BMI range's MinWeight and MaxWeight
        // hold it.
        return Double.parseDouble(Utils.getXMLElementValue(Utils.getXMLElement(xml, name), "Value"));
    }

    /** Weigh-ins the member recorded elsewhere (a meeting, the web site), one a week up to last week. */
    private static void weighInsElsewhere(String user, double... weights) throws IOException {
        // The last weight lands 7 days back and each earlier one a further week back; with (176,
        // 170), 176 is 14 days ago.
        for (int i = 0; i < weights.length; i++) {
            weighInElsewhere(user, LocalDate.now().minusDays(7L * (weights.length - i)), weights[i]);
        }
    }

    private static void weighInElsewhere(String user, LocalDate day, double weight) throws IOException {
        // Each entry is dated at midnight and marked dirty with DirtyState 1.
        String xml = "<WeightEntry><DateEntered>" + day + "T00:00:00</DateEntered><DirtyState>1</DirtyState><Weight><Value>"
                + weight + "</Value></Weight></WeightEntry>";
        // The post asks the server not to return display data, since only the write matters.
        post("/httpservices/WeightTracker/WeightTrackerService.aspx", "xmldata=" + enc(xml) + "&xmldata1="
                + enc("<ReturnWTDisplayData>false</ReturnWTDisplayData>") + "&method=SetWeightEntriesWithCriteriaV2", login(user));
    }

    private static String goalOnServer(String user) throws IOException {
        // Gives the GoalWeight element with its Value, the element that the goal test searches.
        return Utils.getXMLElement(displayData(user), "GoalWeight");
    }

    private static String displayData(String user) throws IOException {
        // Asks for display data from 14 days back, wide enough for the weigh-ins the helpers post.
        return post("/httpservices/WeightTracker/WeightTrackerService.aspx", "xml=" + enc("<StartDate>" + LocalDate.now().minusDays(14)
                + "T00:00:00</StartDate>") + "&method=GetWeightTrackerDisplayData", login(user));
    }

    /** Signs in to the server as another device of the member would; returns the service token. */
    private static String login(String user) throws IOException {
        // Uses the same password rule as tracker.
        String reply = post("/httpservices/Login/LoginService.aspx", "xmlUserData=" + enc("<User><Username>" + user
                + "</Username><Password>" + user + "1</Password></User>") + "&method=Login", null);
        return Utils.getXMLElementValue(reply, "ServiceToken");
    }

    private static String post(String path, String body, String token) throws IOException {
        // Proxy.NO_PROXY sends the request straight to localhost, whatever proxy the JVM is set to
        // use.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + AppHost.PORT + path).openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (token != null) {
            // The service token travels in the Authorization header after "FormAuth".
            c.setRequestProperty("Authorization", "FormAuth " + token);
        }
        // Writing the body and then reading the input stream sends the request. A status of 400 or
        // more makes getInputStream throw an IOException.
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String enc(String s) throws IOException {
        // Form-encodes each XML argument as UTF-8 before it is put into a body.
        return URLEncoder.encode(s, "UTF-8");
    }
}
