/*
 * Robolectric tests drive settings, help pages, about and terms, the newsletter, contact mail,
 * chat, the monthly pass, photo sharing in and out, mailed recipes, lists and articles, and the
 * photo meal builder. They run as a member or a visitor. Screens are checked by their visible
 * texts, intents that leave the app through AppHost.outside, and server state through
 * ReplacementServer. Some tests borrow TrackerJobsTest's static helpers to track items and take
 * photos first. The last group checks role-based menus and guides, every contact topic, email
 * validation and HelpDetailActivity.getGuideHtml directly.
 */
package com.belvarex.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvarex.mobile.Menu;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.TrackedMeal;
import com.belvarex.mobile.dialog.WWTechniqueSelect;
import com.belvarex.mobile.host.AppHost;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.nlnl.R;
import com.welvitix.interapp.InterAppAuthToken;
import com.welvitix.interapp.InterAppView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import replacementserver.ReplacementServer;

/** Settings, help, about, newsletter, contact, chat, monthly pass, share, browser and meal builder. */
@RunWith(RobolectricTestRunner.class)
public class SettingsInfoJobsTest {

    /**
     * Robolectric's application for the running test; strings, resources and the content resolver
     * come from it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private String s(int id) {
        return context.getString(id);
    }

    /** A member on the tracker, the offer of notifications or reminders declined. */
    private AppHost member(String username) {
        // The password is the username followed by "1".
        AppHost host = AppHost.loggedIn(username, username + "1", WWDailyTracker.class);
        // Dismisses each dialog in turn: the push prompt by its "not now" text, anything else by
        // close. The loop ends only once no dialog shows.
        while (host.dialog() != null) {
            host.clickText(host.visibleTexts().contains(s(R.string.push_enable_dialog_negative))
                    ? s(R.string.push_enable_dialog_negative) : s(R.string.close));
        }
        return host;
    }

    private AppHost visitor() {
        // Fresh install, then the login screen's continue link, to enter as a visitor.
        AppHost host = AppHost.installed();
        host.clickLink(s(R.string.login_continue));
        host.waitFor(WWFeaturedRecipes.class);
        return host;
    }

    /** The mail the app handed to the chooser it sent last. */
    private static Intent lastMail(AppHost host) {
        // The last intent sent out must be a chooser that wraps an ACTION_SEND mail.
        Intent chooser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        return mail;
    }

