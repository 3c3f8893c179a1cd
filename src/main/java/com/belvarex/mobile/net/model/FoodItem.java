/*
 * Maps the food or meal item element of the service's XML through Simple XML. With strict = false,
 * unknown elements are ignored, and every field is optional, so a missing element leaves its field
 * at null or zero. Two package-private constructors build the outgoing form from a stored Food or
 * Meal, and FoodItemEntry and MealEntry call them when turning tracked items into entries. Flags
 * are held as strings: the constructors turn booleans into "true" or "false" with String.valueOf,
 * and the getters return that text unparsed, so callers compare or parse it themselves.
 */
package com.belvarex.mobile.net.model;

import com.belvarex.mobile.db.model.Food;
import com.belvarex.mobile.db.model.Meal;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The item of a food or meal entry (&lt;FoodItem type="Food"&gt; or type="Meal"). The flags are
 * the text the service sends, "true"/"false".
 */
@Root(name = "FoodItem", strict = false)
public class FoodItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(required = false)
    private long Id;

    @Element(required = false)
    private String Name;

    @Element(required = false)
    private String WWIFoodName;

    @Element(required = false)
    private String BrandName;

    @Element(required = false)
    private String Manufacturer;

    @Element(required = false)
    private String ProductLine;

    @Element(required = false)
    private String ItemDescription;

    /**
     * Both constructors fill this from the source points. PointsValuePV2 below is only set by
     * parsing or by setPointsValuePV2.
     */
    @Element(required = false)
    private PointsValue PointsValue;

    @Element(required = false)
    private PointsValue PointsValuePV2;

    /**
     * Both constructors set this to "true" whatever the source object holds, while parsed items
     * keep the text the service sent.
     */
    @Element(required = false)
    private String IsPV2Converted;

    @Element(required = false)
    private String IsCore;

    @Element(required = false)
    private String HasSetPoints;

    @Element(required = false)
    private String IsRestaurantFood;

    @Element(required = false)
    private String IsObsolete;

    @Element(required = false)
    private String IsZeroPoint;

    @Element(required = false)
    private String IsExpress;

    @Element(required = false)
    private String IsMemberFood;

    @Element(required = false)
    private String HasImage;

    @Element(required = false)
    private int SatisfactionIndicator;

    @Element(required = false)
    private int FoodSource;

    @Element(required = false)
    private long ItemSeq;

    @Element(required = false)
    private Portion DefaultPortion;

    /**
     * The list is not inline, so the portions sit inside a wrapping Portions element, one Portion
     * child each. The field stays null when the reply has none.
     */
    @ElementList(entry = "Portion", required = false)
    private List<Portion> Portions;

    public FoodItem() {
    }

    /**
     * Copies a stored food for sending. Manufacturer, ProductLine, ItemDescription,
     * PointsValuePV2, HasImage, DefaultPortion and Portions are not filled and stay null, so
     * Simple XML leaves them out of the written XML. Each boolean getter of the food becomes
     * "true" or "false" text.
     */
    FoodItem(Food food) {
        Id = food.getId();
        Name = food.getName();
        WWIFoodName = food.getWwFoodItemName();
        BrandName = food.getBrandName();
        PointsValue = new PointsValue(food.getPoints());
        IsPV2Converted = "true";
        IsCore = String.valueOf(food.isCore());
        HasSetPoints = String.valueOf(food.isSetPoints());
        IsRestaurantFood = String.valueOf(food.isRestaurant());
        IsObsolete = String.valueOf(food.isObsolete());
        IsZeroPoint = String.valueOf(food.isZeroPoint());
        IsExpress = String.valueOf(food.isExpress());
        IsMemberFood = String.valueOf(food.isMemberFood());
        SatisfactionIndicator = food.getSatisfactionIndicator();
        FoodSource = food.getFoodSource();
        ItemSeq = food.getSequenceId();
    }

    /**
     * Copies a meal as the item of a MealEntry. IsCore is taken as text straight from
     * getIsCoreProxy instead of being built from a boolean. FoodSource stays 0, and WWIFoodName,
     * BrandName, HasSetPoints, IsRestaurantFood and IsZeroPoint stay null, so they are not
     * written.
     */
    FoodItem(Meal meal) {
        Id = meal.getId();
        Name = meal.getName();
        PointsValue = new PointsValue(meal.getPoints());
        IsPV2Converted = "true";
        IsCore = meal.getIsCoreProxy();
        IsObsolete = String.valueOf(meal.isObsolete());
        IsExpress = String.valueOf(meal.isExpress());
        IsMemberFood = String.valueOf(meal.isMemberFood());
        SatisfactionIndicator = meal.getSatisfactionIndicator();
        ItemSeq = meal.getSequence();
    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        this.Id = id;
    }

    public String getName() {
        return Name;
    }

    public String getWWIFoodName() {
        return WWIFoodName;
    }

    public String getBrandName() {
        return BrandName;
    }

    public String getManufacturer() {
        return Manufacturer;
    }

    public String getProductLine() {
        return ProductLine;
    }

    public String getItemDescription() {
        return ItemDescription;
    }

    public PointsValue getPointsValue() {
        return PointsValue;
    }

    public void setPointsValue(PointsValue pointsValue) {
        this.PointsValue = pointsValue;
    }

    public PointsValue getPointsValuePV2() {
        return PointsValuePV2;
    }

    public void setPointsValuePV2(PointsValue pointsValuePV2) {
        this.PointsValuePV2 = pointsValuePV2;
    }

    public String getIsPV2Converted() {
        return IsPV2Converted;
    }

    public String getIsCore() {
        return IsCore;
    }

    public String getHasSetPoints() {
        return HasSetPoints;
    }

    public String getIsRestaurantFood() {
        return IsRestaurantFood;
    }

    public String getIsObsolete() {
        return IsObsolete;
    }

    public String getIsZeroPoint() {
        return IsZeroPoint;
    }

    public String getIsExpress() {
        return IsExpress;
    }

    public String getIsMemberFood() {
        return IsMemberFood;
    }

    public String getHasImage() {
        return HasImage;
    }

    public int getSatisfactionIndicator() {
        return SatisfactionIndicator;
    }

    public int getFoodSource() {
        return FoodSource;
    }

    public long getItemSeq() {
        return ItemSeq;
    }

    public Portion getDefaultPortion() {
        return DefaultPortion;
    }

    /**
     * Returns the parsed list itself, or null when the reply had no Portions element.
     */
    public List<Portion> getPortions() {
        return Portions;
    }
}
