/*
 * Maps one row of the food_portion table through ORMLite and holds the weight, nutrient and flag
 * data for one portion of a food. A Portion is built either empty, for ORMLite, or from a network
 * portion model. The food reference must be set before the nutrient setters run, because each one
 * encodes its value together with the food id. Boolean flags live in proxy columns and go through
 * inherited helpers: getYNBoolean and setYNBoolean for the text columns, get01Boolean and
 * set01Boolean for the int columns. Points, display text and preparation style are worked out on
 * demand from the database and string resources, and toXmlString fills a portion template from the
 * same getters.
 */
package com.belvarex.mobile.db.model;

import android.content.Context;
import android.database.Cursor;

import com.dratanex.util.IOUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.MapBuilder;
import com.dratanex.util.StringUtil;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.impl.PortionDaoImpl;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.ActivityUtil;
import com.belvarex.mobile.util.FractionUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Represent a portion for a specific food item.
 */
@DatabaseTable(daoClass = PortionDaoImpl.class, tableName = "food_portion")
public class Portion extends BaseModel {
    /**
     * Owning food. The nutrient getters return 0 while it is null, but the nutrient setters and
     * hashCode dereference it, so set it first.
     */
    @DatabaseField(columnName = "food_item_id", foreign = true)
    private Food food;
    /**
     * Portion id taken from the network model. Together with food it defines equality; rowid plays
     * no part in it.
     */
    @DatabaseField(columnName = "portion_id")
    private long portionId;
    /**
     * Local key generated by the database. It is not used by equals, hashCode or toXmlString.
     */
    @DatabaseField(columnName = "rowid", generatedId = true)
    private long rowid;
    /**
     * Defaults to 1, so a portion built by the empty constructor yields a finite
     * getWeightConversion.
     */
    @DatabaseField(columnName = "qty")
    private float quantity = 1;
    /**
     * Kept as text and parsed by FractionUtil in getPortionSize. The raw text goes to ActivityUtil
     * when the display string includes the number.
     */
    @DatabaseField(columnName = "portion_size")
    private String portionSize = "1";
    @DatabaseField(columnName = "weight_type")
    private String weightType;
    @DatabaseField(columnName = "weight")
    private float weight;
    @DatabaseField(columnName = "calorie")
    private float calories;
    @DatabaseField(columnName = "fibre")
    private float fiber;
    @DatabaseField(columnName = "total_fat")
    private float totalFat;
    @DatabaseField(columnName = "portion_type_id", foreign = true)
    private PortionDef portionDef;
    /**
     * Default flag as text. isDefault and setIsDefault convert it with getYNBoolean and
     * setYNBoolean, while the proxy accessors expose the raw value.
     */
    @DatabaseField(columnName = "default_portion_flag")
    private String isDefaultProxy;
    @DatabaseField(columnName = "note")
    private String note;
    @DatabaseField(columnName = "show_portion_weight")
    private int showPortionWeight;
    /**
     * Set-points flag as an int, converted with get01Boolean and set01Boolean. When true, points
     * are computed for a quantity of 1.
     */
    @DatabaseField(columnName = "is_set_points")
    private int isSetPointsProxy;
    @DatabaseField(columnName = "obsolete_flag")
    private String isObsoleteProxy;
    @DatabaseField(columnName = "preparation_style_id")
    private int preparationStyleId;
    @DatabaseField(columnName = "is_zero_point_food_flag")
    private int isZeroPointProxy;
    @DatabaseField(columnName = "satisfaction_indicator")
    private int satisfactionIndicator;

