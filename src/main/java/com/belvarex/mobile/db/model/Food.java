/*
 * Maps one row of the food_item table through ORMLite and builds it from a server FoodItem.
 * Boolean flags live in proxy columns: some are strings read through the base class Y/N helpers,
 * others are ints read through the 0/1 helpers. Points are kept as a byte array encoded with the
 * food id, so the id must be set before any points are written. Several read methods query the app
 * database on every call, including favorite status, portions and the points of favorites. Static
 * helpers build the parameters for a member food sync request, whose start time trails the last
 * sync by 25 hours.
 */
package com.belvarex.mobile.db.model;

import android.content.Context;

import com.dratanex.util.LogIt;
import com.dratanex.util.StringUtil;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.activity.WWLogin;
import com.belvarex.mobile.db.dao.impl.FoodDaoImpl;
import com.belvarex.mobile.net.entry.GetFoodEntry;
import com.belvarex.mobile.net.model.FoodItem;
import com.belvarex.mobile.net.model.PointsValue;
import com.belvarex.mobile.util.Utils;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

@DatabaseTable(daoClass = FoodDaoImpl.class, tableName = "food_item")
public class Food extends ItemModel implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "food_item_id", id = true)
    private long id;

    @DatabaseField(columnName = "food_item_name")
    private String name;

    @DatabaseField(columnName = "wwi_food_item_name")
    private String wwFoodItemName;

    @DatabaseField(columnName = "brand_name")
    private String brandName;

    @DatabaseField(columnName = "is_core")
    private String isCoreProxy; // use isCore()

    @DatabaseField(columnName = "has_set_points")
    private int hasSetPointsProxy; // use isSetPoints()

    @DatabaseField(columnName = "restaraunt_flag")
    private int isRestaurantProxy; // use isRestaurant()

    @DatabaseField(columnName = "generic_flag")
    private int isGenericProxy; // use isGeneric()

    @DatabaseField(columnName = "obsolete_flag")
    private String isObsoleteProxy; // use isObsolete();

    @DatabaseField(columnName = "is_zero_point_food_flag")
    private int isZeroPointProxy; // use isZeroPoint()

    @DatabaseField(columnName = "pv2_point_off", dataType = DataType.BYTE_ARRAY)
    private byte[] pointsPV2Proxy; // use getPoints()

    @DatabaseField(columnName = "satisfaction_indicator")
    private int satisfactionIndicator;

    @DatabaseField(columnName = "manufacturer_id", foreign = true)
    private FoodManufacturer manufacturer;

    @DatabaseField(columnName = "companion_id")
    private int companionId;

    @DatabaseField(columnName = "sequence_id")
    private long sequenceId;

    @DatabaseField(columnName = "has_image")
    private int hasImageProxy;

    @DatabaseField(columnName = "food_source")
    private int foodSource;

    @DatabaseField(columnName = "is_express")
    private int isExpress;

    @DatabaseField(columnName = "username")
    private String username;

    @DatabaseField(columnName = "lastupdated")
    private long lastUpdated;

    /**
     * Cached result of getDisplayName; it has no column, and being transient it is not serialized
     * either.
     */
    private transient String displayName;

    /**
     * Decodes only these two entities and passes null through. For example, "A &amp; B" becomes "A
     * & B".
     */
    private static String clean(String string) {
        return string == null ? null : string.replace("&amp;", "&").replace("&#174;", "®");
    }

    /**
     * Appends s followed by one space unless StringUtil.isEmpty says it is empty; getDisplayName
     * trims the last space away.
     */
    private void maybeAppend(StringBuilder sb, String s) {
        if (!StringUtil.isEmpty(s)) {
            sb.append(s).append(" ");
        }
    }

    public Food() {
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Copies a server FoodItem into a new row for the given user, and stamps lastUpdated with the
     * current time.
     */
    public Food(FoodItem foodItem, String username) {
        super();

        // The id is assigned first because setPoints encodes the value together with it.
        this.id = foodItem.getId();
        this.name = foodItem.getName();
        this.wwFoodItemName = foodItem.getWWIFoodName();
        this.brandName = foodItem.getBrandName();
        // The value stored here is replaced by the later setPoints call, which picks the points by
        // the PV2-converted flag.
        this.setPoints(foodItem.getPointsValuePV2() != null
                ? foodItem.getPointsValuePV2().getValue()
                : 0);
        this.setIsCore(getTFBoolean(foodItem.getIsCore()));
        this.setIsSetPoints(getTFBoolean(foodItem.getHasSetPoints()));
        this.setIsRestaurant(getTFBoolean(foodItem.getIsRestaurantFood()));
        this.setIsObsolete(getTFBoolean(foodItem.getIsObsolete()));
        this.setIsZeroPoint(getTFBoolean(foodItem.getIsZeroPoint()));

        this.satisfactionIndicator = foodItem.getSatisfactionIndicator();
        this.foodSource = foodItem.getFoodSource();

        PointsValue points;
        // A converted item takes its points from getPointsValue, any other item from
        // getPointsValuePV2; a missing value stores 0.
        if (getTFBoolean(foodItem.getIsPV2Converted())) {
            points = foodItem.getPointsValue();
        } else {
            points = foodItem.getPointsValuePV2();
        }

        this.setPoints(points != null ? points.getValue() : 0);

        // Boolean.parseBoolean gives true only for the text "true" ignoring case, so null or any
        // other text stores 0.
        this.isExpress = set01Boolean(Boolean.parseBoolean(foodItem.getIsExpress()));

        this.sequenceId = foodItem.getItemSeq();

        this.setHasImage(Boolean.parseBoolean(foodItem.getHasImage()));

        // A catalog food, with a nonzero id and not flagged as member food, keeps no username. A
        // food with id 0, or one flagged as member food, keeps it, which is what isMemberFood
        // tests later.
        this.username = (id != 0 && !getTFBoolean(foodItem.getIsMemberFood())) ? null : username;

        // For source 2 the product line is joined to the brand, and a non-empty item description
        // replaces the name. For example, brand "Acme" and line "Lite" give "Acme Lite", and a
        // null brand gives just "Lite".
        if (isGladson()) {
            String productLine = foodItem.getProductLine();
            if (!StringUtil.isEmpty(productLine)) {
                brandName = brandName == null ? productLine : brandName + " " + productLine;
            }

            String description = foodItem.getItemDescription();
            if (!StringUtil.isEmpty(description)) {
                name = clean(description);
            }
        }

        // Cleaning runs after the join so that entities in the product line are decoded too.
        brandName = clean(brandName);
        // The manufacturer constructor reuses a stored row whose description matches the cleaned
        // text.
        if (!StringUtil.isEmpty(foodItem.getManufacturer())) {
            manufacturer = new FoodManufacturer(clean(foodItem.getManufacturer()));
        }
        this.lastUpdated = System.currentTimeMillis();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWwFoodItemName() {
        return wwFoodItemName;
    }

    public void setWwFoodItemName(String wwFoodItemName) {
        this.wwFoodItemName = wwFoodItemName;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public FoodManufacturer getManufacturer() {
        return manufacturer;
    }

    public String isCoreProxy() {
        return isCoreProxy;
    }

    public void setIsCoreProxy(String coreFlag) {
        this.isCoreProxy = coreFlag;
    }

    public int isHasSetPointsProxy() {
        return hasSetPointsProxy;
    }

    public void setHasSetPointsProxy(int hasSetPointsFlag) {
        this.hasSetPointsProxy = hasSetPointsFlag;
    }

    public int isRestaurantProxy() {
        return isRestaurantProxy;
    }

    public void setRestaurantProxy(int restaurantFlag) {
        this.isRestaurantProxy = restaurantFlag;
    }

    public int isGenericProxy() {
        return isGenericProxy;
    }

    public void setGenericProxy(int genericFlag) {
        this.isGenericProxy = genericFlag;
    }

    public String isObsoleteProxy() {
        return isObsoleteProxy;
    }

    public void setObsoleteProxy(String obsoleteFlag) {
        this.isObsoleteProxy = obsoleteFlag;
    }

    public byte[] getPointsPV2Proxy() {
        return pointsPV2Proxy;
    }

    public void setPointsPV2Proxy(byte[] pointsPV2Flag) {
        this.pointsPV2Proxy = pointsPV2Flag;
    }

    public int isZeroPointProxy() {
        return isZeroPointProxy;
    }

    public void setZeroPointProxy(int zeroPointFlag) {
        this.isZeroPointProxy = zeroPointFlag;
    }

    public int getSatisfactionIndicator() {
        return satisfactionIndicator;
    }

    public void setSatisfactionIndicator(int satisfactionIndicator) {
        this.satisfactionIndicator = satisfactionIndicator;
    }

    public int getCompanionId() {
        return companionId;
    }

    public void setCompanionId(int companionId) {
        this.companionId = companionId;
    }

    public long getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(long sequenceId) {
        this.sequenceId = sequenceId;
    }

    public int getFoodSource() {
        return foodSource;
    }

    public void setFoodSource(int foodSource) {
        this.foodSource = foodSource;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /*############ LOGIC ###########*/

    public boolean isCore() {
        return getYNBoolean(isCoreProxy);
    }

    public void setIsCore(boolean isCore) {
        this.isCoreProxy = setYNBoolean(isCore);
    }

    public boolean isObsolete() {
        return getYNBoolean(isObsoleteProxy);
    }

    public void setIsObsolete(boolean isObsolete) {
        this.isObsoleteProxy = setYNBoolean(isObsolete);
    }

    public boolean isSetPoints() {
        return get01Boolean(hasSetPointsProxy);
    }

    public void setIsSetPoints(boolean isSetPoints) {
        this.hasSetPointsProxy = set01Boolean(isSetPoints);
    }

    public boolean isRestaurant() {
        return get01Boolean(isRestaurantProxy);
    }

    public void setIsRestaurant(boolean isRestaurant) {
        this.isRestaurantProxy = set01Boolean(isRestaurant);
    }

    public boolean isGeneric() {
        return get01Boolean(isGenericProxy);
    }

    public void setIsGeneric(boolean isGeneric) {
        this.isGenericProxy = set01Boolean(isGeneric);
    }

    public boolean isZeroPoint() {
        return get01Boolean(isZeroPointProxy);
    }

    public void setIsZeroPoint(boolean isZeroPoint) {
        this.isZeroPointProxy = set01Boolean(isZeroPoint);
    }

    /**
     * A zero-point food reports 0 without decoding anything. A favorite reports the points stored
     * in its favorite row, and any other food decodes its own proxy with its id. The favorite
     * check and favorite lookup query the database on each call.
     */
    public int getPoints() {
        return isZeroPoint() ? 0 : isFavorite() ?
                WWApplication.getDatabase().getFavoriteFoodDao().getFor(id).getPoints() :
                getPointValue(id, pointsPV2Proxy);
    }

    /**
     * Encodes the value with the current id, so a later setId leaves the bytes encoded against the
     * old id.
     */
    public void setPoints(int points) {
        this.pointsPV2Proxy = setPointValue(id, points);
    }

    public boolean isMemberFood() {
        return !StringUtil.isEmpty(username);
    }

    /**
     * True only for a member food whose id is positive.
     */
    public boolean shouldShowMemberFlag(Context c) {
        return isMemberFood() && id > 0;
    }

    /**
     * Matches only the exact indicator value 1000.
     */
    public boolean isSimplyFilling() {
        return getSatisfactionIndicator() == 1000;
    }

    /**
     * Source 2 foods take their name from the item description and their brand from the product
     * line, as the constructor and getDisplayName handle.
     */
    public boolean isGladson() {
        return foodSource == 2;
    }

    /**
     * Asked of the favorite food table on every call; the answer is not cached.
     */
    public boolean isFavorite() {
        return WWApplication.getDatabase().getFavoriteFoodDao().isFavorite(id);
    }

    public boolean isLocal() {
        return WWApplication.getDatabase().getFoodDao().isLocal(id);
    }

    /**
     * Favorites take their portion from the favorite table. Other foods fall back to an empty
     * Portion when no default exists, so that branch never returns null.
     */
    public Portion getDefaultPortion() {
        if (isFavorite()) {
            return WWApplication.getDatabase().getFavoriteFoodDao().getFavoritePortion(id);
        } else {
            Portion p = WWApplication.getDatabase().getFoodDao().getDefaultPortion(id);
            if (p == null) {
                p = new Portion();
            }
            return p;
        }
    }

    /**
     * Builds the name once and caches it. An empty result does not count as cached, so it is
     * rebuilt on the next call.
     */
    public String getDisplayName() {
        if (!StringUtil.isEmpty(displayName)) {
            return displayName;
        }

        StringBuilder sb = new StringBuilder();

        // If Gladson, don't show WW Fill name.
        if (isGladson()) {
            // Source 2 shows the brand, then the name, and leaves out the manufacturer and the
            // program name. For example, brand "Acme Lite" and name "Oat Bar" give "Acme Lite Oat
            // Bar".
            maybeAppend(sb, brandName);
            maybeAppend(sb, getName()); // For Gladson foods, the name field has the generic food description
        } else {
            if (manufacturer != null) {
                // Refreshed first because an ORMLite foreign field without auto-refresh holds only
                // the id, so the description would be null.
                manufacturer.refresh();
                maybeAppend(sb, manufacturer.getDescription());
            }

            maybeAppend(sb, brandName);

            // Other sources show manufacturer, brand, then wwFoodItemName or name as chosen by
            // coalesce. For example, manufacturer "Acme" with only the name "Bar" gives "Acme Bar"
            // once the trailing space is trimmed.
            maybeAppend(sb, StringUtil.coalesce(wwFoodItemName, getName()));
        }

        displayName = sb.toString().trim();
        return displayName;
    }

    public boolean isExpress() {
        return get01Boolean(isExpress);
    }

    public void setIsExpress(boolean isExpressFood) {
        this.isExpress = set01Boolean(isExpressFood);
    }

    public boolean hasImage() {
        return get01Boolean(hasImageProxy);
    }

    public void setHasImage(boolean hasImage) {
        this.hasImageProxy = set01Boolean(hasImage);
    }

    public List<Portion> getPortions() {
        return WWApplication.getDatabase().getPortionDao().getPortions(id);
    }

    /**
     * Portion id 0 means the default portion. An unknown portion id yields 0.0 from the lookup
     * branch rather than an error.
     */
    public float getPortionQty(long portionId) throws SQLException {
        if (portionId == 0) {
            return getDefaultPortion().getQuantity();
        } else {
            Portion portion = WWApplication.getDatabase().getPortionDao().getPortion(id, portionId);
            return portion != null ? portion.getQuantity() : 0.0f;
        }
    }

    /**
     * Equality and hash use only the id, so two rows with the same food_item_id are equal whatever
     * their other fields hold.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof Food)) {
            return false;
        }
        Food food = (Food) obj;
        return this.id == food.id;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }

    /**
     * Sends each flag as the text "true" or "false", caps the reply at 10 records and starts from
     * getMemberFoodsTimestamp.
     */
    public static GetFoodEntry getMemberFoodEntry(boolean foods, boolean meals, boolean recipes) {
        GetFoodEntry mfparams = new GetFoodEntry();

        mfparams.QueryFood = foods ? "true" : "false";
        mfparams.QueryMeal = meals ? "true" : "false";
        mfparams.QueryRecipe = recipes ? "true" : "false";
        mfparams.LastUpdateDate = getMemberFoodsTimestamp();
        mfparams.MaxRecords = String.valueOf(10);
        return mfparams;
    }

    /**
     * 90,000,000 ms; the product is computed in int, where it fits, before widening to long.
     */
    private static final long TWENTY_FIVE_HOURS = 25 * 60 * 60 * 1000;

    /**
     * Subtracts 25 hours from the last member food sync and formats the result. For example, a
     * sync at 12:00 gives a start of 11:00 the day before. If reading the state or formatting
     * throws, the error is logged and the fixed fallback string is returned instead.
     */
    public static String getMemberFoodsTimestamp() {
        String timestampString = "2001-04-16T17:04:20";

        try {
            long mostRecentUpdate = WWApplication.getUserState().getLastMemberFoodSync();
            mostRecentUpdate -= TWENTY_FIVE_HOURS;
            timestampString = Utils.convertTimestampToWWTime(mostRecentUpdate);
        } catch (Exception ex) {
            LogIt.e(WWLogin.class, "getMemberFoodsTimestamp", ex);
        }

        return timestampString;
    }

}
