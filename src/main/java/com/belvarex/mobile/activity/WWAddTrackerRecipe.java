/*
 * Shows one recipe ready to be logged and acts on it. onCreate picks which entry to load from the
 * launch extras, renders it in the card view with ingredient and instruction lists, and wires the
 * tab buttons and the add button. The add button either hands the recipe to the meal builder or
 * tracks it, first adding it to favourites when the prompt setting and the tracked count call for
 * it. onResume fetches the rating and review count in the background, and reveals the rating
 * controls only when that fetch succeeds; the options menu then shows its ratings entry to match.
 * The options menu also copies the recipe into the shopping list once, emails it with an optional
 * image, or opens reviews, and every action reads the recipe back from the card view set in
 * onCreate.
 */
package com.belvarex.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dratanex.util.BackgroundTask;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.ProgressBackgroundTask;
import com.dratanex.util.StringUtil;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.ModelOrigin;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.Food;
import com.belvarex.mobile.db.model.MealItem;
import com.belvarex.mobile.db.model.Portion;
import com.belvarex.mobile.db.model.Recipe;
import com.belvarex.mobile.db.model.RecipeIngredient;
import com.belvarex.mobile.db.model.RecipeInstruction;
import com.belvarex.mobile.db.model.TrackedRecipe;
import com.belvarex.mobile.dialog.FavoritesPromptDialog;
import com.belvarex.mobile.dialog.FavoritesPromptOptionDialog;
import com.belvarex.mobile.model.CardItem;
import com.belvarex.mobile.model.FindDataChanged;
import com.belvarex.mobile.model.TrackedCache;
import com.belvarex.mobile.model.legacy.WWShoppingListObject;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.call.RecipeServiceCall;
import com.belvarex.mobile.net.call.ReviewServiceCall;
import com.belvarex.mobile.net.model.CommunityThreads;
import com.belvarex.mobile.net.model.Rating;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.ActivityUtil;
import com.belvarex.mobile.util.FractionUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.WWUntracked;
import com.belvarex.mobile.widget.CardItemView;

import java.io.File;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Activity to confirm adding a Recipe to the tracker.
 */
public class WWAddTrackerRecipe extends WWActivity {
    /**
     * Read from the launch intent in onCreate, where a missing value falls back to OTHER or NA,
     * and passed unchanged to trackAllCards when the card is tracked.
     */
    private Omniture.PathTakenToTrack pathTakenToTrack;
    private Omniture.TabSelectionType tabSelectedToTrack;
    /**
     * Set in onCreate to the loaded tracked recipe; the add, menu, email and resume code all cast
     * its original or modified item back to TrackedRecipe, so it must be set before any of them
     * run.
     */
    protected CardItemView cardView;
    /**
     * Created in onCreate and replaced by a new builder each time the shopping list option is
     * chosen, so a dialog never carries a message from an earlier one.
     */
    AlertDialog.Builder builder;

    /**
     * Each tab's click listener selects its own button and deselects the other, so both fields
     * must be assigned in onCreate before either tab can be clicked.
     */
    private Button instrImgBtn;
    private Button ingredImgBtn;

    /**
     * Filled by the background fetch in onResume and null until it finishes; the ratings menu
     * handler treats null the same as zero reviews.
     */
    private CommunityThreads threads;
    private Rating rating;

    /**
     * Start with a tracked entry
     */
    public static void startWithTracked(Activity origin, long id, int requestCode) {
        // onCreate checks the tracked id before any other extra, so no other extras are needed;
        // the path and tab then take their defaults.
        Intent intent = new Intent(origin, WWAddTrackerRecipe.class);
        intent.putExtra("trackedId", id);
        origin.startActivityForResult(intent, requestCode);
    }

    /**
     * Start with a recipe entry
     */
    public static void startForResult(Activity origin, long id, int requestCode,
            Omniture.PathTakenToTrack pathTakenToTrack, Omniture.TabSelectionType tabSelectedToTrack) {
        // Passes isAddIngred as false, so the add button tracks the recipe instead of adding it to
        // a meal.
        startForResult(origin, id, false, requestCode, pathTakenToTrack, tabSelectedToTrack);
    }

