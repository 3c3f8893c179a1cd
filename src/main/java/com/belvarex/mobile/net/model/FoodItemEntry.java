/*
 * Represents one tracked food as the XML entry exchanged with the service: the day, time of day,
 * servings, the item and the chosen portion. The public constructor builds an outgoing entry from
 * a TrackedFood. It nests a FoodItem made from the tracked food's Food, a Portion carrying only
 * the portion id, and the tracked points, all stamped with the given dirty-state number. MealEntry
 * calls that constructor for each food inside a meal, so changes here also change how meal items
 * are sent.
 */
package com.belvarex.mobile.net.model;

import com.belvarex.mobile.Globals;
import com.belvarex.mobile.db.model.TrackedFood;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A food on a tracker day, a favourite or a recently added list, or an ingredient of a meal or
 * recipe. ServingSize is the portion chosen.
 */
@Root(name = "FoodItemEntry", strict = false)
public class FoodItemEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 1 add, 2 update, 3 delete.
     */
    @Element(required = false)
    private int DirtyState;

    @Element(required = false)
    private String RecordDate;

    @Element(required = false)
    private int TimeDay;

    @Element(required = false)
    private float ServingCount;

    @Element(required = false)
    private long SequenceId;

    @Element(required = false)
    private FoodItem FoodItem;

    @Element(required = false)
    private Portion ServingSize;

    @Element(required = false)
    private PointsValue PointsValue;

    public FoodItemEntry() {
    }

    /**
     * The entry of a tracked food, for example to store it as a favourite.
     */
    public FoodItemEntry(TrackedFood trackedFood, Globals.DirtyState dirtyState) {
        // The number from getValue is stored, not the enum, so the XML carries a plain integer.
        DirtyState = dirtyState.getValue();
        RecordDate = trackedFood.getRecordDate();
        TimeDay = trackedFood.getTimeOfDay();
        ServingCount = trackedFood.getServings();
        SequenceId = trackedFood.getSequenceId();
        FoodItem = new FoodItem(trackedFood.getFood());
        // Only the id is set on this Portion, so the written ServingSize carries that id with
        // every float at 0, the flag false and the strings left out.
        ServingSize = new Portion(trackedFood.getPortionId());
        PointsValue = new PointsValue(trackedFood.getPoints());
    }

    public int getDirtyState() {
        return DirtyState;
    }

    public void setDirtyState(int dirtyState) {
        this.DirtyState = dirtyState;
    }

    public String getRecordDate() {
        return RecordDate;
    }

    public void setRecordDate(String recordDate) {
        this.RecordDate = recordDate;
    }

    public int getTimeDay() {
        return TimeDay;
    }

    public void setTimeDay(int timeDay) {
        this.TimeDay = timeDay;
    }

    public float getServingCount() {
        return ServingCount;
    }

    public void setServingCount(float servingCount) {
        this.ServingCount = servingCount;
    }

    public long getSequenceId() {
        return SequenceId;
    }

    public void setSequenceId(long sequenceId) {
        this.SequenceId = sequenceId;
    }

    public FoodItem getFoodItem() {
        return FoodItem;
    }

    public void setFoodItem(FoodItem foodItem) {
        this.FoodItem = foodItem;
    }

    /**
     * The getter name differs from the field, whose name keeps the XML element ServingSize.
     */
    public Portion getSelectedPortion() {
        return ServingSize;
    }

    public PointsValue getPointsValue() {
        return PointsValue;
    }

    public void setPointsValue(PointsValue pointsValue) {
        this.PointsValue = pointsValue;
    }
}
