/*
 * Represents a meal entry saved in the meal_tracked table, adding a time of day and a sequence id
 * to the fields inherited from MealRecord. The static load method builds an instance from one of
 * several sources chosen by ModelOrigin. getMealItems lazily builds the meal's items from the
 * catalog Meal; for a saved row it narrows them to the stored per-item rows, with their quantities
 * and portions. Points totals, the simply-filling check and XML export all read through
 * getMealItems, so they share one cached list. toXmlString fills an XML template from the given
 * Meal and this record, embedding one fragment per item.
 */
package com.belvarex.mobile.db.model;

import android.content.Context;
import android.util.Log;

import com.dratanex.util.MapBuilder;
import com.dratanex.util.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.ModelOrigin;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.impl.TrackedMealDaoImpl;
import com.belvarex.mobile.model.CardItemMeal;
import com.belvarex.mobile.model.ObservableList;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.entry.MealItemEntry;
import com.belvarex.mobile.net.model.MealEntry;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.WWUntracked;
import com.belvarex.mobile.util.XmlUtil;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

@DatabaseTable(daoClass = TrackedMealDaoImpl.class, tableName = "meal_tracked")
public class TrackedMeal extends MealRecord implements MultiAddItem, TrackedItem, Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = TrackedMeal.class.getSimpleName();

    @DatabaseField(columnName = "timeOfDay")
    private int timeOfDay;

    @DatabaseField(columnName = "sequence_id")
    private long sequenceId;

    /**
     * Not stored as a column and skipped by Java serialization; it stays null until getMealItems
     * builds it, so a deserialized instance rebuilds its items on first access.
     */
    private transient ObservableList<MealItem> mealItems;

    public TrackedMeal() {
        super();
    }

    /**
     * The superclass takes the shared record fields; only the entry's time of day and sequence id
     * are copied here.
     */
    public TrackedMeal(MealEntry mealEntry, String username) {
        super(mealEntry, username);
        timeOfDay = mealEntry.getTimeDay();
        sequenceId = mealEntry.getSequenceId();
    }

    @Override
    public boolean isAlreadyTracked() {
        // A positive id is treated as a saved row; zero or a negative id counts as not yet
        // tracked.
        return getId() > 0;
    }

    public long getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(long sequenceId) {
        this.sequenceId = sequenceId;
    }

    @Override
    public int getTimeOfDay() {
        return timeOfDay;
    }

    public void setTimeOfDay(int timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    /**
     * Passes an empty template prefix, so the template read is templates/meal.xml.
     */
    public String toXmlString(final Context ctx, final Meal meal) throws IOException {
        return toXmlString(ctx, meal, "");
    }

    public String toXmlString(final Context ctx, final Meal meal, final String templateNamePrefix) throws IOException {
        // The midnight time suffix is appended only when the date doesn't already end with it, so
        // a date that already carries T00:00:00 is not doubled.
        String date = this.getRecordDate();
        if (!date.endsWith("T00:00:00"))
            date += "T00:00:00";

        // Points, name, core flag and satisfaction come from the passed Meal, not from this
        // record; time of day, item id and the express flag come from this record. An item id of
        // -1 is sent as "0". The foodItems value is built first by the private overload, using the
        // normalized date.
        Map<String, Object> params = new MapBuilder<String, Object>()
                .put(new Object[]{"itemSeq", 0},
                        new Object[]{"dirtyState", "1"},
                        new Object[]{"isCore", StringUtil.capitalize(Boolean.toString(meal.isCore()))},
                        new Object[]{"isExpress", StringUtil.capitalize(Boolean.toString(isExpress()))},
                        new Object[]{"points", meal.getIngredientPoints()},
                        new Object[]{"pointsv2", meal.getIngredientPoints()},
                        new Object[]{"isZeroPoint", StringUtil.capitalize(Boolean.toString(false))},
                        new Object[]{"satisfactionIndicator", "" + meal.getSatisfactionIndicator()},
                        new Object[]{"isPV2", Boolean.toString(meal.isMemberFood())},
                        new Object[]{"isMemberFood", Boolean.toString(meal.isMemberFood())},
                        new Object[]{"id", (-1 == getItemId()) ? "0" : getItemId()},
                        new Object[]{"name", meal.getName()},
                        new Object[]{"isObsolete", StringUtil.capitalize(Boolean.toString(false))},
                        new Object[]{"isDirty", StringUtil.capitalize(Boolean.toString(false))},
                        new Object[]{"servingCount", 1},
                        new Object[]{"timeDay", this.getTimeOfDay()},
                        new Object[]{"entryPoints", meal.getIngredientPoints()},
                        new Object[]{"seqId", 0},
                        new Object[]{"entryDirty", StringUtil.capitalize(Boolean.toString(false))},
                        new Object[]{"foodItems", toXmlString(ctx, this.getMealItems(), date, templateNamePrefix)},
                        new Object[]{"recordDate", date})
                .toMap();
        // The template path is templates/ + prefix + meal.xml, and XmlUtil strips whitespace from
        // the filled result before it is returned.
        String body = Utils.fillTemplate(ctx, "templates/" + templateNamePrefix + "meal.xml", params);
        body = XmlUtil.stripXmlWhiteSpace(body);
        return body;
    }

    /**
     * Concatenates each item's XML fragment followed by a newline, passing this meal's time of day
     * so every item carries the same value; an empty list yields an empty string.
     */
    private String toXmlString(final Context context, final List<MealItem> mealItems, String recordDate, String templateNamePrefix) {
        StringBuilder sb = new StringBuilder();

        for (MealItem item : mealItems) {
            sb.append(item.toXmlString(context, templateNamePrefix, recordDate, timeOfDay)).append("\n");
        }
        return sb.toString();
    }

    @Override
    public CardItemMeal getCardItem() {
        return new CardItemMeal(this);
    }

    /**
     * The list is built only on the first call and the same instance is returned afterwards, so
     * later database changes are not seen until setMealItems replaces it. With no catalog Meal the
     * cached list stays empty.
     */
    public ObservableList<MealItem> getMealItems() {
        if (mealItems == null) {
            mealItems = new ObservableList<>(new ArrayList<MealItem>());
            if (getMeal() != null) {
                List<MealItem> items = getMeal().getMealItems();
                // An unsaved meal (id not positive) skips this filtering and keeps every catalog
                // item with its catalog quantity and portion.
                if (getId() > 0) {
                    // Items have been saved in the db, so get the tracked quantities from there. Items that
                    // have been deleted from this meal will have no matching record in the db.
                    List<TrackedMealItem> mealItemsDb = WWApplication.getDatabase().getTrackedMealItemDao().getMealItems(getId());
                    // Keyed by item id; if two stored rows share an item id, the later one in the
                    // query result wins.
                    Map<Long, TrackedMealItem> mealItemsDbMap = new HashMap<>();
                    for (TrackedMealItem mealItem : mealItemsDb) {
                        mealItemsDbMap.put(mealItem.getItemId(), mealItem);
                    }

                    ListIterator<MealItem> iter = items.listIterator();
                    while (iter.hasNext()) {
                        MealItem item = iter.next();
                        // The food id takes precedence over the recipe id; an item with neither is
                        // looked up under 0, so it survives only if a stored row has item id 0.
                        long itemId;
                        if (item.isFoodValid())
                            itemId = item.getFood().getId();
                        else if (item.isRecipeValid())
                            itemId = item.getRecipe().getId();
                        else
                            itemId = 0;
                        // Catalog items with no stored row are removed through the iterator rather
                        // than the list, which avoids a ConcurrentModificationException during the
                        // loop.
                        if (!mealItemsDbMap.containsKey(itemId)) {
                            iter.remove();
                            continue;
                        }
                        TrackedMealItem dbItem = mealItemsDbMap.get(itemId);
                        // A stored quantity of 0 becomes 1. Example: stored rows for item ids 5
                        // (qty 0) and 9 (qty 2.5), with catalog items 5, 7 and 9, leave item 5 at
                        // quantity 1 and item 9 at 2.5, and drop item 7.
                        item.setQuantity(dbItem.getQuantity() != 0 ? dbItem.getQuantity() : 1);
                        item.setPortionId(dbItem.getPortionId());
                    }
                }

                mealItems.addAll(items);
            }
        }

        return mealItems;
    }

    /**
     * Wraps the given list without touching the database; later getMealItems calls return it as
     * is.
     */
    public void setMealItems(List<MealItem> items) {
        mealItems = new ObservableList<>(items);
    }

    /**
     * Sums item points, but under food system 16 simply-filling items are left out. Example: items
     * worth 3 (simply filling) and 4 give 4 under system 16 and 7 otherwise.
     */
    public int getIngredientPoints() {
        int points = 0;
        for (MealItem item : this.getMealItems()) {
            if (WWApplication.getMemberUser().getFoodSystem() == 16) {
                if (!item.isSimplyFilling())
                    points += item.getPoints();
            } else
                points += item.getPoints();
        }
        return points;
    }

    /**
     * True only when the meal has at least one item and every item has a food that is itself
     * simply filling; an empty meal, or any item without a food such as a recipe item, gives
     * false.
     */
    public boolean isSimplyFilling() {
        boolean result = false;

        if (getMealItems().size() != 0) {
            // Iterates the field directly, which the getMealItems call just above has populated.
            for (MealItem mealItem : mealItems) {
                if (mealItem.getFood() != null) {
                    if (!mealItem.getFood().isSimplyFilling()) {
                        return result;
                    }
                } else {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Returns an instance for the id read according to origin, or null when the source row is
     * missing or the unsynced entry has the wrong type. Except for TRACKED, the result is a new
     * unsaved object dated with today's tracker date. An SQLException is logged, and whatever has
     * been assigned so far is returned.
     */
    public static TrackedMeal load(long mealId, ModelOrigin origin) {
        TrackedMeal trackedItem = null;

        try {
            switch (origin) {
                case TRACKED:
                    // Returns the stored row directly, which is null when no row has this id.
                    trackedItem = WWApplication.getDatabase().getTrackedMealDao().queryForId(mealId);
                    break;

                // Favorite and recent sources copy item id, points and servings; time of day is
                // not copied and keeps its default.
                case FAVORITES:
                    FavoriteMeal favoriteItem = WWApplication.getDatabase().getFavoriteMealDao().queryForId(mealId);
                    if (favoriteItem == null)
                        return null;
                    trackedItem = new TrackedMeal();
                    trackedItem.setItemId(favoriteItem.getItemId());
                    trackedItem.setPoints(favoriteItem.getPoints());
                    trackedItem.setRecordDate(WWWebServices.getTodayTrackerDay().ApplicableDate);
                    trackedItem.setServings(favoriteItem.getServings());
                    break;

                case RECENT:
                    RecentMeal recentItem = WWApplication.getDatabase().getRecentMealDao().queryForId(mealId);
                    if (recentItem == null)
                        return null;
                    trackedItem = new TrackedMeal();
                    trackedItem.setItemId(recentItem.getItemId());
                    trackedItem.setPoints(recentItem.getPoints());
                    trackedItem.setRecordDate(WWWebServices.getTodayTrackerDay().ApplicableDate);
                    trackedItem.setServings(recentItem.getServings());
                    break;

                case UNSYNCD:
                    try {
                        // The unsynced entry must be a MealItemEntry, and any other type is caught
                        // below and gives null. The entry's Id selects the catalog meal.
                        MealItemEntry entry = (MealItemEntry) WWUntracked.getUnsyncedItem(mealId);
                        Meal meal = WWApplication.getDatabase().getMealDao().queryForId(entry.Id);
                        if (meal == null) {
                            Log.e(TAG, "Could not find item " + mealId + " of origin " + origin);
                            return null;
                        }
                        trackedItem = new TrackedMeal();
                        trackedItem.setItemId(meal.getId());
                        trackedItem.setRecordDate(WWWebServices.getTodayTrackerDay().ApplicableDate);
                        trackedItem.setTimeOfDay(entry.TimeDay);
                        // Servings are parsed before points. A bad point string leaves servings
                        // set but points unset; a bad serving string leaves both unset. Either way
                        // the object is still returned.
                        try {
                            trackedItem.setServings(Float.parseFloat(entry.ServingCount));
                            trackedItem.setPoints(Integer.parseInt(entry.Points));
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Could not parse serving count: " + entry.ServingCount);
                        }
                    } catch (ClassCastException e) {
                        Log.e(TAG, "Not a food item entry type for unsynced id " + mealId);
                        return null;
                    }
                    break;

                default:
                    // Any other origin treats the id as a catalog meal id.
                    Meal catalogItem = WWApplication.getDatabase().getMealDao().queryForId(mealId);
                    if (catalogItem == null) {
                        Log.e(TAG, "Could not find item " + mealId + " of origin " + origin);
                        return null;
                    }
                    // A catalog meal that is a favorite is reloaded through its favorite record,
                    // so the favorite's points and servings are used instead of the catalog
                    // values.
                    if (catalogItem.isFavorite()) {
                        FavoriteMeal favorite = WWApplication.getDatabase().getFavoriteMealDao().getFor(mealId);
                        return load(favorite.getId(), ModelOrigin.FAVORITES);
                    }
                    trackedItem = new TrackedMeal();
                    trackedItem.setItemId(catalogItem.getId());
                    // Under food system 16 the meal's no-count points are used, otherwise its
                    // ingredient points; servings default to 1.
                    boolean isSimplyFilling = WWApplication.getMemberUser().getFoodSystem() == 16;
                    trackedItem.setPoints(isSimplyFilling ? catalogItem.getNoCountPoints() : catalogItem.getIngredientPoints());
                    trackedItem.setRecordDate(WWWebServices.getTodayTrackerDay().ApplicableDate);
                    trackedItem.setServings(1);
                    break;
            }
        } catch (SQLException e) {
            Log.e(TAG, "Could not load meal item", e);
        }

        return trackedItem;
    }
}
