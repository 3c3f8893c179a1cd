/*
 * Starts every activity the manifest declares, after an AppHost has logged a member in and reached
 * the tracker, and checks that each one set a layout. A lifecycle callback records, for each
 * activity as it finishes onCreate, whether its content frame got children. The loop starts
 * screens one at a time. It skips those in NO_LAYOUT and those already created along an earlier
 * route, uses a route from reaches() where a screen needs one, and otherwise sends a plain
 * class-name intent from the screen on top. Every problem becomes one line: an exception's root
 * cause with the app's own frames, a screen never created, or an empty content frame. A single
 * assertion compares all lines joined against an empty string, so one run lists every broken
 * screen.
 */
package com.belvarex.mobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.ViewGroup;

import com.belvarex.mobile.activity.HelpListActivity;
import com.belvarex.mobile.activity.MultiAddListActivity;
import com.belvarex.mobile.activity.PushSettings;
import com.belvarex.mobile.activity.RateAndReviewRecipe;
import com.belvarex.mobile.activity.RecipeReviews;
import com.belvarex.mobile.activity.ReminderDetails;
import com.belvarex.mobile.activity.SQLChoicesListBrowse;
import com.belvarex.mobile.activity.WWAddTrackerActivity;
import com.belvarex.mobile.activity.WWAddTrackerFood;
import com.belvarex.mobile.activity.WWAddTrackerMeal;
import com.belvarex.mobile.activity.WWAddTrackerRecipe;
import com.belvarex.mobile.activity.WWBrowseFoods;
import com.belvarex.mobile.activity.WWBrowseMeals;
import com.belvarex.mobile.activity.WWBrowseRecipes;
import com.belvarex.mobile.activity.WWCheatSheets;
import com.belvarex.mobile.activity.WWDailyTracker;
import com.belvarex.mobile.activity.WWDataRefresh;
import com.belvarex.mobile.activity.WWEnterWeight;
import com.belvarex.mobile.activity.WWFeaturedRecipes;
import com.belvarex.mobile.activity.WWMeetingFinder;
import com.belvarex.mobile.activity.WWRestaurantSearchResults;
import com.belvarex.mobile.activity.WWSettings;
import com.belvarex.mobile.activity.WWTargetedMessageInfo;
import com.belvarex.mobile.activity.WWViewRecipe;
import com.belvarex.mobile.activity.WebBrowser;
import com.belvarex.mobile.host.AppHost;
import com.belvarex.mobile.manager.ReminderManager;
import com.belvarex.mobile.model.DataRefresh;
import com.belvarex.mobile.model.MultiAddBarItem;
import com.belvarex.mobile.model.WeightReminder;
import com.belvarex.mobile.model.legacy.DataCheatSheets;
import com.belvarex.mobile.net.entry.RefreshEntry;
import com.belvarex.mobile.nlnl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every screen of the manifest comes up with its layout: reached as the app reaches it (a member logged in, the
 * extras its callers hand over), it is created with its content set and started and resumed, without a view the code
 * looks up missing from its layouts or of another type than the code casts it to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutsTest {

    /** Screens that set no layout: they hand on to a service, to the chat component or finish at once. */
    private static final Set<String> NO_LAYOUT = new HashSet<>(Arrays.asList(
            "com.belvarex.mobile.activity.MealBuilderAddItem",
            "com.belvarex.mobile.activity.ShareActivity",
            "com.belvarex.mobile.activity.FbShareActivity",
            "com.welvitix.interapp.InterAppView"));

    /**
     * The application Robolectric builds for this run; reaches() and the loop both address intents
     * and resources through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used as the prefix of most extras keys, as the screens' callers build them: the package
     * name, a dot, then the key.
     */
    private final String pkg = app.getPackageName();

    @Test
    public void everyScreenComesUpWithItsLayout() throws Exception {
        // Class name to "content frame had children". It is filled for every activity created,
        // including those passed through on the way to another, such as WWFeaturedRecipes on the
        // route to WWViewRecipe; the loop uses it both to skip and to judge.
        final Map<String, Boolean> created = new HashMap<>();
        // Registered before the host starts, so the splash, agreement, login and tracker screens
        // are recorded as well.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Runs after onCreate has returned, so a setContentView made anywhere in onCreate is
            // counted; a null frame or one with zero children means no layout was set.
            @Override
            public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                created.put(activity.getClass().getName(), content != null && content.getChildCount() > 0);
            }

            // The remaining callbacks have nothing to record and are left empty.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // The first start: splash screen, agreement, login and the tracker
        AppHost host = AppHost.loggedIn("member", "member1", WWDailyTracker.class);

        // Built after the login because it reads the first rows of the app's food, meal, recipe
        // and activity tables.
        Map<String, Reach> reach = reaches();
        List<String> failures = new ArrayList<>();
        // GET_ACTIVITIES fills the activities array with every declared activity and alias, in
        // manifest order.
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities) {
            // An alias reports the class it opens in targetActivity, and that class is the name
            // the callback records, so the check uses it.
            String screen = info.targetActivity != null ? info.targetActivity : info.name;
            // A screen created earlier already has its result in the map and is not started again.
            if (NO_LAYOUT.contains(screen) || created.containsKey(screen)) {
                continue;
            }
            try {
                // A previous route can end the app (a back press, or a screen that finishes),
                // leaving nothing on top to start from; relaunch brings it up again from the
                // launcher.
                if (host.current() == null) {
                    host.relaunch();
                }
                // Any prompt left by the last screen is closed first, so the next start goes out
                // from a screen and not from a dialog.
                closePrompts(host);
                if (reach.containsKey(screen)) {
                    reach.get(screen).go(host);
                } else {
                    start(host, new Intent().setClassName(app, screen));
                }
            } catch (Throwable t) {
                // Walks to the root cause, because wrappers such as a failed inflation hide the
                // exception that names the broken view or cast.
                while (t.getCause() != null) {
                    t = t.getCause();
                }
                StringBuilder where = new StringBuilder();
                for (StackTraceElement e : t.getStackTrace()) {
                    // Keeps only the app's own frames. The length check comes before each append,
                    // so the last frame added can carry the text past 300 characters.
                    if (e.getClassName().startsWith("com.belvarex") && where.length() < 300) {
                        where.append(" at ").append(e);
                    }
                }
                failures.add(screen + ": " + t + where);
                continue;
            }
            // No exception but no record: the intent reached nothing or was stopped before
            // onCreate completed.
            if (!created.containsKey(screen)) {
                failures.add(screen + ": not created");
            } else if (!created.get(screen)) {
                failures.add(screen + ": no content");
            }
        }
        // Comparing against "" rather than asserting an empty list puts every failure line into
        // the assertion message.
        assertEquals("", String.join("\n", failures));
    }

    /** A way to a screen, from whatever screen is on top. */
    private interface Reach {
        /**
         * Leaves the wanted screen on top or created; anything it throws is reported for that
         * screen by the main loop.
         */
        void go(AppHost host) throws Exception;
    }

    /** Opens a screen from the one on top and closes the prompts it shows, as a user would before using it. */
    private static AppHost start(AppHost host, Intent intent) {
        // Starting from the top activity keeps the back stack as a user's tap would build it.
        // settle lets queued work run so the new screen is created before prompts are looked for.
        // Returns the host so routes can chain.
        host.current().startActivity(intent);
        return closePrompts(host.settle());
    }

    private static AppHost closePrompts(AppHost host) {
        // Dismisses one dialog at a time and settles after each one, because dismissing one can
        // bring up the next; the loop ends only when host.dialog() reports none.
        for (android.app.Dialog d = host.dialog(); d != null; d = host.dialog()) {
            d.dismiss();
            host.settle();
        }
        return host;
    }

    /** How the app reaches the screens that need more than a plain start. */
    private Map<String, Reach> reaches() throws Exception {
        // Each route is a lambda run later, so the ids below are read once here and captured.
        Map<String, Reach> reach = new HashMap<>();
        // get(0) throws when a table is empty, which fails the whole test before any screen is
        // started.
        final long foodId = WWApplication.getDatabase().getFoodDao().queryForAll().get(0).getId();
        // The portion passed along with foodId is that food's default portion, the one a list
        // would preselect.
        final long portionId = WWApplication.getDatabase().getFoodDao().getFor(foodId).getDefaultPortion().getPortionId();
        final long mealId = WWApplication.getDatabase().getMealDao().queryForAll().get(0).getId();
        final long recipeId = WWApplication.getDatabase().getRecipeDao().queryForAll().get(0).getId();
        final long activityId = WWApplication.getDatabase().getActivityDao().queryForAll().get(0).getId();

        // The date extras are strings of the form yyyy-MM-dd followed by T00:00:00: the entry date
        // is today and the start date is a fixed earlier day.
        reach.put(WWEnterWeight.class.getName(), host -> start(host, new Intent(app, WWEnterWeight.class)
                .putExtra(pkg + ".weight_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "T00:00:00")
                .putExtra(pkg + ".weight_startdate", "2024-01-01T00:00:00")));
        // The message arrives as an XML string holding a Title and a MainMessage element.
        reach.put(WWTargetedMessageInfo.class.getName(), host -> start(host, new Intent(app, WWTargetedMessageInfo.class)
                .putExtra(pkg + ".targetedmessage", "<TargetedMessage><Title>Title</Title><MainMessage>Message</MainMessage></TargetedMessage>")));
        // The page address is the root of the WWW host, passed under the plain key "url" without
        // the package prefix.
        reach.put(WebBrowser.class.getName(), host -> start(host, new Intent(app, WebBrowser.class).putExtra("url", Host.WWW.getUrl("/"))));
        // These two screens provide their own intent builders, which take the recipe id.
        reach.put(RateAndReviewRecipe.class.getName(), host -> start(host, RateAndReviewRecipe.getIntent(app, recipeId)));
        reach.put(RecipeReviews.class.getName(), host -> start(host, RecipeReviews.getIntent(app, recipeId)));
        // WWViewRecipe is started on top of WWFeaturedRecipes, as the featured gallery opens it,
        // with the gallery position passed as the string "0".
        reach.put(WWViewRecipe.class.getName(), host -> start(start(host, new Intent(app, WWFeaturedRecipes.class)),
                new Intent(app, WWViewRecipe.class).putExtra(pkg + ".galleryPosition", "0")));
        reach.put(WWRestaurantSearchResults.class.getName(), host -> start(host, new Intent(app, WWRestaurantSearchResults.class)
                .putExtra(pkg + ".RESTAURANT_NAME", "Taco Trail").putExtra(pkg + ".SEARCH_TERM", "burrito")));
        // The weight reminder is fetched from the reminder manager's list and handed to
        // ReminderDetails' own intent builder.
        reach.put(ReminderDetails.class.getName(), host -> start(host, ReminderDetails.getIntent(app,
                ReminderManager.getReminders().getSingleReminder(WeightReminder.class))));
        // The list screen runs the restaurant query that WWBrowseFoods builds, with the jump list
        // turned on.
        reach.put(SQLChoicesListBrowse.class.getName(), host -> start(host, new Intent(app, SQLChoicesListBrowse.class)
                .putExtra("sqltask", WWBrowseFoods.getRestaurantTask(app)).putExtra(pkg + ".SHOW_JUMP_LIST", true)));
        // The refresh screen takes a DataRefresh with a single command, whose third argument is
        // the versionCheck string resource.
        reach.put(WWDataRefresh.class.getName(), host -> {
            DataRefresh refresh = new DataRefresh();
            refresh.setCommands(new ArrayList<>(Collections.singletonList(new RefreshEntry(7, null, app.getString(R.string.versionCheck)))));
            start(host, new Intent(app, WWDataRefresh.class).putExtra(pkg + ".tasks", refresh));
        });

        // the item screens, as the lists of the tracker's add screens open them
        reach.put(WWAddTrackerFood.class.getName(), host -> {
            // The item screens start themselves from the current activity through their static
            // helpers; the startForResult variants below return their result to that activity.
            WWAddTrackerFood.start(host.current(), foodId, portionId, Omniture.PathTakenToTrack.OTHER, Omniture.TabSelectionType.NA);
            closePrompts(host.settle());
        });
        reach.put(WWAddTrackerMeal.class.getName(), host -> {
            WWAddTrackerMeal.startForResult(host.current(), mealId, 1, 1, Omniture.PathTakenToTrack.OTHER, Omniture.TabSelectionType.NA);
            closePrompts(host.settle());
        });
        reach.put(WWAddTrackerRecipe.class.getName(), host -> {
            WWAddTrackerRecipe.startForResult(host.current(), recipeId, 1, Omniture.PathTakenToTrack.OTHER, Omniture.TabSelectionType.NA);
            closePrompts(host.settle());
        });
        reach.put(WWAddTrackerActivity.class.getName(), host -> {
            WWAddTrackerActivity.startForResult(host.current(), activityId, 1, Omniture.PathTakenToTrack.OTHER, Omniture.TabSelectionType.NA);
            closePrompts(host.settle());
        });
        reach.put(MultiAddListActivity.class.getName(), host -> {
            // The multi-add list is given a set holding one bar item: the first food in its
            // default portion, as a normal food.
            MultiAddListActivity.start(host.current(), new HashSet<>(Collections.singletonList(
                    new MultiAddBarItem(foodId, portionId, ModelOrigin.NORMAL, ModelType.FOOD))),
                    Omniture.PathTakenToTrack.OTHER, Omniture.TabSelectionType.NA);
            closePrompts(host.settle());
        });

        // browse results: the browse screens build the query the results show
        reach.put("com.belvarex.mobile.activity.WWBrowseFoodsResults",
                host -> start(host, new Intent(app, WWBrowseFoods.class)).click(R.id.pointsvalueslayout));
        reach.put("com.belvarex.mobile.activity.WWBrowseMealsResults",
                host -> start(host, new Intent(app, WWBrowseMeals.class)).click(R.id.pointsvalueslayout));
        reach.put("com.belvarex.mobile.activity.WWBrowseRecipesResults",
                host -> start(host, new Intent(app, WWBrowseRecipes.class)).click(R.id.pointsvalueslayout));
        // WWPrepTime opens from the prep-time row of the recipe browse screen.
        reach.put("com.belvarex.mobile.activity.WWPrepTime",
                host -> start(host, new Intent(app, WWBrowseRecipes.class)).click(R.id.preptimelayout));

        // cheat sheets: the list loads them and hands on the index of the chosen one
        for (final String sheet : new String[]{"com.belvarex.mobile.activity.WWCheatSheetView", "com.belvarex.mobile.activity.WWCocktails"}) {
            reach.put(sheet, host -> {
                start(host, new Intent(app, WWCheatSheets.class));
                // Looks for the index whose class name matches the wanted screen; when none
                // matches, the AssertionError is reported by the main loop for that screen.
                for (int i = 0; i < DataCheatSheets.size(); i++) {
                    if (sheet.equals(DataCheatSheets.getClassName(i))) {
                        start(host, new Intent().setClassName(app, sheet).putExtra(pkg + ".checksheet", String.valueOf(i)));
                        return;
                    }
                }
                throw new AssertionError("no cheat sheet for " + sheet);
            });
        }

        // the meeting finder: a search shows the map, then the list, a location, its leaders and announcements
        Reach meetings = host -> {
            start(host, new Intent(app, WWMeetingFinder.class)).type(R.id.ziptext, "10001").click(R.id.search_button)
                    .click(R.id.choicestext);
            // Prompts are closed around every back press and menu choice, since any screen on the
            // path can raise one.
            closePrompts(closePrompts(host).back()).menu(R.id.menu_locations);
            ((ViewGroup) closePrompts(host).current().findViewById(R.id.locationslayout)).getChildAt(0).performClick();
            closePrompts(closePrompts(host.settle()).click(R.id.leaderslayout).back()).click(R.id.announcelayout);
        };
        for (String screen : new String[]{"MappingView", "WWLocations", "WWMeetings", "MFLeaders", "MFAnnouncements"}) {
            reach.put("com.belvarex.mobile.activity." + screen, meetings);
        }

        reach.put("com.belvarex.mobile.activity.PushSettingDetails", host -> {
            ((ViewGroup) start(host, new Intent(app, PushSettings.class)).current().findViewById(R.id.prefslayout)).getChildAt(0).performClick();
            closePrompts(host.settle());
        });
        reach.put("com.belvarex.mobile.activity.HelpDetailActivity", host -> {
            // A user whose role is "etools" sees a different guide list. The route reads the first
            // title from whichever array applies, so the clicked row matches the list on screen.
            TypedArray guides = app.getResources().obtainTypedArray("etools".equals(WWApplication.getUserState().getUserRole())
                    ? R.array.helpListGuideEToolsUser : R.array.helpListGuideUser);
            String guide = app.getString(guides.getResourceId(0, 0));
            // A TypedArray must be recycled once read; it is not used after this.
            guides.recycle();
            start(host, new Intent(app, HelpListActivity.class)).clickRow(guide);
        });
        // The points-adjust dialog screen opens from the edit icon of the settings screen.
        reach.put("com.belvarex.mobile.dialog.WWPointsAdjust", host -> start(host, new Intent(app, WWSettings.class)).click(R.id.editdpaimg));
        return reach;
    }
}
