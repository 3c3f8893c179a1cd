/*
 * Wraps a tracked meal as a tracker card: it fills the card view, logs analytics, tracks the meal
 * online or queues it offline, and adds or removes it as a favorite. Tracking and logging start
 * from a modified copy made by getModifiedItem. Tracking turns that copy into a delete entry and
 * an add entry with getDeleteEntry and getAddEntry. Delete entries take servings and time of day
 * from the original item, while add entries take the time of day from the copy. The card observes
 * the meal's item list, and update redraws the points coin that initView stored.
 */
package com.belvarex.mobile.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratanex.util.EnvUtil;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.activity.ViewImage;
import com.belvarex.mobile.db.model.FavoriteMeal;
import com.belvarex.mobile.db.model.Food;
import com.belvarex.mobile.db.model.Meal;
import com.belvarex.mobile.db.model.MealItem;
import com.belvarex.mobile.db.model.Portion;
import com.belvarex.mobile.db.model.Recipe;
import com.belvarex.mobile.db.model.TrackedMeal;
import com.belvarex.mobile.net.WWThreadPoolExecutor;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.call.ImageServiceSaveCall;
import com.belvarex.mobile.net.call.TrackerServiceCallLegacy;
import com.belvarex.mobile.net.entry.FoodItemEntry;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.net.entry.MealItemEntry;
import com.belvarex.mobile.net.model.MealEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.WWUntracked;
import com.belvarex.mobile.widget.CardItemView;
import com.belvarex.mobile.widget.PointsCoin;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Observable;
import java.util.Observer;

public class CardItemMeal extends CardItem<TrackedMeal> implements Observer {
    private static final String TAG = CardItemMeal.class.getSimpleName();
    private final Portion portion = new Portion();
    /**
     * Coin handed in by initView; update redraws this same coin when the meal item list changes.
     */
    private PointsCoin pointsCoin;
    
    public CardItemMeal(TrackedMeal item) {
        super(item, item.getTimeOfDay());
        // Registers for change notifications from the meal's item list; those notifications arrive
        // in update.
        item.getMealItems().addObserver(this);
    }

    @Override
    public TrackedMeal getModifiedItem() {
        // Works on a clone so the original item keeps its servings and time of day for
        // getDeleteEntry and for the servings change check in logOmniture.
        TrackedMeal meal = (TrackedMeal) item.clone();
        meal.setPoints(getPoints());
        meal.setServings(portion.getQuantity());
        meal.setTimeOfDay(getTimeOfDay());
        return meal;
    }

    @Override
    public int getPoints() {
        // Meal points are the item's ingredient total, not a per-serving value multiplied by a
        // picked quantity.
        return item.getIngredientPoints();
    }

