/*
 * Checks the navigation drawer against the string arrays that name the drawer's target screens.
 * The first test sets up WWAbout, opens its drawer and walks the drawer adapter's groups. Every
 * row must show its item's label, and each row mapped in the test's table must, when clicked,
 * start the class named first in its array; a count confirms that every mapped entry was found.
 * The second test checks that each member-menu array has four entries, the first a declared
 * Activity class.
 */
package com.belvarex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belvarex.mobile.activity.WWAbout;
import com.belvarex.mobile.nlnl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumMap;
import java.util.Map;

/** The nav drawer of a launched screen lists the menu entries and each one starts the screen its task array names. */
@RunWith(RobolectricTestRunner.class)
public class NavMenuTest {

    @Test
    public void visitorDrawerEntriesStartTheScreensOfTheirArrays() {
        // Drawer items mapped to the arrays that should name their targets; items left out of the
        // map are checked for their label only.
        Map<Menu.MenuItem, Integer> arrays = new EnumMap<Menu.MenuItem, Integer>(Menu.MenuItem.class);
        arrays.put(Menu.MenuItem.LOG_IN, R.array.WWLogIn);
        arrays.put(Menu.MenuItem.FEATURED_RECIPES, R.array.WWFeaturedRecipes);
        arrays.put(Menu.MenuItem.ARTICLES, R.array.WWArticles);
        arrays.put(Menu.MenuItem.SUCCESS_STORIES, R.array.WWSuccessStories);
        arrays.put(Menu.MenuItem.MEETING_FINDER, R.array.WWMeetingFinder);
        arrays.put(Menu.MenuItem.CHEAT_SHEETS, R.array.WWCheatSheets);
        arrays.put(Menu.MenuItem.SHOPPING_LIST, R.array.WWShoppingList);
        arrays.put(Menu.MenuItem.FAVORITES, R.array.WWFavorites);
        arrays.put(Menu.MenuItem.ABOUT, R.array.WWAbout);
        arrays.put(Menu.MenuItem.TERMS, R.array.WWTermsConds);

        Activity screen = Robolectric.buildActivity(WWAbout.class).setup().get();
        ((DrawerLayout) screen.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
        // Both the drawer and its adapter come from the screen's own layout, so the test sees the
        // entries built for this screen.
        ExpandableListView drawer = (ExpandableListView) screen.findViewById(R.id.nav_drawer);
        ExpandableListAdapter adapter = drawer.getExpandableListAdapter();

        int clicked = 0;
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            Menu.MenuItem item = (Menu.MenuItem) adapter.getGroup(i);
            // A null convertView makes the adapter build a fresh row, so the label and click
            // handler are the ones it binds now.
            View row = adapter.getGroupView(i, false, null, drawer);
            // The row's label must be the item's string resource.
            assertEquals(screen.getString(item.stringResourceId), ((TextView) row.findViewById(R.id.item)).getText().toString());
            Integer array = arrays.get(item);
            if (array == null) {
                continue;
            }
            row.performClick();
            // getNextStartedActivity returns and removes the oldest recorded start, so each click
            // is checked against its own intent; null means the click started nothing.
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertNotNull(item.name(), started);
            // The first element of each task array is the fully qualified class name of the
            // screen.
            assertEquals(item.name(), screen.getResources().getStringArray(array)[0], started.getComponent().getClassName());
            clicked++;
        }
        // A mapped item missing from the drawer leaves the count short. For example, eight clicks
        // against the ten mapped entries fails here.
        assertEquals(arrays.size(), clicked);
    }

    @Test
    public void memberTaskArraysNameDeclaredScreens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The member-menu arrays, checked from resources without showing the drawer.
        int[] arrays = { R.array.WWTracker, R.array.WWWeightTracker, R.array.WWMealBuilder, R.array.WWHealthyChecks,
                R.array.WWBrowse, R.array.WWRestaurants, R.array.WWCalculator, R.array.WWRecipesAndMore,
                R.array.WWSettings, R.array.WWImpressum, R.array.WWLogOut, R.array.WWAboutWW };
        for (int array : arrays) {
            String[] task = context.getResources().getStringArray(array);
            // Every task array has exactly four elements.
            assertEquals(4, task.length);
            // Class.forName throws when the class is absent; isAssignableFrom then requires an
            // Activity subclass.
            assertTrue(task[0], Activity.class.isAssignableFrom(Class.forName(task[0])));
            // getActivityInfo throws NameNotFoundException for a class the manifest does not
            // declare.
            assertNotNull(context.getPackageManager().getActivityInfo(new ComponentName(context, task[0]), 0));
        }
    }
}
