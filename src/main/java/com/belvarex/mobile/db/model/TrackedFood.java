/*
 * Models one food entry in the tracker's food_item_tracked table, adding a sequence id and a
 * time-of-day slot to the food record fields it inherits. load builds an instance for a given
 * origin: it copies fields from a recent, favorite or unsynced entry, reads a stored tracked row
 * as is, or derives portion and servings from the food catalogue, stamping each built item with
 * today's tracker date. toXmlString merges the entry with its Food and current portion into a
 * parameter map and fills a named XML template. getPortion feeds the serving count into the
 * inherited portion, so the XML carries this entry's quantity.
 */
package com.belvarex.mobile.db.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dratanex.util.MapBuilder;
import com.dratanex.util.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.ModelOrigin;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.impl.TrackedFoodDaoImpl;
import com.belvarex.mobile.model.CardItemFood;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.model.FoodItemEntry;
import com.belvarex.mobile.util.FractionUtil;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.WWUntracked;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

/**
 * Mapped by OrmLite to food_item_tracked, with TrackedFoodDaoImpl as its DAO; it is Serializable,
 * so the DecimalFormat and TAG are static and stay out of the serialized state.
 */
@DatabaseTable(tableName = "food_item_tracked", daoClass = TrackedFoodDaoImpl.class)
public class TrackedFood extends FoodRecord implements MultiAddItem, TrackedItem, Serializable  {

    /**
     * OrmLite needs a no-argument constructor to build rows it reads back, and load also uses it
     * to start empty items.
     */
    public TrackedFood() {
        super();
    }

    /**
     * The base constructor copies the shared fields from the network entry, then the two fields
     * stored only here are taken from it too.
     */
    public TrackedFood(FoodItemEntry foodItem, String fbid) {
        super(foodItem, fbid);
        timeOfDay = foodItem.getTimeDay();
        sequenceId = foodItem.getSequenceId();
    }

    private static final long serialVersionUID = 1L;
    private static final String TAG = TrackedFood.class.getSimpleName();

    /**
     * Writes up to seven fraction digits with no grouping, so 12.5 gives "12.5" and 3.0 gives "3".
     * The decimal separator is always a period, whatever the device locale.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("####.#######", new DecimalFormatSymbols(Locale.US));

    /**
     * Taken from the network entry in the two-argument constructor; items built by load never set
     * it.
     */
    @DatabaseField(columnName = "sequence_id")
    private long sequenceId;

    /**
     * Sent as timeDay in the XML; only the UNSYNCD branch of load sets it, from the entry's
     * TimeDay.
     */
    @DatabaseField(columnName = "timeOfDay")
    private int timeOfDay;

   /**
    * Any positive id counts as a stored row; zero or negative means the entry has not been saved
    * yet.
    */
   @Override
    public boolean isAlreadyTracked() {
        return getId() > 0;
    }
    public long getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(long sequenceId) {
        this.sequenceId = sequenceId;
    }
    public int getTimeOfDay() {
        return timeOfDay;
    }

