/*
 * Runs member journeys for finding foods and activities: online and offline search, the browse
 * lists, brands, favorites, member foods, recently added and the barcode scanner. Most tests start
 * on the daily tracker of a signed-in member whose push prompt is declined. Small helpers chain
 * AppHost calls: search opens the action-bar search and types into appcompat's search field,
 * browse and addItem enter the two routes to the lists, and confirm presses a dialog's positive
 * button. Some checks go below the screens, reading the favorite table through the app's database,
 * a shared preference, and the result of BarcodeUtil.validate directly.
 */
package com.belvarex.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.exception.BarcodeValidationException;
import com.belvarex.mobile.host.AppHost;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.BarcodeUtil;
import com.belvarex.mobile.util.BarcodeUtil.Format;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finding foods and activities, each from the member's tracker against the replacement server, then
 * the rules they rest on: search terms, the browse points filter, barcode candidates.
 */
@RunWith(RobolectricTestRunner.class)
public class FindingJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Signs in as the member account on the daily tracker. The push prompt does not always show,
     * so it is declined only when a dialog is present.
     */
    private AppHost member() {
        AppHost host = AppHost.loggedIn("member", "member1", WWDailyTracker.class);
        if (host.dialog() != null) {
            host.clickText(context.getString(R.string.push_enable_dialog_negative));
        }
        return host;
    }

    /** Taps the search icon of the action bar and types the term into the search drawer's field. */
    private static AppHost search(AppHost host, String term) {
        host.menu(R.id.search).slideDrawers();
        // The field id is appcompat's SearchView text field, not one of the app's own ids.
        return host.type(android.support.v7.appcompat.R.id.search_src_text, term);
    }

    private static AppHost showing(AppHost host, String text) {
        // Waits until the text appears, quoting it in the description given to until, and returns
        // the host so calls can chain.
        return host.until("\"" + text + "\"", () -> host.visibleTexts().contains(text));
    }

    private static void shows(AppHost host, String text) {
        // Asserts at once without waiting; the failure message carries all visible texts.
        assertTrue(text + " in " + host.visibleTexts(), host.visibleTexts().contains(text));
    }

    private static AppHost confirm(AppHost host) {
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return host.settle();
    }

    private AppHost browse(AppHost host, int row) {
        // Reaches the find screen from the drawer, then taps the given row id on it.
        host.drawer(context.getString(R.string.nav_find));
        host.waitFor(WWBrowse.class);
        return host.click(row);
    }

    private AppHost addItem(AppHost host, int row) {
        // Reaches the add-item screen through the tracker button, then taps the given row id.
        host.click(R.id.trackerbutton);
        host.waitFor(WWAddTrackerItem.class);
        return host.click(row);
    }

    /** Ticks a result row (the locale has multi-add) and opens the ticked items for tracking. */
    private AppHost addSelected(AppHost host, String row) {
        host.clickRow(row);
        host.clickText(context.getString(R.string.lbl_add_selected_to_tracker));
        host.waitFor(MultiAddListActivity.class);
        return host;
    }

    private static String favoriteStatus(long foodId) {
        // A null result means the member has no row for the item, and the cursor is closed in
        // either case.
        Cursor c = WWApplication.getDatabase().query(
                "select status from food_item_favorite where item_id = ? and username = 'member'", String.valueOf(foodId));
        try {
            // moveToFirst is false on an empty result, which gives null.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void onlineSearchFindsAFoodTheDatabaseLacksAndOpensIt() {
        // a meal of the app's database has the points online that the database gives it
        AppHost host = search(member(), "rice broccoli");
        showing(host, "Chicken, Rice and Broccoli");
        shows(host, "10");
        // Typing again into the same field replaces the term and runs a new search.
        host.type(android.support.v7.appcompat.R.id.search_src_text, "quinoa");
        showing(host, "Quinoa, cooked").clickText("Quinoa, cooked");
        host.waitFor(WWAddTrackerFood.class);
        shows(host, "Quinoa, cooked");
        // Opening an online result leaves it stored on the device; the check is that item 900001
        // is now local.
        assertTrue(WWApplication.getDatabase().getFoodDao().isLocal(900001));

        // a simply filling member has online the points that count for them: of Pasta Night's 6, the 5 not filling
        host.back().drawer(context.getString(R.string.nav_general)).drawer(context.getString(R.string.nav_log_out));
        confirm(host).waitFor(WWLogin.class);
        host.login("online", "online1").waitFor(WWDailyTracker.class);
        // This account's tracker dialog is closed with Close rather than the push negative button.
        host.clickText(context.getString(R.string.close));
        showing(search(host, "pasta"), "Pasta Night");
        // a row shows its points before its name
        assertEquals(host.visibleTexts().toString(), "5", host.visibleTexts().get(host.visibleTexts().indexOf("Pasta Night") - 1));
    }

    @Test
    public void onlineSearchFindsATermWithAnApostrophe() {
        showing(search(member(), "baker's"), "Seeded Rye Bread");
    }

    @Test
    public void browseFoodsByType() {
        // Fruits is a row of the type-of-food choices. Its results allow ticking rows, so Banana
        // is added through addSelected.
        AppHost host = browse(member(), R.id.foodslayout);
        host.waitFor(WWBrowseFoods.class);
        host.click(R.id.typeoffoodlayout);
        host.waitFor(SQLChoicesListBrowse.class);
        host.clickRow("Fruits");
        host.waitFor(WWBrowseFoodsResults.class);
        shows(addSelected(host, "Banana"), "Banana");
    }

    @Test
    public void browseMealsByMealTime() {
        AppHost host = browse(member(), R.id.mealslayout);
        host.waitFor(WWBrowseMeals.class);
        host.click(R.id.mealtimelayout);
        host.waitFor(SQLChoicesListBrowse.class);
        host.clickRow("Dinner");
        host.waitFor(WWBrowseMealsResults.class);
        shows(addSelected(host, "Salmon Dinner"), "Salmon Dinner");
    }

    @Test
    public void browseRecipesByCourse() {
        AppHost host = browse(member(), R.id.recipeslayout);
        host.waitFor(WWBrowseRecipes.class);
        host.click(R.id.courselayout);
        host.waitFor(SQLChoicesListBrowse.class);
        host.clickRow("Side Dish");
        host.waitFor(WWBrowseRecipesResults.class);
        host.clickRow("Roasted Broccoli");
        host.waitFor(WWAddTrackerRecipe.class);
        shows(host, "Roasted Broccoli");
    }

    @Test
    public void browseRestaurants() {
        AppHost host = addItem(member(), R.id.restaurantlayout);
        host.waitFor(SQLChoicesListBrowse.class);
        host.clickRow("Taco Trail");
        host.waitFor(WWBrowseFoodsResults.class);
        // The result row names the restaurant before the food, while the tracking screen shows
        // only Bean Burrito.
        shows(addSelected(host, "Taco Trail Bean Burrito"), "Bean Burrito");
    }

    @Test
    public void browseBrandsByTypeAndByName() {
        AppHost host = browse(member(), R.id.brandedlayout);
        host.waitFor(BrandedMenuListActivity.class);
        host.clickRow("Type of food");
        host.clickRow("Breads & Cereals");
        host.waitFor(BrandedListActivity.class);
        // As with restaurants, the list row carries the brand, and the tracking screen is checked
        // for the product name.
        host.clickRow("Morning Mill Multigrain Bagel");
        host.waitFor(WWAddTrackerFood.class);
        shows(host, "Multigrain Bagel");

        // Three backs return to the branded menu, where Brand names is the next row used.
        host.back().back().back();
        host.clickRow("Brand names");
        host.waitFor(BrandedCharListActivity.class);
        // Brands are reached by first letter, then brand, then product.
        host.clickRow("S");
        host.clickRow("Sunny Farms");
        host.waitFor(BrandedListActivity.class);
        host.clickRow("Sunny Farms Honey Almond Granola");
        host.waitFor(WWAddTrackerFood.class);
        shows(host, "Sunny Farms Honey Almond Granola");
    }

    @Test
    public void browseActivities() {
        AppHost host = addItem(member(), R.id.activitieslayout);
        host.waitFor(SQLChoicesListBrowse.class);
        host.clickRow("Swimming");
        host.waitFor(WWAddTrackerActivity.class);
        shows(host, "Swimming");
    }

    @Test
    public void favoritesListEachKindOnItsTab() {
        AppHost host = search(member(), "banana");
        showing(host, "Banana").clickText("Banana");
        host.waitFor(WWAddTrackerFood.class);
        host.click(R.id.favStar).back();
        addItem(host, R.id.activitieslayout).waitFor(SQLChoicesListBrowse.class);
        host.clickRow("Swimming");
        host.waitFor(WWAddTrackerActivity.class);
        // Keeps the points shown on the activity screen so the activities tab of favorites can be
        // checked for the same figure.
        String points = TrackerJobsTest.text(host, R.id.pointsText);
        // Starring and then two backs reach the add-item screen, where the favorites row is.
        host.click(R.id.favStar).back().back();
        host.click(R.id.favoriteslayout);
        host.waitFor(WWFindFavorites.class);
        // Both kinds show at first; the activities tab must then show Swimming with its points and
        // not Banana.
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("Banana", "Swimming")));
        host.click(R.id.favbtnactivities);
        shows(host, "Swimming");
        shows(host, points);
        assertFalse(host.visibleTexts().contains("Banana"));
    }

    @Test
    public void myFoodsListsAndDeletesACreatedFood() {
        AppHost host = addItem(member(), R.id.calculatorlayout);
        // The calculator's food fragment holds the create-food form, and its view is filled
        // directly.
        View food = host.waitFor(WWCalculator.class).foodFragment.getView();
        // values and fields are parallel arrays taken by index: name, protein, carbs, fat and
        // fiber.
        String[] values = {"Trail mix", "5", "15", "9", "2"};
        int[] fields = {R.id.nametext, R.id.proteintext, R.id.carbstext, R.id.fattext, R.id.fibertext};
        for (int i = 0; i < fields.length; i++) {
            ((TextView) food.findViewById(fields[i])).setText(values[i]);
        }
        // Creating the food opens it for tracking. Backing out returns to add item, where My foods
        // lists the new food.
        food.findViewById(R.id.createfoodbutton).performClick();
        host.waitFor(WWAddTrackerFood.class);
        host.back();
        host.waitFor(WWAddTrackerItem.class);
        host.click(R.id.memberslayout);
        host.waitFor(WWFindMemberFoods.class);
        // A long press asks to delete; confirm accepts, after which the empty-list text shows.
        host.longClickText("Trail mix");
        confirm(host);
        assertFalse(host.visibleTexts().contains("Trail mix"));
        shows(host, context.getString(R.string.lbl_no_member_foods));
    }

    @Test
    public void recentlyAddedComesFromTheServerAfterSignIn() {
        // Tracks a swim, then signs out and back in; after sign-in the recently added list must
        // still hold it.
        AppHost host = addItem(member(), R.id.activitieslayout);
        host.waitFor(SQLChoicesListBrowse.class);
        host.clickRow("Swimming");
        host.waitFor(WWAddTrackerActivity.class);
        host.click(R.id.trackerbutton);
        host.waitFor(WWDailyTracker.class);
        host.drawer(context.getString(R.string.nav_general));
        host.drawer(context.getString(R.string.nav_log_out));
        confirm(host).waitFor(WWLogin.class);
        host.login("member", "member1");
        host.waitFor(WWDailyTracker.class);
        // The push prompt may show again after the new sign-in.
        if (host.dialog() != null) {
            host.clickText(context.getString(R.string.push_enable_dialog_negative));
        }
        addItem(host, R.id.recentlylayout).waitFor(WWFindRecentlyAdded.class);
        shows(host, "Swimming");
    }

    @Test
    public void typedBarcodeFoundOrLeadingToTheCalculator() {
        AppHost host = member();
        host.click(R.id.scannerbutton);
        host.waitFor(ScannerActivity.class);
        // A known code shows its food. An unknown one shows the not-found text with a link to the
        // calculator.
        host.type(R.id.searchField, "012345678905").enter(R.id.searchField);
        showing(host, "Mixed Greens");
        host.type(R.id.searchField, "036000291452").enter(R.id.searchField);
        shows(host, context.getString(R.string.notFound));
        host.clickText(context.getString(R.string.calculator));
        // The calculator gets the typed code as its upc argument.
        assertEquals("036000291452", host.waitFor(WWCalculator.class).foodFragment.getArguments().getString("upc"));
    }

    @Test
    public void recentlyScannedFoodsOpenAndRemove() {
        AppHost host = member();
        host.click(R.id.scannerbutton);
        host.waitFor(ScannerActivity.class);
        host.type(R.id.searchField, "045678901242").enter(R.id.searchField);
        showing(host, "String Cheese");
        host.click(R.id.scannedFoodsButton);
        host.waitFor(WWFindRecentlyScannedFoods.class);
        // The recently scanned list names the food with its brand before the product name.
        host.clickRow("Dairy Dell String Cheese");
        host.waitFor(WWAddTrackerFood.class);
        host.back();
        host.waitFor(WWFindRecentlyScannedFoods.class);
        host.longClickRow("Dairy Dell String Cheese");
        confirm(host);
        assertFalse(host.visibleTexts().contains("Dairy Dell String Cheese"));
    }

    @Test
    public void addAndRemoveAFavorite() {
        AppHost host = search(member(), "banana");
        showing(host, "Banana").clickText("Banana");
        host.waitFor(WWAddTrackerFood.class);
        host.click(R.id.favStar);
        // The star writes status A for the member's row in food_item_favorite. A second tap leaves
        // any status other than A, including no row at all (null).
        assertEquals("A", favoriteStatus(102));
        host.click(R.id.favStar);
        assertNotEquals("A", favoriteStatus(102));
        host.back();
        addItem(host, R.id.favoriteslayout).waitFor(WWFindFavorites.class);
        // With its only favorite removed, the favorites screen shows the empty-list text.
        shows(host, context.getString(R.string.favsNone));

        // a favorite meal is listed with its points, and stays so when the list is read from the server again
        search(host.back(), "rice broccoli");
        showing(host, "Chicken, Rice and Broccoli").clickText("Chicken, Rice and Broccoli");
        host.waitFor(WWAddTrackerMeal.class);
        host.click(R.id.favStar).back();
        host.click(R.id.favoriteslayout);
        host.waitFor(WWFindFavorites.class);
        host.click(R.id.favbtnmeals);
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("Chicken, Rice and Broccoli", "10")));
        // Refreshing rereads the list, and the meal must still show with its 10 points.
        host.menu(R.id.menu_refreshlist);
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("Chicken, Rice and Broccoli", "10")));
    }

    @Test
    public void favoritesPromptSetting() {
        AppHost host = member();
        host.drawer(context.getString(R.string.nav_general));
        host.drawer(context.getString(R.string.nav_settings));
        host.waitFor(WWSettings.class);
        host.click(R.id.favorites_prompt_layout);
        host.clickRow(context.getString(R.string.always));
        shows(host, context.getString(R.string.always));
        // The test expects Always to be stored as 2 under a key that ends with the username. The
        // -1 default makes a missing key fail the check.
        assertEquals(2, context.getSharedPreferences(context.getPackageName() + ".preferences", Context.MODE_PRIVATE)
                .getInt("favs_prompt_option_member", -1));
    }

    @Test
    public void searchTermsExpandToSynonymsAndStemsAndEveryWordMustMatch() {
        AppHost host = member();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the search run with no connection. Crisps must still
        // find Potato chips and strawberry must find Strawberries.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        search(host, "crisps");
        showing(host, "Potato chips");
        host.type(android.support.v7.appcompat.R.id.search_src_text, "strawberry");
        showing(host, "Strawberries");
        host.type(android.support.v7.appcompat.R.id.search_src_text, "chicken breast");
        showing(host, "Chicken breast, skinless");
        // Every word must match: the soup has chicken but not breast, so it is left out.
        assertFalse(host.visibleTexts().contains("Chicken noodle soup"));
        host.type(android.support.v7.appcompat.R.id.search_src_text, "swims");
        // Swims is matched to Swimming, which is listed on the activities tab of the results.
        host.click(R.id.search_results_tab_activities);
        showing(host, "Swimming");
    }

    @Test
    public void browsePointsFilterKeepsTheFoodsOfItsBand() {
        AppHost host = browse(member(), R.id.foodslayout);
        host.waitFor(WWBrowseFoods.class);
        host.click(R.id.typeoffoodlayout);
        host.waitFor(SQLChoicesListBrowse.class);
        host.clickRow("Fruits");
        Spinner points = (Spinner) host.waitFor(WWBrowseFoodsResults.class).getWindow().getDecorView().findViewById(R.id.spinnerPoints);
        // Each spinner position selects a points band. Position 2 keeps Apple, Orange and
        // Strawberries but not Banana. Position 3 keeps Banana and drops Apple. settle lets the
        // filtered list reach the screen before the check.
        points.setSelection(2);
        host.settle();
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("Apple", "Orange", "Strawberries")));
        assertFalse(host.visibleTexts().contains("Banana"));
        points.setSelection(3);
        host.settle();
        shows(host, "Banana");
        assertFalse(host.visibleTexts().contains("Apple"));
    }

    @Test
    public void barcodeCandidatesCoverEachFormOfAProductCode() throws Exception {
        // validate returns each candidate code with its format. Map equality ignores entry order,
        // so these checks fix the set of candidates, not the LinkedHashMap order.
        Map<String, Format> upcA = new LinkedHashMap<>();
        // A 12-digit UPC-A gives itself and the EAN-13 formed by adding a leading zero.
        upcA.put("012345678905", Format.UPC_A);
        upcA.put("0012345678905", Format.EAN_13);
        assertEquals(upcA, BarcodeUtil.validate("012345678905"));

        Map<String, Format> ean13 = new LinkedHashMap<>();
        // The reverse case: an EAN-13 with a leading zero gives itself and the UPC-A without the
        // zero.
        ean13.put("0012345678905", Format.EAN_13);
        ean13.put("012345678905", Format.UPC_A);
        assertEquals(ean13, BarcodeUtil.validate("0012345678905"));

        Map<String, Format> upcE = new LinkedHashMap<>();
        // An 8-digit UPC-E gives itself, its expansion to a 12-digit UPC-A, and that code with a
        // leading zero as EAN-13.
        upcE.put("04252614", Format.UPC_E);
        upcE.put("042100005264", Format.UPC_A);
        upcE.put("0042100005264", Format.EAN_13);
        assertEquals(upcE, BarcodeUtil.validate("04252614"));

        // For EAN-8 only the code's own entry and format are checked.
        assertEquals(Format.EAN_8, BarcodeUtil.validate("96385074").get("96385074"));

        // The first code differs from the valid one only in its last digit. Its check digit fails:
        // the odd positions 0+2+4+6+8+0=20, tripled, give 60, and adding the even positions
        // 1+3+5+7+9=25 gives 85, so the check digit must be 5, not 1. The others are too short or
        // contain a letter.
        for (String bad : new String[] {"012345678901", "12345", "01234567890a"}) {
            try {
                BarcodeUtil.validate(bad);
                // This is an AssertionError, which the catch for BarcodeValidationException does
                // not take, so a code that is wrongly accepted fails the test.
                throw new AssertionError(bad + " taken as a barcode");
            } catch (BarcodeValidationException expected) {
                // not a product code
            }
        }
    }
}
