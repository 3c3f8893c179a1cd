/*
 * Robolectric tests run the recipe screens from a fresh install, mostly as a visitor, with one
 * member test for reviews. They compare what the gallery, recipe view, reviews, favorites and
 * shopping list show with ReplacementServer's feed. A restart is simulated by starting a second
 * AppHost with AppHost.launch over the same app storage and checking what survived. A last group
 * works on the stored feed and on WWShoppingListObject directly. That object is a shared instance,
 * so each of those tests calls init first to start from an empty list.
 */
package com.belvarex.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.FeaturedRecipe;
import com.belvarex.mobile.db.model.FeaturedRecipeIngredient;
import com.belvarex.mobile.host.AppHost;
import com.belvarex.mobile.model.legacy.WWShoppingListObject;
import com.belvarex.mobile.model.legacy.WWShoppingListObject.CartItem;
import com.belvarex.mobile.nlnl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The featured recipes from the server's feed, a recipe, its reviews, visitor favorites and the shopping
 * list, from the app's start; then the feed parsing and shopping-list grouping they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipesJobsTest {

    /**
     * Robolectric's application for the running test; string resources, files and system services
     * come from it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A visitor on the featured recipes: the login screen's "continue" link. */
    private AppHost visitor() {
        // A fresh install lands on the login screen; its continue link enters as a visitor.
        AppHost host = AppHost.installed();
        host.clickLink(context.getString(R.string.login_continue));
        host.waitFor(WWFeaturedRecipes.class);
        return host;
    }

    /** Taps the picture of the gallery's first recipe. */
    private static void openFirstRecipe(AppHost host) {
        // The gallery's first child is taken to be the first recipe, clicked at position 0 with id
        // 0.
        Gallery gallery = (Gallery) host.current().findViewById(R.id.featuredrecipegallery);
        gallery.performItemClick(gallery.getChildAt(0), 0, 0);
        host.waitFor(WWViewRecipe.class);
    }

    /** The shopping-list row that shows this text. */
    private static View row(AppHost host, String text) {
        // Only rows currently laid out are searched, and a row matches only when its description
        // view is shown.
        ListView list = (ListView) host.current().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.descrtext);
            if (name.isShown() && text.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        // The failure lists every visible text, to show what the list held instead.
        throw new AssertionError("no row \"" + text + "\" among " + host.visibleTexts());
    }

    @Test
    public void featuredRecipesGalleryShowsTheServersFeed() {
        AppHost host = visitor();
        Gallery gallery = (Gallery) host.current().findViewById(R.id.featuredrecipegallery);
        // The gallery holds the three recipes of the server's feed.
        assertEquals(3, gallery.getAdapter().getCount());
        assertTrue(host.visibleTexts().contains("Lemon Garlic Chicken"));
        // Points show as the number followed by the resource's label.
        assertTrue(host.visibleTexts().contains("5 " + context.getString(R.string.PointsPlusValues)));
    }

    @Test
    public void recipeShowsIngredientsInstructionsAndRating() {
        AppHost host = visitor();
        openFirstRecipe(host);
        List<String> texts = host.visibleTexts();
        assertTrue(texts.contains("Lemon Garlic Chicken"));
        assertTrue(texts.contains("2 tsp olive oil"));
        // Rating compared within 0.01.
        assertEquals(4.5f, ((RatingBar) host.current().findViewById(R.id.ratingBar)).getRating(), 0.01f);

        // The instructions button replaces the ingredients with the steps, which the next two
        // assertions check from both sides.
        host.click(R.id.instrbtn);
        assertTrue(host.visibleTexts().contains("Rub the chicken with oil, lemon juice and garlic."));
        assertFalse(host.visibleTexts().contains("2 tsp olive oil"));
    }

    @Test
    public void memberReadsVotesAndWritesReviews() {
        // The password is the username followed by "1"; declining push clears the dialog that
        // would cover the drawer.
        AppHost host = AppHost.loggedIn("member", "member1", WWDailyTracker.class);
        host.clickText(context.getString(R.string.push_enable_dialog_negative));
        host.drawer(context.getString(R.string.nav_recipes_and_more));
        host.click(R.id.featured_recipes);
        host.waitFor(WWFeaturedRecipes.class);
        openFirstRecipe(host);
        host.click(R.id.ratingBarButton);
        host.waitFor(RecipeReviews.class);
        assertTrue(host.visibleTexts().contains("Good with a little extra garlic."));

        // The helpful vote is cast before writing a review, so the reloaded list can show whether
        // the server kept it.
        host.click(R.id.helpful_button);
        host.click(R.id.ratingButton);
        host.waitFor(RateAndReviewRecipe.class);
        ((RatingBar) host.current().findViewById(R.id.ratingBar)).setRating(3);
        host.type(R.id.review, "Tasty & quick");
        host.click(R.id.save_button);
        host.waitFor(RecipeReviews.class);
        // Polls until the saved review appears in the reloaded list.
        host.until("the new review", () -> host.visibleTexts().contains("Tasty & quick"));
        List<String> texts = host.visibleTexts();
        // The first visible text is the author line for the logged-in member's name.
        assertEquals(context.getString(R.string.by_author, "Mia"), texts.get(0));
        // the vote was kept by the server: the reloaded list still shows it
        assertTrue(texts.contains(context.getString(R.string.you_found_helpful)));

        // stars and no text: saved in place of the member's review, and the list still shows every review
        host.click(R.id.ratingButton);
        // A second rating with no review text.
        host.waitFor(RateAndReviewRecipe.class);
        ((RatingBar) host.current().findViewById(R.id.ratingBar)).setRating(2);
        host.click(R.id.save_button);
        host.waitFor(RecipeReviews.class);
        // The member's earlier text must be gone while the member's author line and the other
        // review remain.
        host.until("both reviews, the member's without text", () -> !host.visibleTexts().contains("Tasty & quick")
                && host.visibleTexts().contains(context.getString(R.string.by_author, "Mia"))
                && host.visibleTexts().contains("Good with a little extra garlic."));
    }

    @Test
    public void aStoredFeaturedRecipeOffersItsFavoriteActionWhicheverRecipeWasShownBefore() {
        AppHost host = visitor();
        Gallery gallery = (Gallery) host.current().findViewById(R.id.featuredrecipegallery);
        // the third featured recipe is also among the shipped recipes; the first is not
        gallery.setSelection(2);
        // Settling lets the menu refresh after the selection changes.
        host.settle();
        assertTrue(host.menuShows(R.id.addToFavorites));
        gallery.setSelection(0);
        host.settle();
        assertFalse(host.menuShows(R.id.addToFavorites));
        // Going back to index 2 checks the action returns after a recipe without it, so the menu
        // follows the current recipe and not the previous one.
        gallery.setSelection(2);
        host.settle();
        assertTrue(host.menuShows(R.id.addToFavorites));
    }

    @Test
    public void visitorFavoritesAreKeptOpenedAndDeleted() {
        AppHost host = visitor();
        openFirstRecipe(host);
        // Adding to favorites opens a dialog whose button jumps to the favorites list.
        host.menu(R.id.addToFavorites);
        host.clickText(context.getString(R.string.recipeAddedDialogBtnShowFavs));
        host.waitFor(WWShowFavoritesVisitor.class);
        host.clickText("Lemon Garlic Chicken");
        host.waitFor(WWViewRecipe.class);
        assertTrue(host.visibleTexts().contains("2 tsp olive oil"));

        // A second launch over the same storage stands in for restarting the app.
        AppHost again = AppHost.launch();
        again.waitFor(WWLogin.class);
        again.clickLink(context.getString(R.string.login_continue));
        again.waitFor(WWFeaturedRecipes.class);
        again.drawer(context.getString(R.string.nav_favorites));
        again.waitFor(WWShowFavoritesVisitor.class);
        assertTrue(again.visibleTexts().contains("Lemon Garlic Chicken"));
        again.menu(R.id.edit).pass(50);
        // The delete icon marks the row and the delete button confirms it.
        again.click(R.id.deleteIcon);
        again.click(R.id.deleteButton);
        assertFalse(again.visibleTexts().contains("Lemon Garlic Chicken"));
    }

    @Test
    public void shoppingListIsFilledCheckedEditedAndKeptAcrossRestarts() {
        AppHost host = visitor();
        // The menu adds the gallery's current recipe to the shopping list.
        host.menu(R.id.addToShoppingList);
        host.clickText(context.getString(R.string.showlist));
        host.waitFor(WWShoppingList.class);
        assertTrue(host.visibleTexts().contains("Lemon Garlic Chicken"));
        // Checks the olive oil row's box; after the restart it must still be checked.
        row(host, "2 tsp olive oil").findViewById(R.id.checked).performClick();
        host.settle();
        // Opens the extra item field, whose text is kept under the extras header.
        host.menu(R.id.addItem).pass(50);
        host.type(R.id.addExtra, "Paper towels");
        host.click(R.id.doneBtn);
        // A long press offers delete for this ingredient row.
        row(host, "1 medium lemon, juiced").performLongClick();
        host.clickText(context.getString(R.string.delete));

        AppHost again = AppHost.launch();
        again.waitFor(WWLogin.class);
        again.clickLink(context.getString(R.string.login_continue));
        again.waitFor(WWFeaturedRecipes.class);
        again.drawer(context.getString(R.string.nav_shopping_list));
        again.waitFor(WWShoppingList.class);
        List<String> texts = again.visibleTexts();
        assertTrue(texts.contains("Lemon Garlic Chicken"));
        assertTrue(texts.contains(context.getString(R.string.extras)));
        assertTrue(texts.contains("Paper towels"));
        assertFalse(texts.contains("1 medium lemon, juiced"));
        // The checked state survived the restart, and a row left alone stays unchecked.
        assertTrue(((CheckBox) row(again, "2 tsp olive oil").findViewById(R.id.checked)).isChecked());
        assertFalse(((CheckBox) row(again, "3 cloves garlic, minced").findViewById(R.id.checked)).isChecked());

        again.menu(R.id.email);
        // The first intent leaving the app wraps the mail in its EXTRA_INTENT.
        Intent mail = again.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Paper towels"));
    }

    // ---- the rules these jobs rest on

    @Test
    public void feedItemsAreStoredWithFlaggedIngredientsSizedImagesAndOrderedInstructionsOnce() throws Exception {
        // Run only so the app downloads and stores the feed.
        visitor();
        FeaturedRecipe recipe = WWApplication.getDatabase().getFeaturedRecipeDao().get(700101);
        assertEquals(25, recipe.getCookTime());
        assertTrue(recipe.getMediumImageUrl().endsWith("/images/recipe-700101-medium.png"));
        assertTrue(recipe.getLargeImageUrl().endsWith("/images/recipe-700101-large.png"));
        List<FeaturedRecipeIngredient> ingredients = recipe.getIngredients();
        assertEquals(4, ingredients.size());
        assertEquals("1 pound uncooked boneless skinless chicken breast", ingredients.get(0).getName());
        // Only the first ingredient carries the simply-filling flag.
        assertTrue(ingredients.get(0).isSimplyFilling());
        assertFalse(ingredients.get(1).isSimplyFilling());
        // Index 2 is the third step, so the steps are stored in order.
        assertEquals("Bake until cooked through, about 25 minutes.", recipe.getInstructions().get(2).getText());

        // a second download of the same feed adds no rows
        String url = com.belvarex.mobile.Host.AKA_RSS.getUrl("/webservices/rssservice.asmx/recipes");
        assertTrue(WWApplication.getInstanceWS().DownloadRSSFeatureRecipes(url));
        // A second download of the same feed leaves three recipes and the same ingredient and
        // instruction counts.
        assertEquals(3, WWApplication.getDatabase().getFeaturedRecipeDao().countOf());
        assertEquals(4, recipe.getIngredients().size());
        assertEquals(3, recipe.getInstructions().size());
    }

    @Test
    public void shoppingListGroupsItemsUnderTheirHeaders() {
        WWShoppingListObject.init();
        WWShoppingListObject list = WWShoppingListObject.getInstance();
        // The recipe's first item carries its header, which marks where that recipe's group
        // starts.
        list.addCartItem("Soup", false, 1L).setHeader("Soup");
        list.addCartItem("Leeks", false, 1L);
        list.addCartItem("Stock", false, 1L);
        // the same line of the same recipe is not added twice
        assertNull(list.addCartItem("Stock", false, 1L));
        list.addExtraItem("Extras", "Milk");
        list.addExtraItem("Extras", "Bread");
        // The extras header follows the recipe group, and Bread comes before Milk although Milk
        // was added first.
        assertEquals(names("Soup", "Leeks", "Stock", "Extras", "Bread", "Milk"), names(list.getItems()));

        // a header goes only with the last item under it
        list.getItems().remove(1);
        assertTrue(list.removeHeaderIfEmpty(1L));
        list.getItems().remove(1);
        assertFalse(list.removeHeaderIfEmpty(1L));
        assertEquals(names("Extras", "Bread", "Milk"), names(list.getItems()));
    }

    @Test
    public void legacyListFileIsReadAndMovedToTheUsersFile() throws Exception {
        // Index 0 is the extras header and index 1 is Milk, which is checked.
        WWShoppingListObject.init();
        WWShoppingListObject old = WWShoppingListObject.getInstance();
        old.addExtraItem("Extras", "Milk");
        old.getItems().get(1).setChecked(true);
        // the list as an earlier version wrote it: the same fields under the old class names
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(old);
        // ISO-8859-1 maps each byte to one char and back, so only the class name text changes when
        // the stream is rewritten.
        String stream = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1)
                .replace("com.belvarex.mobile.model.legacy.WWShoppingListObject", context.getPackageName() + ".classes.WWShoppingListObject");
        // Written under the file name used before lists were kept per user.
        try (FileOutputStream out = context.openFileOutput("slist.dat", Context.MODE_PRIVATE)) {
            out.write(stream.getBytes(StandardCharsets.ISO_8859_1));
        }

        // init empties the list before loading, so any items can only have come from the file.
        WWShoppingListObject.init();
        WWShoppingListObject.load(context);
        List<CartItem> items = WWShoppingListObject.getInstance().getItems();
        assertEquals(names("Extras", "Milk"), names(items));
        assertTrue(items.get(1).isChecked());

        // Saving writes the per-user file and removes the legacy one.
        WWShoppingListObject.getInstance().save(context);
        assertFalse(context.getFileStreamPath("slist.dat").exists());
        assertTrue(context.getFileStreamPath(WWApplication.getUserState().getUsername() + "_slist.dat").exists());
    }

    /**
     * Expected names, in order.
     */
    private static List<String> names(String... names) {
        return java.util.Arrays.asList(names);
    }

    /**
     * The names of the items in list order, so lists compare with equals.
     */
    private static List<String> names(List<CartItem> items) {
        List<String> names = new ArrayList<String>();
        for (CartItem item : items) {
            names.add(item.getName());
        }
        return names;
    }
}