    /** A picture as the gallery or camera would hand it over, under a media store address. */
    private Uri picture(int n) {
        // An 8 by 8 PNG is encoded once. The supplier returns a new stream on each open, so the
        // picture can be read more than once.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // n goes into the path, so each call gives its own media address.
        Uri uri = Uri.parse("content://media/external/images/media/" + n);
        Shadows.shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    @Test
    public void settingsShowThePlanAndKeepAChangedTechnique() {
        AppHost host = member("member");
        host.drawer(s(R.string.nav_general)).drawer(s(R.string.nav_settings));
        host.waitFor(WWSettings.class);
        List<String> shown = host.visibleTexts();
        // Each value must appear as a whole visible text on the settings screen.
        for (String value : new String[] {"member", s(R.string.tracking), "180.0 lbs", "150.0 lbs", "29", "49"}) {
            assertTrue(value + " in " + shown, shown.contains(value));
        }

        host.click(R.id.edittechniqueimg);
        host.waitFor(WWTechniqueSelect.class);
        // After picking the filling technique, the OK and the two confirmations close the dialogs
        // before settings shows again.
        host.click(R.id.fillingbtn);
        host.click(R.id.okbtn);
        host.clickText(s(R.string.ok));
        host.clickText(s(R.string.ok));
        host.waitFor(WWSettings.class);
        assertTrue(host.visibleTexts().contains(s(R.string.simplyfilling)));

        // the refresh reads the plan back from the server
        host.click(R.id.refreshsettings);
        // After the refresh, the label comes from the plan the server sent back.
        host.waitFor(WWSettings.class);
        assertTrue(host.visibleTexts().contains(s(R.string.simplyfilling)));
        // Checks the food system number held by the member object, not only the label shown.
        assertEquals(16, WWApplication.getMemberUser().getFoodSystem());
    }

    @Test
    public void appHelpListsItsPagesAndOpensThem() {
        AppHost host = member("member");
        host.drawer(s(R.string.nav_general)).drawer(s(R.string.nav_app_help));
        host.waitFor(HelpListActivity.class);

        // Polls because the guide text arrives after the detail screen opens.
        host.clickRow(s(R.string.helpListGuidesActivity));
        host.waitFor(HelpDetailActivity.class);
        host.until("the guide", () -> host.visibleTexts().contains("Activity you track earns points you may swap for food."));
        host.back();

        // The help list's app help row opens the panel help screen instead of a guide.
        host.clickRow(s(R.string.nav_app_help));
        host.waitFor(WWAndyAppHelp.class);
        host.until("the first help panel", () -> host.visibleTexts().contains("Welcome to the app"));
    }

    @Test
    public void aboutTermsAndTheEula() {
        AppHost host = visitor();
        host.drawer(s(R.string.nav_about));
        host.waitFor(WWAbout.class);
        // The version shows on the about screen.
        assertTrue(host.visibleTexts().contains("3.6.0"));

        host.drawer(s(R.string.nav_terms));
        host.waitFor(WWTermsConds.class);
        // The app agreement button opens the EULA inside the app.
        host.click(R.id.btnappagree);
        host.waitFor(WWViewEULA.class);
        assertTrue(host.visibleTexts().contains("End User License Agreement"));
        host.back();
        host.waitFor(WWTermsConds.class);
        host.click(R.id.btnprivacypol);
        // The privacy policy is handed out as ACTION_VIEW on the resource's address.
        Intent page = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(s(R.string.WWPrivacyPolicyURL), page.getDataString());
    }

    @Test
    public void newsletterSubscriptionReachesTheServer() {
        AppHost host = visitor();
        // this build is set for the US, where the About entry opens the web page; elsewhere it opens this screen
        host.current().startActivity(new Intent(host.current(), WWAboutWW.class));
        // The newsletter screen is started directly and reached through its subscribe button.
        host.waitFor(WWAboutWW.class);
        host.click(R.id.btnSubscribeNews);
        host.waitFor(WWSubscribeNewsletter.class);
        host.type(R.id.emailAddress, "reader@example.org");
        host.click(R.id.btnSubscribe);
        assertTrue(host.visibleTexts().contains(s(R.string.youaresubscribed)));
        // The address reaches the server's newsletter list, not only the confirmation text.
        assertTrue(ReplacementServer.newsletter().contains("reader@example.org"));
    }

    @Test
    public void contactUsBuildsItsEmail() {
        AppHost host = visitor();
        // Tech help mails its own address and subject, taken from index 0 and 1 of its resource
        // array.
        host.drawer(s(R.string.nav_contact_us)).drawer(s(R.string.tech_help_title));
        Intent mail = lastMail(host);
        assertEquals(context.getResources().getStringArray(R.array.tech_help)[0], mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(context.getResources().getStringArray(R.array.tech_help)[1], mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must carry the version and the contact text.
        assertTrue(body, body.contains("3.6.0") && body.contains(s(R.string.contactUsText)));
    }

    @Test
    public void chatOpensOnTheChatStandIn() {
        AppHost host = member("member");
        String token = InterAppAuthToken.getInstance().toString();
        assertFalse(token.startsWith("00000000"));
        host.drawer(s(R.string.nav_general));
        host.click(R.id.interapp_24_7_chat);
        host.waitFor(InterAppView.class);
        // The chat page address is built from the local test port and the auth token in lower
        // case.
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("[web page http://localhost:" + AppHost.PORT
                + "/interapp/prod/webnav/belvarex/chatnav_en_us?token=" + token.toLowerCase() + "&usertype=device]"));
    }

    @Test
    public void chatLinkNoAppHandlesKeepsTheChatOpen() {
        AppHost host = member("member");
        host.drawer(s(R.string.nav_general));
        host.click(R.id.interapp_24_7_chat);
        InterAppView chat = host.waitFor(InterAppView.class);
        // a phone link in the chat page, on a device with no app for it
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView page = (WebView) ((android.view.ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0);
        // true means the chat's web client took the link itself rather than letting the page load
        // it.
        assertTrue(Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:5550100"));
        host.settle();
        // The chat stays open and nothing was handed to another app.
        assertTrue(host.current() instanceof InterAppView);
        assertTrue(host.outside.isEmpty());
    }

    @Test
    public void monthlyPassIsFetchedForItsMember() {
        AppHost host = member("member");
        // The pass stored at login is read back by reflection on its fields.
        Object pass = WWWebServices.getUserObjectFromDatabase("monthlyPass", Long.MAX_VALUE);
        assertEquals("MP100200300", ReflectionHelpers.getField(pass, "passId"));
        assertEquals("Mia", ReflectionHelpers.getField(pass, "memberName"));
        host.drawer(s(R.string.nav_monthlypass));
        host.waitFor(MonthlyPass.class);
        List<String> shown = host.visibleTexts();
        // The end date is taken from the stored pass, so the test does not fix its format.
        for (String field : new String[] {"Mia", "MP100200300", (String) ReflectionHelpers.getField(pass, "endDate")}) {
            assertTrue(field + " in " + shown, shown.contains(field));
        }
    }

    @Test
    public void incomingPhotoIsUploadedToThePhotoAlbum() {
        AppHost host = member("member");
        // another app shares a picture with this one
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture(7))
                .putExtra(Intent.EXTRA_TEXT, "My lunch").setClass(context, ShareActivity.class);
        // The share intent targets ShareActivity directly, as another app's share would.
        host.current().startActivity(send);
        host.settle();
        // After the upload the app is back on the tracker.
        assertTrue(host.current() instanceof WWDailyTracker);
        // Counts the images the server has received.
        assertEquals(2, ReplacementServer.uploadedImages().size());
    }

    @Test
    public void trackedPhotoMealsShareTheirPhoto() {
        AppHost host = member("member");
        // A photo meal with one restaurant food, named and tracked.
        photoMealOfAFood(host);
        host.type(R.id.mealname, "Takeout sampler");
        host.click(R.id.trackerbutton);
        host.waitFor(WWDailyTracker.class);
        host.clickText("Takeout sampler");
        host.waitFor(WWAddTrackerMeal.class);
        // Sharing a tracked photo meal must offer its photo through the chooser.
        host.menu(R.id.menu_sharemeal);
        sharedPhoto(host);

        host.back();
        // an item tracked first gives the express photo meal a row id other than its sequence id
        TrackerJobsTest.trackedElsewhere(TrackerJobsTest.food(102, "Banana", 2, TrackerJobsTest.day(0), 6));
        // Pulls the item tracked elsewhere into the app before the quick add.
        TrackerJobsTest.pull(host);
        TrackerJobsTest.photoMealQuickAdded(host, "Green curry bowl", 7);
        // The quick-added food's row shows its name with the quick-add label.
        host.clickText("Green curry bowl - " + s(R.string.labelquickaddedfood));
        host.waitFor(WWAddTrackerFood.class);
        host.menu(R.id.menu_sharemeal);
        sharedPhoto(host);
    }

    /** The system's chooser offers the photo, stored in the media store, to the apps that take one. */
    private void sharedPhoto(AppHost host) {
        // The chooser's wrapped intent carries the photo under the media store's external images
        // address.
        Intent chooser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(String.valueOf(photo), photo.toString().startsWith(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        // The share also carries an "extra_url" string.
        assertNotNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra("extra_url"));
        // Cleared so the next share's intent is the only one read.
        host.outside.clear();
    }

    @Test
    public void recipeAndShoppingListAreMailed() {
        AppHost host = visitor();
        // The featured recipe's menu mails the current recipe.
        host.menu(R.id.emailRecipe);
        Intent recipe = lastMail(host);
        assertTrue(recipe.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Lemon Garlic Chicken"));
        // the picture goes by a content address that the mail app is granted, not as a file any app may read
        assertEquals("content", ((Uri) recipe.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // Then the same recipe goes to the shopping list, which is mailed from its own screen.
        host.menu(R.id.addToShoppingList);
        host.clickText(s(R.string.showlist));
        host.waitFor(WWShoppingList.class);
        host.menu(R.id.email);
        Intent list = lastMail(host);
        // The list mail uses the resource subject and names the recipe in its text.
        assertEquals(s(R.string.shoppingListSubject), list.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(list.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Lemon Garlic Chicken"));
    }

    @Test
    public void inAppBrowserMailsItsArticleAndHandsMailLinksOn() {
        AppHost host = visitor();
        host.drawer(s(R.string.nav_articles));
        host.waitFor(WWArticles.class);
        // Polls until the feed's articles are listed.
        host.until("the feed's articles", () -> host.visibleTexts().contains("Five Ways to Walk More"));
        host.click(R.id.readmorebutton);
        WebBrowser browser = host.waitFor(WebBrowser.class);
        // The browser's menu mails the article, with its title opening the subject.
        host.menu(R.id.emailArticle);
        assertTrue(lastMail(host).getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Five Ways to Walk More"));

        // a mail link tapped in the page goes to a mail app
        WebView page = (WebView) browser.findViewById(R.id.webview);
        // A mailto link passed to the page's web client.
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:editor@localhost");
        host.settle();
        // The link leaves as ACTION_SEND addressed to the link's address.
        Intent mail = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("editor@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void mealBuilderAddsAFoodToThePhotoMeal() throws Exception {
        AppHost host = member("member");
        // The photo meal screen that the food search started from.
        WWAddTrackerPhotoMeal meal = photoMealOfAFood(host);
        // the item screens close and the photo meal the search started from takes the food over
        ListView ingredients = (ListView) meal.findViewById(R.id.ingredientslist);
        // The food picked is the meal's single ingredient, and its points show on the meal.
        assertEquals(1, ingredients.getAdapter().getCount());
        assertEquals("14", ((TextView) meal.findViewById(R.id.pointsText)).getText().toString());
        // With one ingredient added, the add button's text changes to invite more.
        assertEquals(s(R.string.photo_meal_add_more_ingredients), ((TextView) meal.findViewById(R.id.addingredient_button)).getText().toString());

        host.type(R.id.mealname, "Takeout sampler");
        // Tracking the named meal returns to the tracker.
        host.click(R.id.trackerbutton);
        host.waitFor(WWDailyTracker.class);
        // the server made the meal first: the tracked row is the member's meal under the server's id
        TrackedMeal row = WWApplication.getDatabase().getTrackedMealDao().queryForAll().get(0);
        // The tracked row's item id is positive, the id the server gave the meal.
        assertTrue(row.getItemId() > 0);
        assertEquals("Takeout sampler", row.getName());
        assertTrue(row.getMeal().isMemberFood());
    }

    /** A photo taken from the menu's meal builder entry, and a restaurant food added to it through the add-item screens. */
    private WWAddTrackerPhotoMeal photoMealOfAFood(AppHost host) {
        // TrackerJobsTest's helper takes the photo and leaves the photo meal screen open.
        TrackerJobsTest.photoTaken(host);
        WWAddTrackerPhotoMeal meal = (WWAddTrackerPhotoMeal) host.current();
        host.click(R.id.addingredient_button);
        host.waitFor(WWAddTrackerItem.class);
        // The restaurant browse lists restaurants, then that restaurant's foods.
        host.click(R.id.restaurantlayout);
        host.waitFor(SQLChoicesListBrowse.class);
        host.clickText("Burger Barn");
        host.waitFor(WWBrowseFoodsResults.class);
        host.clickRow("Burger Barn Classic Burger");
        host.waitFor(WWAddTrackerFood.class);
        // Opened from a photo meal, the food screen offers to add to the photo meal instead of
        // tracking.
        assertTrue(host.visibleTexts().contains(s(R.string.photo_meal_add_to_photomeal)));
        host.click(R.id.trackerbutton);
        return meal;
    }

    // ---- the rules these jobs rest on

    @Test
    public void roleDecidesTheGuidesAndTheMonthlyPass() {
        // A user logged in as "online" is expected to have no monthly pass stored and none in the
        // menu.
        AppHost host = member("online");
        assertEquals(null, WWWebServices.getUserObjectFromDatabase("monthlyPass", Long.MAX_VALUE));
        assertFalse(Menu.getMenu(host.current()).contains(Menu.MenuItem.MONTHLY_PASS));
        host.drawer(s(R.string.nav_general)).drawer(s(R.string.nav_app_help));
        host.waitFor(HelpListActivity.class);
        // not an eTools member: all five guides, the daily target one on its own article
        List<String> shown = host.visibleTexts();
        // Both points guides are listed for this role.
        assertTrue(shown.toString(), shown.contains(s(R.string.helpListGuidesDailyPP)) && shown.contains(s(R.string.helpListGuidesWeeklyPP)));
        host.clickRow(s(R.string.helpListGuidesDailyPP));
        host.waitFor(HelpDetailActivity.class);
        // The daily guide opens its own article.
        host.until("the guide", () -> host.visibleTexts().contains("Your daily points target"));
    }

    @Test
    public void eachContactTopicMailsItsOwnAddress() {
        AppHost host = visitor();
        host.drawer(s(R.string.nav_contact_us));
        // The titles and the resource arrays are parallel: the entry at index i of each belongs to
        // the same topic.
        int[] titles = {R.string.account_support_title, R.string.signup_support_title, R.string.login_help_title,
                R.string.tech_help_title, R.string.cancellations_title, R.string.meetings_and_services_title};
        int[] arrays = {R.array.account_support, R.array.signup_support, R.array.login_help, R.array.tech_help,
                R.array.cancellations, R.array.meetings_and_services};
        // Each topic's mail must use index 0 of its array as address and index 1 as subject.
        for (int i = 0; i < titles.length; i++) {
            host.drawer(s(titles[i]));
            String[] topic = context.getResources().getStringArray(arrays[i]);
            Intent mail = lastMail(host);
            assertEquals(topic[0], mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertEquals(topic[1], mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    @Test
    public void newsletterTakesOnlyAnEmailAddress() {
        AppHost host = visitor();
        host.current().startActivity(new Intent(host.current(), WWSubscribeNewsletter.class));
        host.waitFor(WWSubscribeNewsletter.class);
        // Text without a valid email form is refused.
        host.type(R.id.emailAddress, "reader at example");
        host.click(R.id.btnSubscribe);
        assertTrue(host.visibleTexts().contains(s(R.string.lbl_invalid_email)));
        // The server's newsletter list stays empty.
        assertTrue(ReplacementServer.newsletter().isEmpty());
    }

    @Test
    public void guidePagesAreCutToTheirArticle() {
        // A page with the article container: the content inside is kept and the share box dropped.
        String article = "<html><body><div id=\"nav\">Menu</div><div id=\"article_centercolcontent\"><h1>Activity</h1>"
                + "<div class=\"share-container clearfix\">Share</div><p>Walk more.</p></div></body></html>";
        // The heading and paragraph come back joined by a newline.
        assertEquals("<h1>Activity</h1>\n<p>Walk more.</p>", HelpDetailActivity.getGuideHtml(article).first);

        // A page with the main column instead: its title span comes back as an h1.
        String column = "<html><body><table><tr><td id=\"col-main\"><span class=\"article_title\">Tracking</span>"
                + "<img src=\"t.png\"><div>Ad</div><p>Track it all.</p></td></tr></table></body></html>";
        String cut = HelpDetailActivity.getGuideHtml(column).first;
        // The picture and text are kept, while the plain div is dropped.
        assertTrue(cut, cut.startsWith("<h1>Tracking</h1><img src=\"t.png\"") && cut.contains("Track it all.") && !cut.contains("Ad"));

        // A page with neither container gives an empty result.
        assertEquals("", HelpDetailActivity.getGuideHtml("<html><body><p>Other page</p></body></html>").first);
    }
}
