/*
 * Drives the app end to end under Robolectric through AppHost. Each test reaches a content screen
 * either as a visitor who skips sign-in or as a signed-in member whose tracker prompts are
 * dismissed first. The article and story tests open the read-more page in the in-app browser, come
 * back, and check the subject of the mail intent the share menu hands out. The cheat-sheet test
 * walks each named sheet, reads its lowest shown points value, and checks that quick add is
 * prefilled with the sheet's title and that value. Two view helpers find shown views by id and tap
 * a sheet row's picture.
 */
package com.belvarex.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvarex.mobile.host.AppHost;
import com.belvarex.mobile.nlnl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Articles, success stories, recipes & more and the cheat sheets, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {

    /**
     * Application context from Robolectric, used to resolve string resources so the expected texts
     * follow the app's own strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A visitor on the featured recipes, then the drawer entry with this text. */
    private AppHost visitorAt(int entry) {
        AppHost host = AppHost.installed();
        // Tapping the continue link skips sign-in, and the visitor lands on featured recipes,
        // which must be up before the drawer is used.
        host.clickLink(context.getString(R.string.login_continue));
        host.waitFor(WWFeaturedRecipes.class);
        return host.drawer(context.getString(entry));
    }

    /**
     * Signs in on the tracker, clears every prompt it raises, then opens the drawer entry given by
     * the string resource.
     */
    private AppHost memberAt(String user, String password, int entry) {
        AppHost host = AppHost.loggedIn(user, password, WWDailyTracker.class);
        // the reminder and notification prompts of the tracker
        while (host.dialog() != null) {
            host.clickText(host.visibleTexts().contains(context.getString(R.string.push_enable_dialog_negative))
                    ? context.getString(R.string.push_enable_dialog_negative) : context.getString(R.string.close));
        }
        return host.drawer(context.getString(entry));
    }

    /** The subject of the mail the app last handed to the chooser. */
    private static String mailSubject(AppHost host) {
        // host.outside collects intents sent out of the app, newest last. The last one is the
        // chooser, and the mail it wraps sits in its EXTRA_INTENT extra.
        Intent chooser = host.outside.get(host.outside.size() - 1);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        return mail.getStringExtra(Intent.EXTRA_SUBJECT);
    }

    @Test
    public void articlesFromTheFeedOpenAndMail() {
        AppHost host = visitorAt(R.string.nav_articles);
        host.waitFor(WWArticles.class);
        host.until("the feed's articles", () -> host.visibleTexts().contains("Five Ways to Walk More"));
        host.click(R.id.readmorebutton);
        host.waitFor(WebBrowser.class);
        assertTrue(host.visibleTexts().contains("[web page http://localhost:18080/util/art/mobile.aspx?art_id=610001&PrintFlag=yes]"));
        host.back();
        host.waitFor(WWArticles.class);
        // The mail menu item is used on the article list after returning from the browser, so
        // sharing works from the list screen.
        host.menu(R.id.emailArticle);
        assertTrue(mailSubject(host).startsWith("Five Ways to Walk More"));
    }

    @Test
    public void successStoriesFromTheFeedOpenAndMail() {
        AppHost host = visitorAt(R.string.nav_success_stories);
        host.waitFor(WWSuccessStories.class);
        host.until("the feed's stories", () -> host.visibleTexts().contains("Maria found her rhythm"));
        // The read-more label comes from a format string filled with the story's name, here Maria.
        assertTrue(host.visibleTexts().contains(context.getString(R.string.successstories_read_more_about, "Maria")));
        host.click(R.id.readmorebutton);
        host.waitFor(WebBrowser.class);
        assertTrue(host.visibleTexts().contains("[web page http://localhost:18080/util/art/mobile.aspx?ss_id=620001&printflag=yes]"));
        host.back();
        host.waitFor(WWSuccessStories.class);
        host.menu(R.id.emailStory);
        assertTrue(mailSubject(host).contains("Maria found her rhythm"));
    }

    @Test
    public void recipesAndMoreOpensRecipesArticlesAndStories() {
        AppHost host = memberAt("member", "member1", R.string.nav_recipes_and_more);
        host.waitFor(RecipesAndMore.class);
        host.click(R.id.featured_recipes);
        host.waitFor(WWFeaturedRecipes.class);
        assertTrue(host.visibleTexts().contains("Lemon Garlic Chicken"));
        host.back();
        host.waitFor(RecipesAndMore.class);
        host.click(R.id.articles);
        host.waitFor(WWArticles.class);
        host.until("the feed's articles", () -> host.visibleTexts().contains("Five Ways to Walk More"));
        host.back();
        host.waitFor(RecipesAndMore.class);
        host.click(R.id.success_stories);
        host.waitFor(WWSuccessStories.class);
        host.until("the feed's stories", () -> host.visibleTexts().contains("Maria found her rhythm"));
    }

    @Test
    public void eachCheatSheetOpensAndPrefillsQuickAdd() {
        AppHost host = memberAt("online", "online1", R.string.nav_cheat_sheets);
        host.waitFor(WWCheatSheets.class);
        String[] titles = { "Pizza", "Cocktails", "Pasta", "Salad" };
        for (String title : titles) {
            openSheet(host, title);
            // Starts at Integer.MAX_VALUE so the first shown value always wins, leaving the
            // smallest pointsText on the sheet. For example, shown values 7 and 4 give 4, which
            // quick add is expected to carry. With no shown pointsText it stays MAX_VALUE.
            int points = Integer.MAX_VALUE;
            for (View v : shown(host.current().getWindow().getDecorView(), R.id.pointsText)) {
                points = Math.min(points, Integer.parseInt(((TextView) v).getText().toString()));
            }
            host.menu(R.id.menu_addtotracker);
            WWAddTrackerQuickAdd quickAdd = host.waitFor(WWAddTrackerQuickAdd.class);
            assertEquals(title + " Cheat Sheet", ((TextView) quickAdd.findViewById(R.id.nametext)).getText().toString());
            assertEquals(String.valueOf(points), ((TextView) quickAdd.findViewById(R.id.pointstext)).getText().toString());
            // Two backs are needed: the first leaves quick add, the second leaves the sheet,
            // returning to the list for the next title.
            host.back();
            host.back();
            host.waitFor(WWCheatSheets.class);
        }
        // Portions is checked outside the loop because its row opens the portion estimator rather
        // than a sheet with points and an add menu.
        openSheet(host, "Portions");
        host.waitFor(WWPortionEstimator.class);
    }

    /** Taps the picture of the cheat-sheet row with this title. */
    private static void openSheet(AppHost host, String title) {
        for (View v : shown(host.current().getWindow().getDecorView(), R.id.listtext)) {
            // contentEquals compares the String with the CharSequence that getText returns, so no
            // toString is needed.
            if (title.contentEquals(((TextView) v).getText())) {
                // The label and the picture sit in the same row, so the code climbs from the label
                // through its parents until an ancestor contains listimg, then clicks that
                // picture.
                while (v.findViewById(R.id.listimg) == null) {
                    v = (View) v.getParent();
                }
                v.findViewById(R.id.listimg).performClick();
                host.settle();
                return;
            }
        }
        // Reached only when no shown label matches; the message lists the visible texts to show
        // what was there instead.
        throw new AssertionError("no cheat sheet " + title + " among " + host.visibleTexts());
    }

    /**
     * Walks depth first, parent before children, collecting every view under v with this id for
     * which isShown holds. isShown needs the view and all its ancestors to be visible, so rows in
     * hidden parts of the window are left out.
     */
    private static List<View> shown(View v, int id) {
        List<View> found = new ArrayList<View>();
        if (v.isShown() && v.getId() == id) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(shown(((ViewGroup) v).getChildAt(i), id));
            }
        }
        return found;
    }
}