    /**
     * Each nutrient column stores bytes produced by setFloatValue from the food id and the value.
     * getFloatValue reads them back with the same food id, so they are only readable through a
     * non-null food.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY, columnName = "portion_sugar_alcohol")
    private byte[] sugarAlcoholProxy;
    @DatabaseField(dataType = DataType.BYTE_ARRAY, columnName = "portion_alcohol")
    private byte[] alcoholProxy;
    @DatabaseField(dataType = DataType.BYTE_ARRAY, columnName = "portion_protein")
    private byte[] proteinProxy;
    @DatabaseField(dataType = DataType.BYTE_ARRAY, columnName = "portion_total_carb")
    private byte[] totalCarbProxy;

    public Portion() {
    }

    /**
     * food is assigned before the nutrient setters because each of them calls food.getId(). Only
     * non-member foods look up a PortionDef by the network portion's name. Member foods keep a
     * null portionDef, so getName falls back to the plural servings string.
     */
    public Portion(Food food, com.belvarex.mobile.net.model.Portion portion, boolean isDefaultOnly) {
        this.food = food;
        portionId = portion.getId();
        quantity = portion.getDefaultQuantity();
        // Stores the same default quantity as FractionUtil text, so getPortionSize parses back the
        // value that was stored in quantity.
        portionSize = FractionUtil.get(portion.getDefaultQuantity());
        weightType = portion.getWeightType();
        weight = portion.getWeight();
        calories = portion.getEnergy();
        fiber = portion.getFiber();
        totalFat = portion.getTotalLipid();
        note = portion.getNote();
        showPortionWeight = portion.getShowPortionWeight();
        isSetPointsProxy = set01Boolean(portion.getSetPointsFlag());
        setIsDefault(isDefaultOnly);
        setSugarAlcohol(portion.getSugarAlcohol());
        setAlcohol(portion.getAlcohol());
        setProtein(portion.getProtein());
        setTotalCarb(portion.getTotalCarb());
        if (!food.isMemberFood()) {
            portionDef = WWApplication.getDatabase().getPortionDao().getPortionDef(portion.getName());
        }
    }

    public PortionDef getPortionDef() {
        return portionDef;
    }

    public void setPortionDef(PortionDef portionDef) {
        this.portionDef = portionDef;
    }

    public long getPortionId() {
        return portionId;
    }

    public void setPortionId(long id) {
        this.portionId = id;
    }

    public float getQuantity() {
        return quantity;
    }

    public void setQuantity(float qty) {
        this.quantity = qty;
    }

    public String getPortionSizeProxy() {
        return portionSize;
    }

    /**
     * Parses the stored text on every call; nothing is cached.
     */
    public float getPortionSize() {
        return FractionUtil.get(portionSize);
    }

    public void setPortionSize(String portionSize) {
        this.portionSize = portionSize;
    }

    public String getWeightType() {
        return weightType;
    }

