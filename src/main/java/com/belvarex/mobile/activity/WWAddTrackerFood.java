/*
 * Shows one food as an editable card, where the user can change its portion and then track it for
 * the day, add it to a meal being built, favorite it, save its serving size, share its image or
 * put it on the shopping list. The static launchers put a source id, a portion and analytics
 * extras into the intent. onCreate picks one source by priority, loads a TrackedFood and binds it
 * to CardItemView, then observes that view's portion observable. Each portion change goes to
 * update, which recomputes portionHasChanged and the nutrient texts and rebuilds the menu, so
 * onPrepareOptionsMenu can offer saving the serving size. Network and database steps run in the
 * work() of a ProgressBackgroundTask, and their results are handled in its done().
 */
package com.belvarex.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.dratanex.util.ProgressBackgroundTask;
import com.belvarex.mobile.Constants;
import com.belvarex.mobile.ModelOrigin;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.MealItem;
import com.belvarex.mobile.db.model.Portion;
import com.belvarex.mobile.db.model.TrackedFood;
import com.belvarex.mobile.db.model.UPCDetails;
import com.belvarex.mobile.dialog.FavoritesPromptDialog;
import com.belvarex.mobile.dialog.FavoritesPromptOptionDialog;
import com.belvarex.mobile.model.CardItem;
import com.belvarex.mobile.model.FindDataChanged;
import com.belvarex.mobile.model.TrackedCache;
import com.belvarex.mobile.model.legacy.WWShoppingListObject;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.call.FoodServiceCall;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.ActivityUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.WWUntracked;
import com.belvarex.mobile.widget.CardItemView;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer only to receive portion changes from cardView's portion observable, which
 * onCreate registers.
 */
public class WWAddTrackerFood extends WWActivity implements Observer {

    /**
     * Created in onCreate and created again each time the shopping-list confirmation is shown.
     */
    AlertDialog.Builder builder;
    /**
     * Holds both the original and the modified item, and both are cast to TrackedFood throughout;
     * it is null until onCreate binds it, which the menu callbacks check.
     */
    protected CardItemView cardView;
    /**
     * Written only by update and read by onPrepareOptionsMenu, so it stays false until the user
     * first changes the portion.
     */
    private boolean portionHasChanged;

    /**
     * Read from intent extras in onCreate, which defaults them to OTHER and NA when absent;
     * addToTracker hands both to trackAllCards.
     */
    private Omniture.PathTakenToTrack pathTakenToTrack;
    private Omniture.TabSelectionType tabSelectedToTrack;