    public void setTimeOfDay(int timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    public String toXmlString(Context context, Food fooditem, String wwcbfxml) {
        // A date-only value gets T00:00:00 appended, so lastUpdateDate and recordDate both carry a
        // time part; a value that already ends with it is left unchanged.
        String recordDate = getRecordDate();
        if (!recordDate.endsWith("T00:00:00"))
            recordDate += "T00:00:00";

        // Taken once through the overriding getPortion, so quantity and portion size already
        // reflect the servings.
        Portion portion = getPortion();
        // Express foods send 0 for every nutrient instead of formatted values, booleans become
        // "True" or "False" by capitalizing Boolean.toString, and a negative item id is sent as 0.
        Map<String, Object> params = new MapBuilder<String, Object>()
                .put(new Object[]{"servingCount", getServings()},
                new Object[]{"defaultQuantity", 1},
                new Object[]{"energy",  fooditem.isExpress() ? 0 : decimalFormat.format(portion.getCalories())},
                new Object[]{"fiber", fooditem.isExpress() ? 0 :  decimalFormat.format(portion.getFiber())},
                new Object[]{"portionId", getPortionId()},
                new Object[]{"monoLipid", 0},
                new Object[]{"polyLipid", 0},
                new Object[]{"name", fooditem.getName()},
                new Object[]{"servingSizeName", portion.getName(context)},
                new Object[]{"textName", portion.getName(context)},
                new Object[]{"saturatedLipid", 0},
                new Object[]{"totalLipid",  fooditem.isExpress() ? 0 :   decimalFormat.format(portion.getTotalFat( ))},
                new Object[]{"transLipid", 0},
                new Object[]{"showPortionWeight", 0},
                new Object[]{"weight", decimalFormat.format(portion.getWeight())},
                new Object[]{"weightType", portion.getWeightType()},
                new Object[]{"setPoints", StringUtil.capitalize(Boolean.toString(portion.getIsSetPoints()))},
                new Object[]{"sugarAlcohol",  fooditem.isExpress() ? 0 :  decimalFormat.format(portion.getSugarAlcohol())},
                new Object[]{"protein",  fooditem.isExpress() ? 0 :  decimalFormat.format(portion.getProtein())},
                new Object[]{"totalCarb", fooditem.isExpress() ? 0 :  decimalFormat.format(portion.getTotalCarb())},
                new Object[]{"alcohol", fooditem.isExpress() ? 0 :   decimalFormat.format(portion.getAlcohol())},
                new Object[]{"perCalOnCarb", 0},
                new Object[]{"perCalOnProtein", 0},
                new Object[]{"perCalOnFat", 0},
                new Object[]{"timeDay", getTimeOfDay()},
                new Object[]{"entryPoints", getPoints()},
                new Object[]{"noCountPoints", getPoints()},
                new Object[]{"seqId", 0},
                new Object[]{"dirtyState", 0},
                new Object[]{"itemSeq", 0},
                new Object[]{"points", getPoints()},
                new Object[]{"pointsv2", getPoints()},
                new Object[]{"isCore", "False"},
                new Object[]{"isZeroPoint",StringUtil.capitalize( Boolean.toString(fooditem.isZeroPoint()))},
                new Object[]{"satisfactionIndicator", fooditem.getSatisfactionIndicator()},
                new Object[]{"isMemberFood", StringUtil.capitalize(Boolean.toString(fooditem.isMemberFood()))},
                new Object[]{"isExpress", StringUtil.capitalize(Boolean.toString(fooditem.isExpress()))},
                new Object[]{"isRestaurantFood", "False"},
                new Object[]{"brandName",  fooditem.getBrandName()},
                new Object[]{"manufacturer",  fooditem.getManufacturer()},
                new Object[]{"defaultPortion", portion.toXmlString(context, true, fooditem.isExpress())},
                new Object[]{"wwifoodname",  !TextUtils.isEmpty(fooditem.getWwFoodItemName())?fooditem.getWwFoodItemName(): portion.getName(context)},
                new Object[]{"isSetPoints", StringUtil.capitalize( Boolean.toString(fooditem.isSetPoints()))},
                new Object[]{"lastUpdateDate", recordDate},
                new Object[]{"isPV2", "True"},
                new Object[]{"foodSource", fooditem.getFoodSource()},
                new Object[]{"id", Math.max(getItemId(), 0L)},
                new Object[]{"name", fooditem.getName()},
                new Object[]{"isObsolete", StringUtil.capitalize( Boolean.toString(fooditem.isObsolete()))},
                new Object[]{"isDirty", StringUtil.capitalize(Boolean.toString(false))},
                new Object[]{"recordDate", recordDate},
                new Object[]{"portions", Portion.toXmlString(context, fooditem.getPortions())})
                .toMap();
        // The template path is built as templates/ + wwcbfxml + food.xml, so wwcbfxml acts as a
        // file name prefix.
        return Utils.fillTemplate(context, "templates/" + wwcbfxml+"food.xml", params);
    }

    /**
     * Returns null when the source row is missing or an unsynced entry is not a food entry;
     * otherwise every built item has today's applicable tracker date as its record date.
     */
    public static TrackedFood load(long itemId, long portionId, ModelOrigin origin) {
        // a partly filled item is still returned if a later lookup fails
        TrackedFood result = null;
        try {
            switch (origin) {
                // Copies item, points, portion and servings from the recent row; no id is set, so
                // isAlreadyTracked stays false unless the object carries one by default.
                case RECENT: {
                    RecentFood item = WWApplication.getDatabase().getRecentFoodDao().queryForId(itemId);
                    if (item == null)
                        return null;

                    TrackedFood toReturn = new TrackedFood();
                    toReturn.setItemId(item.getItemId());
                    toReturn.setPoints(item.getPoints());
                    toReturn.setPortionId(item.getPortionId());
                    toReturn.setRecordDate(WWWebServices.getTodayTrackerDay().ApplicableDate);
                    toReturn.setServings(item.getServings());
                    result = toReturn;
                    break;
                }
                // A ClassCastException leaves result null, so a non-food unsynced entry makes load
                // return null after the break.
                case UNSYNCD: {
                    try {
                        com.belvarex.mobile.net.entry.FoodItemEntry entry =
                                (com.belvarex.mobile.net.entry.FoodItemEntry)WWUntracked.getUnsyncedItem(itemId);
                        Food foodItem = WWApplication.getDatabase().getFoodDao().queryForId(entry.Id);
                        if (foodItem == null) {
                            Log.e(TAG, "Could not find item " + itemId + " of origin "  + origin);
                            return null;
                        }

                        TrackedFood toReturn = new TrackedFood();
                        toReturn.setItemId(foodItem.getId());
                        // A portionId of 0 means the portion comes from the entry's ServingSize,
                        // parsed as an int.
                        toReturn.setPortionId(portionId == 0 ? Integer.parseInt(entry.ServingSize) : portionId);
                        toReturn.setRecordDate(WWWebServices.getTodayTrackerDay().ApplicableDate);
                        toReturn.timeOfDay = entry.TimeDay;
                        // Servings are parsed before points, so a bad ServingCount leaves both
                        // unset while a bad Points string keeps the servings; for example, "1.5"
                        // gives 1.5 servings.
                        try {
                            toReturn.setServings(Float.parseFloat(entry.ServingCount));
                            toReturn.setPoints(Integer.parseInt(entry.Points));
                        }
                        catch (NumberFormatException e) {
                            Log.e(TAG, "Could not parse serving count: " + entry.ServingCount);
                        }
                        result = toReturn;
                    }
                    catch (ClassCastException e) {
                        Log.e(TAG, "Not a food item entry type for unsynced id " + itemId);
                    }
                    break;
                }
                // A stored tracked row is returned unchanged, keeping its own record date; a
                // missing id yields null.
                case TRACKED:
                    result = WWApplication.getDatabase().getTrackedFoodDao().queryForId(itemId);
                    break;

                case FAVORITES: {
                    FavoriteFood item = WWApplication.getDatabase().getFavoriteFoodDao().queryForId(itemId);
                    if (item == null)
                        return null;

                    TrackedFood toReturn = new TrackedFood();
                    toReturn.setItemId(item.getItemId());
                    toReturn.setPoints(item.getPoints());
                    toReturn.setPortionId(item.getPortionId());
                    toReturn.setRecordDate(WWWebServices.getTodayTrackerDay().ApplicableDate);
                    toReturn.setServings(item.getServings());
                    result = toReturn;
                    break;
                }
                // Any other origin looks the id up in the food catalogue.
                default: {
                    Food foodItem = WWApplication.getDatabase().getFoodDao().queryForId(itemId);
                    if (foodItem == null) {
                        Log.e(TAG, "Could not find item " + itemId + " of origin "  + origin);
                        return null;
                    }

                    // With no portion chosen, a favorite food is reloaded through its favorite
                    // row, so the saved portion, servings and points win over catalogue defaults.
                    if ((portionId == 0) && foodItem.isFavorite()) {
                        FavoriteFood toReturn = WWApplication.getDatabase().getFavoriteFoodDao().getFor(itemId);
                        return load(toReturn.getId(), portionId, ModelOrigin.FAVORITES);
                    }

                    TrackedFood item = new TrackedFood();
                    result = item;
                    item.setItemId(foodItem.getId());
                    // A portionId of 0 falls back to the food's default portion id.
                    item.setPortionId(portionId == 0 ? foodItem.getDefaultPortion().getPortionId() : portionId);
                    item.setRecordDate(WWWebServices.getTodayTrackerDay().ApplicableDate);
                    // Servings come from the caller's portionId, even when it is 0 and the stored
                    // portion id came from the default portion.
                    item.setServings(foodItem.getPortionQty(portionId));
                    // Points are copied only for set-points, express or favorite foods; any other
                    // food keeps the item's initial points value.
                    if (foodItem.isSetPoints() || foodItem.isExpress() || foodItem.isFavorite())
                        item.setPoints(foodItem.getPoints());
                    break;
                }
            }
            return result;
        }
        catch (SQLException e) {
            Log.e(TAG, "Could not load food item", e);
            return result;
        }
    }

    @Override
    public CardItemFood getCardItem() {
        return new CardItemFood(this);
    }

    /**
     * Writes the serving count into the inherited portion's quantity and a fraction display string
     * into its portion size before returning it, so every caller, toXmlString included, sees this
     * entry's servings.
     */
    @Override
    public Portion getPortion() {
        Portion retVal =  super.getPortion();
        retVal.setQuantity(getServings());
        retVal.setPortionSize(FractionUtil.getDisplayString(getServings()));
        return retVal;
    }
}