    public void setWeightType(String weightType) {
        this.weightType = weightType;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public String getIsDefaultProxy() {
        return isDefaultProxy;
    }

    public void setIsDefaultProxy(String isDefaultProxy) {
        this.isDefaultProxy = isDefaultProxy;
    }

    public float getCalories() {
        return calories;
    }

    public void setCalories(float calories) {
        this.calories = calories;
    }

    public float getFiber() {
        return fiber;
    }

    public void setFiber(float fiber) {
        this.fiber = fiber;
    }

    public float getTotalFat() {
        return totalFat;
    }

    public void setTotalFat(float totalFat) {
        this.totalFat = totalFat;
    }

    public boolean getIsSetPoints() {
        return get01Boolean(isSetPointsProxy);
    }

    public void setIsSetPoints(boolean isSetPoints) {
        this.isSetPointsProxy = set01Boolean(isSetPoints);
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean getIsObsolete() {
        return getYNBoolean(isObsoleteProxy);
    }

    public void setIsObsolete(boolean isObsoleteImpl) {
        this.isObsoleteProxy = setYNBoolean(isObsoleteImpl);
    }

    public int getPreparationStyleId() {
        return preparationStyleId;
    }

    public void setPreparationStyleId(int preparationStyleId) {
        this.preparationStyleId = preparationStyleId;
    }

    public int getIsZeroPointProxy() {
        return isZeroPointProxy;
    }

    public void setIsZeroPointProxy(int isZeroPoint) {
        this.isZeroPointProxy = isZeroPoint;
    }

    public int getSatisfactionIndicator() {
        return satisfactionIndicator;
    }

    public void setSatisfactionIndicator(int satisfactionIndicator) {
        this.satisfactionIndicator = satisfactionIndicator;
    }

    public int getShowPortionWeight() {
        return showPortionWeight;
    }

    public void setShowPortionWeight(int isShowPortionWeight) {
        this.showPortionWeight = isShowPortionWeight;
    }

    public boolean isZeroPoint() {
        return get01Boolean(this.isZeroPointProxy);
    }

    public void setIsZeroPoint(boolean isZeroPoint) {
        this.isZeroPointProxy = set01Boolean(isZeroPoint);
    }

    /**
     * Used to check if the current portion is flagged as the default amount.
     *
     * @return True if the default flag of this portion is set.
     */
    public boolean isDefault() {
        return getYNBoolean(isDefaultProxy);
    }

    public void setIsDefault(boolean isDefault) {
        isDefaultProxy = setYNBoolean(isDefault);
    }

    /**
     * Always "g", whatever weightType holds.
     */
    public String getServingUOM() {
        return "g";
    }

    /**
     * Returns 0 for zero-point portions and when food is null. Set-points portions are priced at
     * quantity 1 so the result does not scale with the stored quantity; all others use quantity.
     */
    public double getUnroundedPoints() {
        double unrounded = 0;
        if (!this.isZeroPoint() && food != null) {
            float value;
            if (getIsSetPoints()) {
                value = Utils.calcFoodItemPointValue(food.getId(), portionId, 1f);
            } else {
                value = Utils.calcFoodItemPointValue(food.getId(), portionId, quantity);
            }

            unrounded = value;
        }
        return unrounded;
    }

    /**
     * Rounds the result of getUnroundedPoints with WWMathRound, so zero-point portions round from
     * 0.
     */
    public int getPoints() {
        double unrounded = this.getUnroundedPoints();
        return Utils.WWMathRound(unrounded);
    }

    /**
     * Weight per unit of quantity, for example weight 150 and quantity 2 give 75. With quantity 0
     * the float division gives Infinity, or NaN if weight is also 0, and throws nothing.
     */
    public float getWeightConversion() {
        return this.getWeight() / this.getQuantity();
    }

    public float getSugarAlcohol() {
        // Falls back to 0 without a food, since decoding needs the food id. The other three
        // nutrient getters follow the same pattern.
        return food != null ? getFloatValue(food.getId(), sugarAlcoholProxy) : 0;
    }

    public void setSugarAlcohol(float sugarAlcohol) {
        // Requires food to be non-null. The same holds for setAlcohol, setProtein and
        // setTotalCarb.
        sugarAlcoholProxy = setFloatValue(food.getId(), sugarAlcohol);
    }

    public float getAlcohol() {
        return food != null ? getFloatValue(food.getId(), alcoholProxy) : 0;
    }

    public void setAlcohol(float alcohol) {
        alcoholProxy = setFloatValue(food.getId(), alcohol);
    }

    public float getProtein() {
        return food != null ? getFloatValue(food.getId(), proteinProxy) : 0;
    }

    public void setProtein(float protein) {
        proteinProxy = setFloatValue(food.getId(), protein);
    }

    public float getTotalCarb() {
        return food != null ? getFloatValue(food.getId(), totalCarbProxy) : 0;
    }

    public void setTotalCarb(float totalCarb) {
        totalCarbProxy = setFloatValue(food.getId(), totalCarb);
    }

    /**
     * Returns a display value of the serving for this food item or other element.
     *
     * @param ctx The context to use to get the string.
     * @return The display value of the servings for this food item or other element.
     */
    public String getDisplayServing(Context ctx) {
        return getDisplayServing(ctx, true);
    }

    public String getDisplayServing(Context ctx, boolean isNumberAppended) {
        String result;
        // The set-points text wins only if the portion is set-points and the locale supports set
        // points. Otherwise the serving string is built from the name, preparation style, weight
        // and weight type.
        if (this.getIsSetPoints() && LocaleUtil.hasSetPoints(ctx))
            result = ctx.getString(R.string.using_setpoints);
        else {
            // Only the variant with the number receives the portionSize text.
            if (isNumberAppended)
                result = ActivityUtil.getServingsStringWithNumber(ctx, this.portionSize,
                        this.getName(ctx), this.getPrepStyle(ctx), this.getWeight(), this.weightType, showPortionWeight,
                        getIsSetPoints());
            else
                result = ActivityUtil.getServingsString(ctx, this.getName(ctx),
                        this.getPrepStyle(ctx), this.getWeight(), this.weightType,
                        showPortionWeight, getIsSetPoints());
        }

        return result;
    }

    public String getPrepStyle(Context ctx) {
        return food != null ? getPrepStyle(ctx, food.getId(), portionId) : "";
    }

    public String getName(Context ctx) {
        // A foreign PortionDef loaded by ORMLite may carry only its id, so a missing name triggers
        // refresh before it is read.
        if (portionDef != null && portionDef.getName() == null)
            portionDef.refresh();

        return portionDef != null ? portionDef.getName() : ctx.getString(R.string.servingsplural);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Portion))
            return false;
        Portion other = (Portion) obj;
        // Equality uses food and portionId only. Two different instances are never equal while
        // this portion's food is null.
        return food != null && food.equals(other.food) && portionId == other.portionId;
    }