    public static void startForResult(Activity origin, long id, boolean isAddIngred, int requestCode,
            Omniture.PathTakenToTrack pathTakenToTrack, Omniture.TabSelectionType tabSelectedToTrack) {
        // A quantity of -1 means no override: the extra is left out below, so onCreate keeps the
        // recipe's own servings.
        startForResult(origin, id, -1f, isAddIngred, requestCode, pathTakenToTrack, tabSelectedToTrack);
    }

    public static void startForResult(Activity origin, long id, float quantity, boolean isAddIngred, int requestCode,
            Omniture.PathTakenToTrack pathTakenToTrack, Omniture.TabSelectionType tabSelectedToTrack) {
        Intent intent = new Intent(origin, WWAddTrackerRecipe.class);
        intent.putExtra("id", id);
        intent.putExtra("PathTakenToTrack", pathTakenToTrack);
        intent.putExtra("TabUsedToTrack", tabSelectedToTrack);
        // Only a positive quantity is stored; for zero or a negative value the extra is absent,
        // onCreate reads -1 and skips setServings.
        if (quantity > 0) { intent.putExtra("quantity", quantity); }
        // Stored only when true, since onCreate reads a missing extra as false.
        if (isAddIngred) { intent.putExtra("ingredient", true); }
        origin.startActivityForResult(intent, requestCode);
    }

    /**
     * Start with an unsynced entry
     */
    public static void startWithUnsynced(Activity origin, long unsyncedId, int requestCode) {
        // onCreate checks the unsynced id after the tracked id and before the recipe id, and
        // addToTracker reads it again when the recipe is tracked.
        Intent intent = new Intent(origin, WWAddTrackerRecipe.class);
        intent.putExtra("unsyncedId", unsyncedId);
        origin.startActivityForResult(intent, requestCode);
    }

    // ================================================================================
    // Activity Lifecycle
    // ================================================================================