    /**
     * In onCreate a nonzero recentId wins over every other id extra, and the food is loaded with
     * ModelOrigin.RECENT.
     */
    public static void startWithRecent(Activity activity, long recentId, boolean toIngredient, int requestCode,
            Omniture.PathTakenToTrack pathTakenToTrack, Omniture.TabSelectionType tabSelectionType) {

        Intent intent = new Intent(activity, WWAddTrackerFood.class);
        intent.putExtra("recentId", recentId);
        intent.putExtra("PathTakenToTrack", pathTakenToTrack);
        intent.putExtra("TabUsedToTrack", tabSelectionType);
        if (toIngredient) {
            intent.putExtra("ingredient", true);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Sends no analytics extras, so onCreate falls back to OTHER and NA; addToTracker reads the
     * unsyncedId extra again.
     */
    public static void startWithUnsynced(Activity activity, long unsyncedId, int requestCode) {
        Intent intent = new Intent(activity, WWAddTrackerFood.class);
        intent.putExtra("unsyncedId", unsyncedId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Loads with ModelOrigin.TRACKED, checked in onCreate only after a zero recentId.
     */
    public static void startWithTracked(Activity activity, long trackedId, int requestCode) {
        Intent intent = new Intent(activity, WWAddTrackerFood.class);
        intent.putExtra("trackedId", trackedId);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Activity activity, long id, long portionId, boolean isIngredient,
            int requestCode, Omniture.PathTakenToTrack pathTakenToTrack,
            Omniture.TabSelectionType tabSelectionType) {
        // Passing -1 as the quantity means the extra is never written, so the loaded food keeps
        // its own servings.
        startForResult(activity, id, portionId, -1, isIngredient, requestCode, pathTakenToTrack, tabSelectionType);
    }

    public static void startForResult(Activity activity, long id, long portionId, float portionQty,
            boolean isIngredient, int requestCode, Omniture.PathTakenToTrack pathTakenToTrack,
            Omniture.TabSelectionType tabSelectionType) {

        Intent intent = new Intent(activity, WWAddTrackerFood.class);
        intent.putExtra("id", id);
        intent.putExtra("portionId", portionId);
        intent.putExtra("PathTakenToTrack", pathTakenToTrack);
        intent.putExtra("TabUsedToTrack", tabSelectionType);

        // The quantity is sent only when positive: 1.5 makes onCreate set 1.5 servings, while 0
        // leaves the extra absent and onCreate reads its default -1.
        if (portionQty > 0) {
            intent.putExtra("portionQty", portionQty);
        }

        if (isIngredient) {
            intent.putExtra("ingredient", true);
        }

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts without a request code, so no activity receives the 9999 result that addIngredient
     * sets.
     */
    public static void start(Context context, long id, long portionId,
            boolean isIngredient, Omniture.PathTakenToTrack pathTakenToTrack,
            Omniture.TabSelectionType tabSelectionType) {

        Intent intent = new Intent(context, WWAddTrackerFood.class);
        intent.putExtra("id", id);
        intent.putExtra("portionId", portionId);
        intent.putExtra("PathTakenToTrack", pathTakenToTrack);
        intent.putExtra("TabUsedToTrack", tabSelectionType);

        if (isIngredient) {
            intent.putExtra("ingredient", true);
        }
        context.startActivity(intent);
    }

    public static void start(Context context, long id, long portionId, Omniture.PathTakenToTrack pathTakenToTrack,
            Omniture.TabSelectionType tabSelectionType) {

        // Same as the overload above with the ingredient flag false.
        start(context, id, portionId, false, pathTakenToTrack, tabSelectionType);
    }

    @Override
    public String getOmnitureKey() {
        return "FOOD_DETAIL";
    }

    /**
     * Reads the modified item so the numbers follow the user's chosen portion; each amount except
     * calories gets the portion's serving unit appended. For express foods nothing is written.
     */
    public void setNutrients() {
        TrackedFood item = (TrackedFood) cardView.getModifiedItem();

        if (!item.getFood().isExpress()) {
            Portion portion = item.getPortion();
            setViewText(R.id.fattext, portion.getTotalFat() + " " + portion.getServingUOM());
            setViewText(R.id.carbstext, portion.getTotalCarb() + " " + portion.getServingUOM());
            setViewText(R.id.fibertext, portion.getFiber() + " " + portion.getServingUOM());
            setViewText(R.id.prottext, portion.getProtein() + " " + portion.getServingUOM());
            setViewText(R.id.caltext, String.valueOf(portion.getCalories()));
            // The calorie row is shown only for the Germany locale.
            setHidden(R.id.calrow, !LocaleUtil.isGermany(this));
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.addtrackerfoods);

        builder = new AlertDialog.Builder(this);

        Intent intent = getIntent();

        // Extras are absent when the activity is started by startWithUnsynced or startWithTracked,
        // hence the defaults below.
        pathTakenToTrack = (Omniture.PathTakenToTrack) intent.getSerializableExtra("PathTakenToTrack");

        if (pathTakenToTrack == null) {
            pathTakenToTrack = Omniture.PathTakenToTrack.OTHER;
        }

        tabSelectedToTrack = (Omniture.TabSelectionType) intent.getSerializableExtra("TabUsedToTrack");

        if (tabSelectedToTrack == null) {
            tabSelectedToTrack = Omniture.TabSelectionType.NA;
        }

        final long portionId = intent.getLongExtra("portionId", 0);

        long recentId = intent.getLongExtra("recentId", 0);
        long trackedId = intent.getLongExtra("trackedId", 0);
        long originalId = intent.getLongExtra("id", 0);
        long unsyncedId = intent.getLongExtra("unsyncedId", 0);

        long id = 0;
        ModelOrigin from = ModelOrigin.NORMAL;

        // Priority is recent, then tracked, then unsynced, then the plain id. For example,
        // recentId 5 with id 9 loads 5 as RECENT. Recent and tracked ids count when nonzero, but
        // an unsynced id counts only when positive, so a negative one falls through to the plain
        // id.
        if (recentId != 0) {
            id = recentId;
            from = ModelOrigin.RECENT;
        }
        else if (trackedId != 0) {
            id = trackedId;
            from = ModelOrigin.TRACKED;
        }
        else if (unsyncedId > 0) {
            id = unsyncedId;
            from = ModelOrigin.UNSYNCD;
        }
        else {
            id = originalId;
            from = ModelOrigin.NORMAL;
        }

        final TrackedFood food = TrackedFood.load(id, portionId, from);

        // Returning after finish keeps the rest of onCreate from dereferencing the null food.
        if (food == null) {
            Log.e(WWAddTrackerFood.class.getSimpleName(), "Could not created tracked food for id " + id);
            finish();
            return;
        }

        // The override is applied before the card receives the item, so the card starts with the
        // requested servings.
        final float portionQty = intent.getFloatExtra("portionQty", -1);

        if (portionQty > 0) {
            food.setServings(portionQty);
        }

        cardView = (CardItemView) findViewById(R.id.trackerfoodlayout);
        cardView.setItem(food.getCardItem());
        // From here on every portion edit on the card calls update.
        cardView.getPortionObservable().addObserver(this);

        // Rebuilds the menu now that cardView is set, because onCreateOptionsMenu skips its
        // card-based items while cardView is null.
        supportInvalidateOptionsMenu();

        // Ingredient mode hides the time-of-day choice and relabels the button; the click then
        // goes to addIngredient instead of tracking.
        final boolean ingredientMode = intent.getBooleanExtra("ingredient", false);
        if (ingredientMode) {
            setHidden(R.id.timeofdaylayout, true);
            setViewText(R.id.trackerbutton, getString(R.string.photo_meal_add_to_photomeal));
        }

        // Parsing with a ParsePosition returns null on bad input instead of throwing, so the
        // device's current date is used when the server day is missing or unparsable.
        ParsePosition pos = new ParsePosition(0);
        SimpleDateFormat formatter = Constants.SIMPLE_DATE_FORMAT;

        Date date = null;

        if (WWWebServices.getTodayTrackerDay() != null && WWWebServices.getTodayTrackerDay().ApplicableDate != null) {
            String today = WWWebServices.getTodayTrackerDay().ApplicableDate;
            date = formatter.parse(today, pos);
        }

        if (date == null) {
            // TODO: A backup date, should be handles in another fashion.
            // Maybe show an error dialog / screen here and go back to main?
            date = new Date();
        }

        final String displayDate = LocaleUtil.getLongDateFormat(this).format(date);

        Button btn = (Button) findViewById(R.id.trackerbutton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (ingredientMode) {
                    addIngredient();
                }
                else {
                    final FavoritesPromptOptionDialog.PromptOption option =
                            WWApplication.getPreferencesManager().getFavoritesPromptOption();

                    // Tracks at once when prompting is turned off or the item is already a
                    // favorite.
                    if (option.equals(FavoritesPromptOptionDialog.PromptOption.OFF) || cardView.isItemFavorite()) {
                        addToTracker();
                    }
                    else {
                        final TrackedFood original = (TrackedFood) cardView.getOriginalItem();

                        final long foodId = original.getItemId();
                        // The count includes this tap. Only exactly 3 triggers the prompt: the
                        // third tap gives 3 and, with ALWAYS, favorites then tracks, while the
                        // fourth tap gives 4 and tracks directly.
                        TrackedCache.add(foodId);

                        final int trackCount = TrackedCache.frequency(foodId);

                        // On the third tracking of a non-favorite, offer to add it to the favorites
                        if (trackCount == 3) {
                            switch (option) {
                                case ALWAYS:
                                    addToFavorites(true);
                                    break;
                                case ASK:

                                    // Both dialog choices end in tracking, since favoriting passes
                                    // trackAfter true.
                                    FavoritesPromptDialog dialog = new FavoritesPromptDialog(v.getContext(), foodId,
                                            original.getFood().getDisplayName(), new FavoritesPromptDialog.FavoritesPromptListener() {
                                                @Override public void favoriteItem(DialogInterface dialog, long id) {
                                                    addToFavorites(true);
                                                }

                                                @Override public void trackItem(DialogInterface dialog, long id) {
                                                    addToTracker();
                                                }
                                            });

                                    dialog.show();
                                    break;
                                // Any other prompt option just tracks.
                                default:
                                    addToTracker();
                            }

                        }
                        else {
                            addToTracker();
                        }
                    }
                }
            }
        });

        setNutrients();

        // Express foods start hidden. UK and Canada then replace that rule with a name check:
        // quick-added names are hidden and every other food is shown, even an express one.
        // Elsewhere shouldHideNutrients hides the layout outside the four listed locales. For
        // example, a US express food stays hidden, and a UK express food named otherwise becomes
        // visible.
        View nutrientLayout = findViewById(R.id.nutrientlayout);
        if (nutrientLayout != null) {
            nutrientLayout.setVisibility(food.getFood().isExpress() ? View.INVISIBLE : View.VISIBLE);

            if (LocaleUtil.isUk(this) || LocaleUtil.isCanada(this)) {
                if (food.getFood().getName().contains("Quick-added") || food.getFood().getName().contains("Ajout rapide d'un aliment")) {
                    nutrientLayout.setVisibility(View.INVISIBLE);
                }
                else {
                    nutrientLayout.setVisibility(View.VISIBLE);
                }
            }
            else if (shouldHideNutrients()) {
                nutrientLayout.setVisibility(View.INVISIBLE);
            }
        }

        // The title is the tracker day formatted in the locale's long date format.
        setTitle(displayDate);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retVal = false;

        // Visitors get no menu; returning false keeps the menu from being shown.
        if (!WWApplication.getUserState().isVisitor()) {
            getMenuInflater().inflate(R.menu.menuaddtracker, menu);

            if (cardView != null) {
                TrackedFood portion = ((TrackedFood) cardView.getModifiedItem());

                // A non-express food hides the email item and an express food drops the
                // recipe-in-database group. The email item is then removed in every case below.
                if (!portion.isExpress())
                    menu.findItem(R.id.emailRecipe).setVisible(false);
                else
                    menu.removeGroup(R.id.recipeInDbGroup);

                //Remove ShareMeal option if there's no image. Or if this is a recipe in DB, since it would be this same image
                UPCDetails upcDetails = WWApplication.getDatabase().getUPCDetailsDao()
                        .getDetails(portion.getFood().getId());
                // Sharing is dropped when the food has no image or when UPC details exist for its
                // food id.
                if (!portion.getFood().hasImage() || upcDetails != null) {
                    menu.removeItem(R.id.menu_sharemeal);
                }
            }

            menu.removeItem(R.id.emailRecipe);

            retVal = true;
        }

        return retVal;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Hidden by default and shown only for a favorite whose portion differs from the original.
        final MenuItem saveItem = menu.findItem(R.id.menu_saveServingSize);
        saveItem.setVisible(false);

        if (cardView != null && cardView.isItemFavorite()) {
            saveItem.setVisible(portionHasChanged);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sharemeal) {
            // the photo is stored under the id the card shows it by
            TrackedFood tracked = (TrackedFood) cardView.getOriginalItem();
            // Express items are looked up by sequence id, all others by id; that id is also used
            // to build the 800x800 image URL.
            long foodId = tracked.isExpress() ? tracked.getSequenceId() : tracked.getId();
            ShareActivity.shareImage(this, foodId,
                    WWApplication.getImageManager().getBitmap(WWApplication.getImageManager().getUrl(foodId, 800, 800)));
        }
        else if (item.getItemId() == R.id.addToShoppingList) {

            TrackedFood food = (TrackedFood) cardView.getOriginalItem();
            // Creates the shopping list on first use, before its items are read.
            if (WWShoppingListObject.getInstance() == null) {
                WWShoppingListObject.init();
            }
            String foodName = food.getFood().getDisplayName();

            // Duplicates are detected by exact display-name match; returning true early skips
            // adding and the superclass handler.
            for (WWShoppingListObject.CartItem entry : WWShoppingListObject.getInstance().getItems()) {
                if (entry.getName() != null && entry.getName().equals(foodName)) {
                    //This Meal is already in the shopping list
                    alert(R.string.recipeAlreadyInShoppingList);
                    return true;
                }
            }

            // The name goes into the extras section and the list is saved before the confirmation
            // is shown; in that dialog OK does nothing and "show list" opens the list.
            WWShoppingListObject.getInstance().addExtraItem(getString(R.string.extras), foodName);
            WWShoppingListObject.getInstance().save(this);
            builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.foodItemAddedToShoppingList))
                    .setPositiveButton(getString(R.string.ok), shoppingListClickListener)
                    .setNegativeButton(getString(R.string.showlist), shoppingListClickListener);
            builder.show();
        }
        else if (item.getItemId() == R.id.menu_saveServingSize) {
            saveServingSize();
        }

        // Handled items also fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the modified item's portion and servings as the favorite's portion, then reloads
     * favorites. An IOException is recorded with fail and shown as a dialog in done; on success
     * the menu is rebuilt.
     */
    private void saveServingSize() {
        new ProgressBackgroundTask(this) {
            @Override public void work() {
                TrackedFood trackedFood = (TrackedFood) cardView.getModifiedItem();
                try {
                    FoodServiceCall call = new FoodServiceCall(getContext());
                    call.setFavoritePortion(trackedFood.getItemId(), trackedFood.getPortionId(),
                            trackedFood.getFood().getFoodSource(), trackedFood.getServings());

                    WWWebServices.loadFavorites();
                } catch (IOException e) {
                    fail(e);
                }
            }

            @Override public void done() {
                if (failed()) {
                    ActivityUtil.showDialogForException(getContext(), getException());
                }
                else {
                    supportInvalidateOptionsMenu();
                }
            }
        };
    }

    /**
     * A non-favorite is added to favorites first, and tracking follows only if that succeeds and
     * trackAfter is set. Setting FindDataChanged in the application state asks the find lists to
     * reload. An item that is already a favorite goes straight to tracking when trackAfter is set.
     */
    protected void addToFavorites(final boolean trackAfter) {
        if (!cardView.isItemFavorite()) {
            new ProgressBackgroundTask(this) {
                @Override public void work() throws Exception {
                    cardView.getItem().addToFavorites(WWAddTrackerFood.this);
                }

                @Override public void done() {
                    if (failed()) {
                        ActivityUtil.showDialogForException(WWAddTrackerFood.this, getException());
                    }
                    else {
                        cardView.updateFavorite();

                        if (trackAfter) {
                            addToTracker();
                        }

                        //Request findmore list reload
                        WWApplication.getState().set(FindDataChanged.class, new FindDataChanged());
                    }
                }
            };
        }
        else if (trackAfter) {
            addToTracker();
        }
    }

    protected void addToTracker() {

        //If we were tracking a cached item, find it in the database and use that guy instead
        long id = getIntent().getLongExtra("unsyncedId", 0);
        // The lookup runs only for a positive unsyncedId that WWUntracked.remove reports false
        // for. It finds today's tracked row with the same food id and time of day and copies its
        // id onto the original item.
        if (id > 0 && !WWUntracked.remove(id)) {
            final long foodId = cardView.getOriginalItem().getItemId();
            final int timeOfDay = ((TrackedFood) cardView.getOriginalItem()).getTimeOfDay();

            TrackedFood updatedItem = WWApplication.getDatabase().getTrackedFoodDao().getForToday(foodId, timeOfDay);
            if (updatedItem != null) {
                ((TrackedFood) cardView.getOriginalItem()).setId(updatedItem.getId());
            }
        }

        new ProgressBackgroundTask(this) {
            @Override public void work() throws Exception {
                // trackAllCards takes a list, so the single card is wrapped in one.
                List<CardItem> items = new LinkedList<CardItem>();
                items.add(cardView.getItem());
                ActivityUtil.trackAllCards(WWAddTrackerFood.this, WWAddTrackerFood.class.getSimpleName(), items,
                        pathTakenToTrack, tabSelectedToTrack, false);
            }

            // On failure done() shows the error and stays. Otherwise it returns to WWDailyTracker with
            // CLEAR_TOP, which closes the activities above an existing instance, and then finishes this one.
            @Override public void done() {
                if (failed()) {
                    ActivityUtil.showDialogForException(WWAddTrackerFood.this, getException());
                    return;
                }
                Intent intent = new Intent(WWAddTrackerFood.this, WWDailyTracker.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        };
    }

    public void addIngredient() {
        // Uses the modified item so the meal gets the portion the user edited. CLEAR_TOP returns
        // to an existing MealBuilderAddItem, and the 9999 result reaches callers that used a
        // request code.
        final MealItem mealItem = new MealItem((TrackedFood) cardView.getModifiedItem());
        MealBuilder.addMealItem(mealItem);

        Intent intent = new Intent(this, MealBuilderAddItem.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        setResult(9999);
        finish();
    }

    /**
     * Opens the shopping list when the "show list" button of the confirmation dialog is pressed.
     */
    private final DialogInterface.OnClickListener shoppingListClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // Only the negative "show list" button acts; OK just closes the dialog.
            switch (id) {
                case DialogInterface.BUTTON_NEGATIVE:
                    startActivity(WWShoppingList.class);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The flag compares against the original item, so returning to the original portion and
     * quantity sets it back to false. For example, the same portion with quantity changed from 1
     * to 2 gives true. The nutrients are then redrawn and the menu is rebuilt so the save item can
     * appear.
     */
    @Override public void update(Observable observable, Object data) {

        Portion originalPortion = ((TrackedFood) cardView.getOriginalItem()).getPortion();
        Portion modifiedPortion = ((TrackedFood) cardView.getModifiedItem()).getPortion();
        // compare portion quantity and other stats
        portionHasChanged =
                !originalPortion.equals(modifiedPortion) ||
                        originalPortion.getQuantity() != modifiedPortion.getQuantity();
        setNutrients();
        supportInvalidateOptionsMenu();
    }

    /**
     * True only outside Australia, Canada, the UK and the US; onCreate consults it only when the
     * locale is neither the UK nor Canada.
     */
    private boolean shouldHideNutrients() {
        return !LocaleUtil.isAustralia(WWAddTrackerFood.this) &&
                !LocaleUtil.isCanada(WWAddTrackerFood.this) &&
                !LocaleUtil.isUk(WWAddTrackerFood.this) &&
                !LocaleUtil.isUS(WWAddTrackerFood.this);
    }
}