    @Override
    public int hashCode() {
        // Dereferences food, so it must not be null. The result agrees with equals because it uses
        // the same two values.
        return food.hashCode() ^ Long.valueOf(portionId).hashCode();
    }

    /**
     * Reads the SQL from the assets on every call and binds foodId and portionId as string
     * arguments. Returns preparation_style_name from the first row. The result is an empty string
     * when there is no row, or when reading the asset throws IOException, which is logged.
     */
    public static String getPrepStyle(Context ctx, long foodId, long portionId) {
        String result = "";
        Cursor cursor = null;
        try {
            String sql = IOUtil.readAsString(ctx.getAssets().open("sql/get-prep-style.sql"));
            cursor = WWApplication.getDatabase().query(sql, String.valueOf(foodId), String.valueOf(portionId));
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("preparation_style_name"));
            }
        } catch (IOException e) {
            LogIt.e(ctx, e);
        } finally {
            // The finally block closes the cursor even when the query or the asset read fails.
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * isFoodExpress writes 0 for energy, fiber, total fat, sugar alcohol, protein, total
     * carbohydrate and alcohol, but weight, name and flags are still filled. defaultQuantity is
     * always 1, whatever quantity holds. isCheckDefault only chooses between "Default" and an
     * empty string for the default entry.
     */
    public String toXmlString(Context ctx, boolean isCheckDefault, boolean isFoodExpress) {
        // At most five decimals and no trailing zeros, e.g. 12.5 gives "12.5" and 3.0 gives "3".
        // The decimal separator is always a period, whatever the device locale.
        DecimalFormat df = new DecimalFormat("####.#####", new DecimalFormatSymbols(Locale.US));
        Map<String, Object> model = new MapBuilder<String, Object>()
                .put(new Object[]{"default", isCheckDefault ? "Default" : ""},
                        new Object[]{"defaultQuantity", 1},
                        new Object[]{"energy", isFoodExpress ? 0 : df.format(this.getCalories())},
                        new Object[]{"fiber", isFoodExpress ? 0 : df.format(this.getFiber())},
                        new Object[]{"id", this.getPortionId()},
                        new Object[]{"monoLipid", 0},
                        new Object[]{"polyLipid", 0},
                        new Object[]{"name", this.getName(ctx)},
                        new Object[]{"textName", this.getName(ctx)},
                        new Object[]{"saturatedLipid", 0},
                        new Object[]{"totalLipid", isFoodExpress ? 0 : df.format(getTotalFat())},
                        new Object[]{"transLipid", 0},
                        new Object[]{"showPortionWeight", this.getShowPortionWeight()},
                        new Object[]{"weight", df.format(this.getWeight())},
                        new Object[]{"weightType", this.getWeightType()},
                        new Object[]{"setPoints", StringUtil.capitalize(Boolean.toString(this.getIsSetPoints()))},
                        new Object[]{"sugarAlcohol", isFoodExpress ? 0 : df.format(this.getSugarAlcohol())},
                        new Object[]{"protein", isFoodExpress ? 0 : df.format(this.getProtein())},
                        new Object[]{"totalCarb", isFoodExpress ? 0 : df.format(this.getTotalCarb())},
                        new Object[]{"alcohol", isFoodExpress ? 0 : df.format(this.getAlcohol())},
                        new Object[]{"perCalOnCarb", 0},
                        new Object[]{"perCalOnProtein", 0},
                        new Object[]{"perCalOnFat", 0})
                .toMap();
        // Fills the templates/portion.xml asset with the map built above.
        return Utils.fillTemplate(ctx, "templates/portion.xml", model);
    }

    /**
     * Appends each portion's XML in list order, as non-default and with full nutrients. A null or
     * empty list gives an empty string.
     */
    public static String toXmlString(Context ctx, List<Portion> items) {
        String result = "";
        if (items != null) {
            for (Portion portion : items) {
                result += portion.toXmlString(ctx, false, false);
            }
        }
        return result;
    }
}