    /**
     * Initialize the views for the activity.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addtrackerrecipes);
        // Kept so dialogs can be built later; the shopping list handler replaces it before use.
        builder = new AlertDialog.Builder(this);

        // Get the arguments passed to the activity
        Intent intent = getIntent();
        pathTakenToTrack = (Omniture.PathTakenToTrack) intent.getSerializableExtra("PathTakenToTrack");
        // Neither value can be null after these two fallbacks, so trackAllCards always receives a
        // path and a tab.
        if (pathTakenToTrack == null) { pathTakenToTrack = Omniture.PathTakenToTrack.OTHER; }
        tabSelectedToTrack = (Omniture.TabSelectionType) intent.getSerializableExtra("TabUsedToTrack");
        if (tabSelectedToTrack == null) { tabSelectedToTrack = Omniture.TabSelectionType.NA; }
        boolean addIngredient = intent.getBooleanExtra("ingredient", false);

        // Get the object we need using the provided arguments
        long id;
        ModelOrigin origin;
        // A nonzero tracked id wins, then a positive unsynced id, then the recipe id; for example
        // trackedId 0, unsyncedId 12 and id 5 load entry 12 with origin UNSYNCD.
        long trackedId = intent.getLongExtra("trackedId", 0);
        long recipeId = intent.getLongExtra("id", 0);
        long unsyncedId = intent.getLongExtra("unsyncedId", 0);
        if (trackedId != 0) {
            id = trackedId;
            origin = ModelOrigin.TRACKED;
        } else if (unsyncedId > 0) {
            id = unsyncedId;
            origin = ModelOrigin.UNSYNCD;
        } else {
            id = recipeId;
            origin = ModelOrigin.NORMAL;
        }

        // Create the tracked recipe object based on the ID
        TrackedRecipe trackedRecipe = TrackedRecipe.load(id, origin);
        // When nothing can be loaded the activity finishes at once, before any view is filled or
        // any listener is set.
        if (trackedRecipe == null) {
            Log.e(WWAddTrackerRecipe.class.getSimpleName(),
                    "Could not created tracked recipe for id " + id);
            finish();
            return;
        }
        float quantity = intent.getFloatExtra("quantity", -1f);
        // A positive quantity from the launch intent replaces the recipe's servings before the
        // card is built, e.g. 2 servings shows the card for 2.
        if ( quantity > 0 ) {
            trackedRecipe.setServings(quantity);
        }
        // Replace the layout item with the recipe we're building
        cardView = (CardItemView) findViewById(R.id.trackerfoodlayout);
        cardView.setItem(trackedRecipe.getCardItem());

        // Create the ingredients and instructions
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout instrList = (LinearLayout) findViewById(R.id.recipeinstr);
        // One row is inflated per instruction, in the recipe's order, with its HTML rendered as
        // styled text.
        for (RecipeInstruction instr : trackedRecipe.getRecipe().getInstructions()) {
            View viewInstr = inflater.inflate(R.layout.recipeinstruction, instrList, false);
            setViewText(viewInstr, R.id.instrtext, Html.fromHtml(instr.getText()));
            instrList.addView(viewInstr);
        }
        LinearLayout ingredList = (LinearLayout) findViewById(R.id.recipeingred);
        for (RecipeIngredient ingred : trackedRecipe.getRecipe().getIngredients()) {
            // Ensure we have our corresponding food and portion to render
            Food food = ingred.getFood();
            // An ingredient without its food or portion is logged and skipped, so the displayed
            // list can be shorter than the recipe's.
            if (food == null) {
                LogIt.e(this, "Could not find ingredient food " + ingred.getFoodId());
                continue;
            }
            Portion portion = ingred.getPortion();
            if (portion == null) {
                LogIt.e(this, "Could not find ingredient portion "
                        + ingred.getFoodId() + "." + ingred.getPortionId());
                continue;
            }

            // Create the view and display the ingredient
            View viewIngred = inflater.inflate(R.layout.recipeingredient, ingredList, false);
            // Builds quantity, portion name and food name separated by spaces, then appends a
            // comma and the note only when the note is not empty.
            String display = FractionUtil.getDisplayString(ingred.getQty())
                    + " " + portion.getName(this)
                    + " " + food.getDisplayName();
            if (!StringUtil.isEmpty(ingred.getNote())) {
                display += ", " + ingred.getNote();
            }
            setViewText(viewIngred, R.id.ingredtext, Html.fromHtml(display));
            ImageView imgSimply = (ImageView) viewIngred.findViewById(R.id.simplyiconimg);
            // INVISIBLE rather than GONE keeps the icon's space, so rows with and without the icon
            // keep the same layout.
            if (!food.isSimplyFilling()) {
                imgSimply.setVisibility(View.INVISIBLE);
            }
            ingredList.addView(viewIngred);
        }

        // Configure the button to add the tracked recipe when clicked
        Button addButton = (Button) findViewById(R.id.trackerbutton);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the addIngredient flag captured from onCreate; in meal mode no favourites
                // logic or tracking runs.
                if ( addIngredient ) {
                    addIngredient();
                } else {
                    FavoritesPromptOptionDialog.PromptOption option = WWApplication.getPreferencesManager().getFavoritesPromptOption();
                    // The favourites prompt is considered only when the setting is not OFF and the
                    // card's item is not already a favourite.
                    if (!option.equals(FavoritesPromptOptionDialog.PromptOption.OFF) && !cardView.isItemFavorite()) {
                        TrackedRecipe trackedRecipe = (TrackedRecipe) cardView.getOriginalItem();
                        long itemId = trackedRecipe.getItemId();
                        // Each click records the item id, and the prompt fires only when the cache
                        // reports exactly 3 for it, so a count of 2 or 4 goes straight to
                        // addToTracker.
                        TrackedCache.add(itemId);
                        if (TrackedCache.frequency(Long.valueOf(itemId)) == 3)
                            switch (option) {
                                case ALWAYS:
                                    // addToFavorites(true) tracks after favouriting succeeds, and
                                    // the return keeps addToTracker below from running a second
                                    // time.
                                    addToFavorites(true);
                                    return;
                                case ASK:
                                    // The dialog's callbacks do the tracking, favourite plus track
                                    // or track only, so the handler returns without tracking
                                    // itself.
                                    new FavoritesPromptDialog(v.getContext(), itemId,
                                            getViewText(R.id.foodtext), new FavoritesPromptDialog.FavoritesPromptListener() {

                                        @Override
                                        public void favoriteItem(DialogInterface dialog, long id) {
                                            addToFavorites(true);
                                        }

                                        @Override
                                        public void trackItem(DialogInterface dialog, long id) {
                                            addToTracker();
                                        }
                                    }).show();
                                    return;
                                // Any other option reaches addToTracker below without a prompt.
                                default:
                                    // Fall through - ignore and track item
                            }
                    }
                    addToTracker();
                }
            }
        });

        // Configure the ingredients and instructions tab buttons
        instrImgBtn = (Button) findViewById(R.id.instrbtn);
        instrImgBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The instruction and ingredient lists are looked up again on each click; only one
                // of them is visible at a time.
                LinearLayout layoutInstr = (LinearLayout) findViewById(R.id.recipeinstr);
                layoutInstr.setVisibility(View.VISIBLE);
                LinearLayout layoutIngred = (LinearLayout) findViewById(R.id.recipeingred);
                layoutIngred.setVisibility(View.GONE);
                instrImgBtn.setSelected(true);
                ingredImgBtn.setSelected(false);
            }
        });

        ingredImgBtn = (Button) findViewById(R.id.ingredbtn);
        ingredImgBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                LinearLayout layoutIngred = (LinearLayout) findViewById(R.id.recipeingred);
                layoutIngred.setVisibility(View.VISIBLE);
                LinearLayout layoutInstr = (LinearLayout) findViewById(R.id.recipeinstr);
                layoutInstr.setVisibility(View.GONE);
                instrImgBtn.setSelected(false);
                ingredImgBtn.setSelected(true);
            }
        });

        // Today's tracker date is used as the title
        String todayStr = WWWebServices.getTodayTrackerDay().getFormattedDate(this);

        Recipe recipe = trackedRecipe.getRecipe();
        // The recipe note is added at the end of the ingredient list, after every ingredient row,
        // using the instruction row layout.
        if (!StringUtil.isEmpty(recipe.getNote())) {
            View viewInstr = inflater.inflate(R.layout.recipeinstruction, ingredList, false);
            setViewText(viewInstr, R.id.instrtext, Html.fromHtml(recipe.getNote()));
            ingredList.addView(viewInstr);
        }

        setViewText(R.id.recipesrvngs, getString(R.string.labelservingscolon)
                + " " + FractionUtil.getDisplayString(recipe.getServingCount()));
        setViewText(R.id.recipeprep, getString(R.string.prepTime) + ": " + recipe.getPrepTime());
        setViewText(R.id.recipecook, getString(R.string.cookTime) + ": " + recipe.getCookTime());
        // The difficulty id is cast to int and mapped by Globals to a string resource id, which
        // getString turns into text.
        setViewText(R.id.recipedfclty, getString(R.string.levelOfDiff) + ": " + getString(Globals.getDifficultyId((int) recipe.getDifficultyId())));
        if (!StringUtil.isEmpty(recipe.getDescription())) {
            setViewText(R.id.recipedescr, Html.fromHtml(recipe.getDescription()));
        }
        // Only the selected state is set here; the lists change visibility only when a tab is
        // clicked.
        ingredImgBtn.setSelected(true);

        // Check if we're adding an ingredient for a Meal
        if (addIngredient) {
            // In meal mode the time-of-day controls are hidden and the add button is relabelled
            // for adding to the meal.
            setHidden(R.id.timeofdaylayout, true);
            setViewText(R.id.trackerbutton, getString(R.string.photo_meal_add_to_photomeal));
         }

        this.setTitle(todayStr);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The rating views are hidden on every resume and revealed only by a successful fetch, so
        // member recipes, no connection or a failed call leave them hidden.
        setHidden(R.id.rating, true);
        setHidden(R.id.ratingBarButton, true);
        setHidden(uk.co.chrisjenx.calligraphy.R.id.split_action_bar, true);

        // Uses the modified item, so the recipe comes from what the card currently shows.
        final Recipe recipe = ((TrackedRecipe) cardView.getModifiedItem()).getRecipe();
        if (!recipe.isMemberRecipe() && EnvUtil.hasConnectivity(this)) {
            new BackgroundTask() {
                @Override
                public void work() {
                    // An exception from either call marks the task failed, and done then changes
                    // nothing.
                    try {
                        rating = new RecipeServiceCall(WWAddTrackerRecipe.this, recipe.getId()).getRating();
                        threads = new ReviewServiceCall(WWAddTrackerRecipe.this).getReviews(recipe.getId(), 0, 0);
                    } catch (Exception ex) {
                        fail(ex);
                    }
                }

                @Override
                public void done() {
                    if (!failed()) {
                        ((RatingBar) findViewById(R.id.ratingBar)).setRating(rating.getRatingAverage());

                        // With at least one review the link opens the review list; with a total
                        // count of 0 it opens the rate-and-review screen instead.
                        Intent reviews = threads.getTotalCount() > 0 ?
                                RecipeReviews.getIntent(WWAddTrackerRecipe.this, recipe.getId()) :
                                RateAndReviewRecipe.getIntent(WWAddTrackerRecipe.this, recipe.getId());
                        TextView button = (TextView) findViewById(R.id.ratingBarButton);
                        // The button's own text becomes a link to itself; LinkMovementMethod is
                        // what lets the ClickableSpan receive taps.
                        String text = button.getText().toString();
                        button.setMovementMethod(LinkMovementMethod.getInstance());
                        setViewText(button.getId(), UIUtil.addTextLink(text, text, new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // Connectivity is checked again at tap time, since it may have
                                // changed after the fetch.
                                if (EnvUtil.hasConnectivity(widget.getContext())) {
                                    startActivity(reviews);
                                } else {
                                    Globals.internetUnavailableDialog(widget.getContext()).show();
                                }
                            }
                        }));
                        setClickListener(R.id.ratingButton, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (EnvUtil.hasConnectivity(v.getContext())) {
                                    startActivity(reviews);
                                } else {
                                    Globals.internetUnavailableDialog(v.getContext()).show();
                                }
                            }
                        });
                        // Hidden only when there are no reviews and the user is not a subscriber
                        // or the recipe is a member recipe; for example 0 reviews for a subscriber
                        // and a non-member recipe keeps it shown.
                        setHidden(R.id.ratingBarButton, threads.getTotalCount() <= 0
                                && (!WWApplication.getUserState().isSubscriber() || recipe.isMemberRecipe()));
                        setHidden(uk.co.chrisjenx.calligraphy.R.id.split_action_bar, threads.getTotalCount() <= 0
                                && (!WWApplication.getUserState().isSubscriber() || recipe.isMemberRecipe()));
                        setHidden(R.id.rating, false);

                        // Rebuilds the menu so onPrepareOptionsMenu reads the new button
                        // visibility.
                        supportInvalidateOptionsMenu();
                    }
                }
            };
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Only users who are neither visitors nor registered get the menu, with its share-meal
        // item removed.
        if (!WWApplication.getUserState().isVisitor() && !WWApplication.getUserState().isRegistered()) {
            inflater.inflate(R.menu.menuaddtracker, menu);
            menu.removeItem(R.id.menu_sharemeal);
        }
        // Save Serving Size is not offered here
        menu.removeItem(R.id.menu_saveServingSize);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item is null when the menu was not inflated; otherwise it is shown and enabled
        // exactly when the rating-bar button is visible.
        MenuItem item = menu.findItem(R.id.ratingsAndReviews);
        if (item != null) {
            boolean visibility = findViewById(R.id.ratingBarButton).getVisibility() == View.VISIBLE;
            item.setEnabled(visibility);
            item.setVisible(visibility);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.addToShoppingList) {
            boolean exists = false;
            // The shopping list is a shared singleton that is created on first use.
            if (WWShoppingListObject.getInstance() == null) {
                WWShoppingListObject.init();
            }
            Recipe recipe = ((TrackedRecipe) cardView.getOriginalItem()).getRecipe();
            List<WWShoppingListObject.CartItem> cartItems = WWShoppingListObject.getInstance().getItems();
            // A duplicate is any cart line carrying this recipe's id, which includes the
            // ingredient lines added below, so a recipe is never added twice.
            for (WWShoppingListObject.CartItem cartItem : cartItems) {
                if (cartItem.getRecipeId().longValue() == recipe.getId()) {
                    exists = true;
                    break;
                }
            }

            builder = new AlertDialog.Builder(this);
            if (!exists) {
                // The recipe name is added first as a header line, and ingredient lines follow
                // only when that header was created.
                WWShoppingListObject.CartItem cartItem = WWShoppingListObject.getInstance().addCartItem(recipe.getName(), false, recipe.getId());
                if (cartItem != null) {
                    cartItem.setHeader(recipe.getName());
                    // Ingredients without food or portion are skipped, as on screen, and each line
                    // uses the same quantity, portion and name text.
                    for (RecipeIngredient ingredient : recipe.getIngredients()) {
                        // Ensure we have our corresponding food and portion to render
                        Food food = ingredient.getFood();
                        if (food == null) continue;
                        Portion portion = ingredient.getPortion();
                        if (portion == null) continue;

                        String qtyUnits = FractionUtil.getDisplayString(ingredient.getQty())
                                + " " + portion.getName(this) + " " + food.getDisplayName();
                        WWShoppingListObject.getInstance().addCartItem(qtyUnits, false, recipe.getId());
                    }
                }

                // Saved whenever the recipe was new, even if the header line could not be created.
                WWShoppingListObject.getInstance().save(this);
                builder.setMessage(getString(R.string.shoppingListAddedMessage)).setPositiveButton(getString(R.string.ok), null);
            } else {
                builder.setMessage(getString(R.string.recipeAlreadyInShoppingList)).setPositiveButton(getString(R.string.ok), null);
            }

            builder.show();
            return true;
        }
        if (itemId == R.id.emailRecipe) {
            emailRecipe(((TrackedRecipe) cardView.getOriginalItem()).getRecipe());
            return true;
        }
        if (itemId == R.id.ratingsAndReviews) {
            if (EnvUtil.hasConnectivity(this)) {
                TrackedRecipe trackedRecipe = (TrackedRecipe) cardView.getOriginalItem();
                // A null thread count, before the fetch finishes or after it fails, is treated as
                // no reviews and opens rate-and-review; this uses the tracked recipe's item id.
                Intent intent = threads == null || threads.getTotalCount() <= 0 ?
                        RateAndReviewRecipe.getIntent(this, trackedRecipe.getItemId()) :
                        RecipeReviews.getIntent(this, trackedRecipe.getItemId());
                startActivity(intent);
            } else {
                Globals.internetUnavailableDialog(this).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the text, attaches an image when one can be written, and picks the Spanish or English
     * subject by locale; any exception is only logged, so nothing is sent.
     */
    public void emailRecipe(Recipe recipe) {
        try {
            String textMessage = getRecipeEmailText(recipe);

            Bitmap bitmap = null;
            // The bitmap stays null when the recipe has no image URL or the image manager returns
            // none, and then a plain email is sent.
            if (recipe.getLargeImageUrl() != null) {
                bitmap = WWApplication.getImageManager().getBitmap(Host.WWW.getUrl(recipe.getLargeImageUrl()));
            }
            String imageUri = null;
            if (bitmap != null) {
                // The file name is fixed, so each email overwrites the previous image. The file
                // stays private; the content: URI below is the app's file provider's address for
                // that same path, readable by the app the email intent grants it to.
                OutputStream stream = openFileOutput("recipepic.jpg", MODE_PRIVATE);
                // Written as a JPEG at quality 85, then flushed and closed before the URI is made,
                // so the file is complete when the email app reads it.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                stream.flush();
                stream.close();
                imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
                        new File(getFilesDir(), "recipepic.jpg")).toString();
            }
            if (imageUri != null) {
                // Determine the correct email subject line based on user's country
                if (LocaleUtil.isSpain(getApplicationContext())) {
                    // In the Spanish locale the base context sends the email; otherwise the
                    // activity does.
                    sendEmailImage(getBaseContext(), "text/html", "Receta para " + recipe.getName() + " de recetas.example", textMessage, false,
                            imageUri);
                } else {
                    sendEmailImage(this, "text/html", "Recipe for " + recipe.getName() + " from recipes.example", textMessage, false, imageUri);
                }
            } else {
                if (LocaleUtil.isSpain(getApplicationContext())) {
                    sendEmail(getBaseContext(), "text/html", "Receta para " + recipe.getName() + " de recetas.example", textMessage, false);
                } else {
                    sendEmail(this, "text/html", "Recipe for " + recipe.getName() + " from recipes.example", textMessage, false);
                }
            }

        } catch (Exception ex) {
            LogIt.e(this, "emailRecipe", ex);
        }
    }

    // ================================================================================
    // Helpers
    // ================================================================================

    /**
     * @param track whether to also track the item
     */
    protected void addToFavorites(final boolean track) {
        // When the item is already a favourite nothing is saved and it goes straight to tracking
        // if track is true.
        if (!cardView.isItemFavorite()) {
            new ProgressBackgroundTask(this) {
                @Override
                public void work() throws Exception {
                    // Runs in the background task's work step; the card's item saves itself as a
                    // favourite.
                    cardView.getItem().addToFavorites(WWAddTrackerRecipe.this);
                }

                @Override
                public void done() {
                    // On failure the error dialog is shown and nothing is tracked, even when track
                    // is true.
                    if (failed()) {
                        ActivityUtil.showDialogForException(WWAddTrackerRecipe.this, getException());
                    } else {
                        cardView.updateFavorite();
                        if (track) {
                            addToTracker();
                        }
                        // Posts a FindDataChanged to the shared application state after a
                        // successful favourite.
                        WWApplication.getState().set(FindDataChanged.class, new FindDataChanged());
                    }
                }
            };
        } else if (track) {
            addToTracker();
        }
    }

    /**
     * Add the current item to tracker
     */
    protected void addToTracker() {
        // If the tracked recipe is a holder for an unsynced item, try to set the existing ID so
        // that we don't end up replicating the entry
        long unsyncedId = getIntent().getLongExtra("unsyncedId", 0);
        // Runs only for an unsynced entry whose removal from WWUntracked returns false; otherwise
        // the card keeps its current ID.
        if (unsyncedId > 0 && !WWUntracked.remove(unsyncedId)) {
            // Otherwise, find today's corresponding tracked recipe and reuse its ID
            long recipeId = ((TrackedRecipe) cardView.getOriginalItem()).getItemId();
            int timeOfDay = ((TrackedRecipe) cardView.getOriginalItem()).getTimeOfDay();
            // Looks up today's tracked recipe by item id and time of day; when one is found the
            // card's original item takes its ID.
            TrackedRecipe recipe = WWApplication.getDatabase().getTrackedRecipeDao().getForToday(recipeId, timeOfDay);
            if (recipe != null) {
                ((TrackedRecipe) cardView.getOriginalItem()).setId(recipe.getId());
            }
        }

        new ProgressBackgroundTask(this) {
            @Override
            public void work() throws Exception {
                // trackAllCards takes a list, so the single card is wrapped in one.
                List<CardItem> cards = new LinkedList<CardItem>();
                cards.add(cardView.getItem());
                ActivityUtil.trackAllCards(WWAddTrackerRecipe.this, WWAddTrackerRecipe.class.getSimpleName(),
                        cards, pathTakenToTrack, tabSelectedToTrack, false);
            }

            @Override
            public void done() {
                // On failure the error is shown and the user stays. Otherwise CLEAR_TOP removes
                // any activities stacked above an existing tracker instance.
                if (failed()) {
                    ActivityUtil.showDialogForException(WWAddTrackerRecipe.this, getException());
                    return;
                }
                // Success opens the daily tracker and finishes this screen, so back does not
                // return here.
                Intent intent = new Intent(WWAddTrackerRecipe.this, WWDailyTracker.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        };
    }

    /**
     * Perform the operations necessary to add the current item as an ingredient to the meal
     */
    public void addIngredient() {
        // Adds the card's modified item to the meal builder before opening the add-item screen, so
        // that screen sees it.
        MealBuilder.addMealItem(new MealItem((TrackedRecipe) cardView.getModifiedItem()));
        Intent intent = new Intent(this, MealBuilderAddItem.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // The result code is set before finish so the calling activity receives it.
        setResult(9999);
        finish();
    }

    // Private utility methods
    // -------------------------------------------------------------------------------

    /**
     * Generate the email text
     */
    private String getRecipeEmailText(Recipe recipe) {
        // Opens with the username, then a line with the recipe name, followed by a blank line.
        StringBuilder sb = new StringBuilder(getString(R.string.emailRecipeHead, WWApplication.getUserState().getUsername()));
        sb.append(" " + getString(R.string.emailRecipeTop, recipe.getName()) + "\n\n");

        // Append the text header
        sb.append(recipe.getName() + "\n");
        // The points value is taken from the card's item rather than the recipe.
        sb.append(Html.fromHtml(getString(R.string.PointsPlus) + getString(R.string.email_trademark))
                + " " + getString(R.string.value) + ": " + cardView.getItem().getPoints() + "\n");
        sb.append(getString(R.string.labelservingscolon) + " " +
                FractionUtil.getDisplayString(recipe.getServingCount()) + "\n");
        sb.append(getString(R.string.prepTime) + ": " + recipe.getPrepTime() + "\n");
        sb.append(getString(R.string.cookTime) + ": " + recipe.getCookTime() + "\n");
        sb.append(getString(R.string.levelOfDiff) + ": "
                + getString(Globals.getDifficultyId((int) recipe.getDifficultyId())) + "\n");
        // Each HTML field is decoded twice, so text that was escaped twice still ends as plain
        // text; e.g. "&amp;lt;" becomes "&lt;" and then "<".
        if (recipe.getDescription() != null)
            sb.append("\n" + Html.fromHtml(Html.fromHtml(recipe.getDescription()).toString()));

        // Append the ingredient list
        sb.append("\n\n" + getString(R.string.ingredients) + "\n");
        // Only food names are listed, without quantity or portion, and foods that cannot be found
        // are skipped.
        for (RecipeIngredient ingred : recipe.getIngredients()) {
            Food food = ingred.getFood();
            if (food == null) continue;
            sb.append(Html.fromHtml(Html.fromHtml(food.getName()).toString()) + "\n");
        }

        // Append the instruction list
        sb.append("\n\n" + getString(R.string.instructions) + "\n");
        // Steps are numbered from 1, in the recipe's order.
        int stepNum = 1;
        for (RecipeInstruction instr : recipe.getInstructions()) {
            sb.append(stepNum + ". " + Html.fromHtml(Html.fromHtml(instr.getText()).toString()) + "\n");
            stepNum++;
        }

        // Append recipe notes
        String notes = recipe.getNote();
        // Null, empty or whitespace-only notes add no notes section.
        if (notes != null && notes.trim().length() > 0) {
            sb.append("\n\n" + getString(R.string.notes) + "\n");
            sb.append(Html.fromHtml(Html.fromHtml(notes).toString()));
        }

        return sb.toString();
    }

    @Override
    public String getOmnitureKey() {
        // Returns a constant, so every way of opening this screen reports under the same key.
        return "FOOD_DETAIL";
    }
}