    @Override
    public void initView(final CardItemView view, PointsCoin pointsCoin, final boolean isMultiAdd) {
        // Both images start cleared and hidden; only the large image can become visible again
        // below, and only outside multi-add when the meal has an image.
        final ImageView smallImage = (ImageView) view.findViewById(R.id.small_image);
        smallImage.setImageDrawable(null);
        smallImage.setVisibility(View.GONE);

        final ImageView largeImage = (ImageView) view.findViewById(R.id.large_image);
        largeImage.setImageDrawable(null);
        largeImage.setVisibility(View.GONE);

        if (!isMultiAdd && item.getMeal().hasImage()) {
            // Placeholder drawable set before the image request: member meals get the created-food
            // drawable, all others the no-image one.
            int resId = item.getMeal().isMemberFood() ? R.drawable.food_created_medium : R.drawable.food_noimage_medium;
            largeImage.setImageResource(resId);
            largeImage.setVisibility(View.VISIBLE);
            // Requests the meal image at 216 by 216 into largeImage. The Runnable passed last
            // enables the large image on the card and makes a tap open this item id's image file
            // in ViewImage.
            new ImageServiceSaveCall(view.getContext()).setMealImage(
                item.isExpress(),
                item.getItemId(),
                216,
                216,
                largeImage,
                new Runnable() {
                    @Override
                    public void run() {
                        view.setLargeImageEnabled(true);
                        largeImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent viewIntent = new Intent(v.getContext(), ViewImage.class);
                                viewIntent.setData(
                                    Uri.fromFile(
                                        WWApplication.getImageManager().getImageFile(
                                            item.getItemId())));
                                v.getContext().startActivity(viewIntent);
                            }
                        });
                    }
                }
            );
        }

        ((TextView) view.findViewById(R.id.foodtext)).setText(item.getMeal().getName());

        TextView servingsView = (TextView) view.findViewById(R.id.servingstext);
        // Meals show the fixed one-serving label whatever servings the item holds.
        servingsView.setText(view.getContext().getString(R.string.addtracker_one_serving));
        servingsView.setVisibility(View.VISIBLE);

        view.findViewById(R.id.preparationStyle).setVisibility(View.GONE);

        // Kept so update can redraw the same coin after initView has returned.
        this.pointsCoin = pointsCoin;
        pointsCoin.setMemberFood(item.getMeal().isMemberFood());
        pointsCoin.update(getPoints(), item.getMeal().isSimplyFilling());

        view.findViewById(R.id.timeofdaylayout).setVisibility(View.VISIBLE);
    }

    @Override
    public void logOmniture(Omniture.TrackerBatch batch) {
        TrackedMeal trackedMeal = getModifiedItem();
        Meal meal = trackedMeal.getMeal();
        // Defaults to WW_MEAL; a member meal becomes PHOTO_MEAL when it has an image and
        // MEMBER_MEAL otherwise.
        Omniture.TrackedItemType trackedItemType = Omniture.TrackedItemType.WW_MEAL;
        if (meal.isMemberFood()) {
            if (meal.hasImage()) {
                trackedItemType = Omniture.TrackedItemType.PHOTO_MEAL;
            } else {
                trackedItemType = Omniture.TrackedItemType.MEMBER_MEAL;
            }
        }

        // The final flag is true when the original item's servings differ from those of a fresh
        // modified copy.
        batch.add(
            meal.getId(),
            meal.getName(),
            trackedItemType,
            trackedMeal.getTimeOfDay(),
            isTimeOfDayAltered(),
            item.getServings() != getModifiedItem().getServings());
    }
    
    @Override
    public int track(Context context, String referrer) {
        // Connectivity is checked once, and it decides between queueing entries locally and
        // calling the services.
        final boolean online = EnvUtil.hasConnectivity(context);
        TrackedMeal trackedMeal = getModifiedItem();
        Meal meal = trackedMeal.getMeal();
        
        int result;
        // Offline, a delete entry and then an add entry are queued in that order, whether or not
        // the meal was tracked before, and 6060 is returned.
        if (!online) {
            final MealItemEntry mealparams = (MealItemEntry) getDeleteEntry(context, trackedMeal, referrer);
            addOffline(context, mealparams);
            final MealItemEntry mealparams1 = (MealItemEntry) getAddEntry(context, trackedMeal, referrer);
            addOffline(context, mealparams1);
            result = 6060;
        } 
        else {
            // If already tracked, remove previous and update with new entry
            if (item.isAlreadyTracked()) {
                // The delete entry keeps the original servings and time of day, so it describes
                // what was tracked before the edit; it is sent before the new entry.
                final MealItemEntry mparams = (MealItemEntry) getDeleteEntry(context, trackedMeal, referrer);
                WWApplication.getInstanceWS().SetTrackerMealEntry(mparams);
            }

            // Before sending, the copy is set to today's tracker date, one serving and the meal's
            // ingredient points, replacing the values getModifiedItem put there.
            trackedMeal.setRecordDate(WWWebServices.getTodayTrackerDay().ApplicableDate);
            trackedMeal.setServings(1f);
            trackedMeal.setPoints(meal.getIngredientPoints());
            
            try {
                final String xmlResponse = new TrackerServiceCallLegacy(context).setTrackerEntry(trackedMeal, meal);
                // The result is -1 when indexOf finds "Error" at a position above 0 in the XML
                // response, or when the call throws IOException; otherwise it is 0.
                result = xmlResponse.indexOf("Error") > 0 ? -1 : 0;
            }
            catch (IOException e) {
                Log.e(TAG, "Could no make service call", e);
                result = -1;
            }
        }

        return result;
    }
    
    @Override
    public void addOffline(Context context, ItemEntry params) {
        // Queued under the MEAL type with code 20.
        WWUntracked.addOffline(context, WWUntracked.UntrackedType.MEAL, 20, params);
    }

    @Override
    public void addToFavorites(Context context) {
        // Does nothing when the item is already a favorite.
        if (!item.isFavorite()) {
            final MealItemEntry params = new MealItemEntry(item.getItemId(), Globals.DirtyState.ADD.toString());
            params.Referrer = Utils.getReferrer(context);

            // Save the favorite locally before calling the service
            MealEntry mealEntry = new MealEntry(item, Globals.DirtyState.ADD);
            // The local row is created first and then set to status 'A' by its id. A SQLException
            // is only logged, and the service call below still runs.
            FavoriteMeal favoriteMeal = new FavoriteMeal(mealEntry, WWApplication.getUserState().getUsername());
            try {
                WWApplication.getDatabase().getFavoriteMealDao().create(favoriteMeal);
                WWApplication.getDatabase().execSQL("update meal_favorite set status = 'A' where id = " + favoriteMeal.getId());
            }
            catch (SQLException e) {
                Log.e(getClass().getSimpleName(), "Could not save temporary favorite record", e);
            }

            // Because of &&, favorites are reloaded only after SetFavoriteMeal succeeds. When both
            // succeed, cached tracked entries for this item id are removed; if either fails, the
            // local row is deleted again.
            if (WWThreadPoolExecutor.getWS().SetFavoriteMeal(params) && WWWebServices.loadFavorites()) {
                TrackedCache.removeAll(item.getItemId());
            }
            else {
                WWApplication.getDatabase().getFavoriteMealDao().delete(favoriteMeal.getId());
            }
        }
    }
    
    @Override
    public void removeFromFavorites(Context context) {
        // Does nothing unless the item is currently a favorite.
        if (item.isFavorite()) {
            final TrackedMeal trackedMeal = item;
            final MealItemEntry params = new MealItemEntry(trackedMeal.getItemId(), Globals.DirtyState.DELETE.toString());
            params.Referrer = Utils.getReferrer(context);

            // Mark the favorite inactive locally before calling the service
            WWApplication.getDatabase().execSQL("update meal_favorite set status = 'I' where item_id = " + item.getItemId());

            // Only when the service call and the reload both succeed are the rows for this item
            // and the current user deleted; otherwise they stay marked 'I'.
            if (WWThreadPoolExecutor.getWS().SetFavoriteMeal(params) && WWWebServices.loadFavorites()) {
                WWApplication.getDatabase().delete("meal_favorite", "item_id = ? and username = ?", new String[] {String.valueOf(trackedMeal.getItemId()), WWApplication.getUserState().getUsername()});
            }
        }
    }

    @Override
    protected ItemEntry getAddEntry(Context context, TrackedMeal trackedMeal, String referrer) {
        final Meal meal = trackedMeal.getMeal();
        final MealItemEntry mealparams = new MealItemEntry();
        mealparams.Id = meal.getId();
        mealparams.Name = meal.getName();
        // Points is the meal's ingredient total, and Date is today's tracker date rather than the
        // copy's record date.
        mealparams.Points = String.valueOf(meal.getIngredientPoints());
        mealparams.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
        mealparams.TimeDay = trackedMeal.getTimeOfDay();
        mealparams.Dirty = "1";        
        mealparams.Referrer = referrer;
        mealparams.IsMemberFood = Boolean.toString(meal.isMemberFood());

        // Cleared before filling, so the list ends with one entry per meal item of the copy.
        mealparams.FoodEntries.clear();
                
        for (MealItem item: trackedMeal.getMealItems()) {
            Food food = item.getFood();
            // A meal item carries a food or a recipe. When food is null, the recipe supplies the
            // member flag and the id, and IsExpress is "False".
            Recipe recipe = item.getRecipe();
            
            FoodItemEntry foodEntry = new FoodItemEntry();
            foodEntry.ServingCount = String.valueOf(item.getQuantity());
            foodEntry.IsExpress = food != null && food.isExpress() ? "True" : "False";
            // Gives "True" for a member food or, when there is no food, for a member recipe; every
            // other case gives "False".
            foodEntry.IsMemberFood = (food != null ? !food.isMemberFood() : !recipe.isMemberRecipe()) ? "False" : "True";
            foodEntry.Name = item.getName();
            foodEntry.Id = (food != null ? food.getId() : recipe.getId());
            foodEntry.portionID = item.getPortionId();
            foodEntry.Points = String.valueOf(item.getPoints());
            
            mealparams.FoodEntries.add(foodEntry);
        }
        
        return mealparams;
    }
    
    @Override
    protected ItemEntry getDeleteEntry(Context context, TrackedMeal trackedMeal, String referrer) {
        // Date, id, name and points come from the passed copy, while servings and time of day come
        // from the original item.
        final TrackedMeal originalMeal = item;
        Meal meal = trackedMeal.getMeal();
        final MealItemEntry mparams = new MealItemEntry();
        mparams.Date = trackedMeal.getRecordDate();
        mparams.Id = trackedMeal.getItemId();
        mparams.IsCore = meal.isCore() ? "Y":"N";
        // Servings are written without trailing zeros, so 1.0 gives "1" and 1.5 gives "1.5".
        mparams.ServingCount = new BigDecimal(originalMeal.getServings()).stripTrailingZeros().toPlainString();
        mparams.Name = meal.getName();
        mparams.TimeDay = originalMeal.getTimeOfDay();
        mparams.Points = String.valueOf(meal.getIngredientPoints());
        mparams.Dirty = "3";
        mparams.Referrer = referrer;
        return mparams;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Redraws the stored coin with the current ingredient total and simply-filling flag when
        // the observed meal item list reports a change.
        pointsCoin.update(item.getIngredientPoints(), item.isSimplyFilling());
    }
}
