/*
 * Represents one tracked meal as the XML entry sent to or read from the service, with its note,
 * points, no-count points and the foods and recipes it contains. Building one from a TrackedMeal
 * first copies the tracking fields and wraps the Meal in a FoodItem. It then rebuilds every valid
 * meal item as a nested FoodItemEntry or RecipeEntry through temporary TrackedFood or
 * TrackedRecipe objects, so nested entries pass through the same constructors as standalone ones.
 * Parsed entries are read through the getters only.
 */
package com.belvarex.mobile.net.model;

import com.belvarex.mobile.Globals;
import com.belvarex.mobile.db.model.Meal;
import com.belvarex.mobile.db.model.MealItem;
import com.belvarex.mobile.db.model.TrackedFood;
import com.belvarex.mobile.db.model.TrackedMeal;
import com.belvarex.mobile.db.model.TrackedRecipe;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A meal on a tracker day, a favourite or a recently added list. NoCountPointsValue holds the
 * points that count even in simply filling mode.
 */
@Root(name = "MealEntry", strict = false)
public class MealEntry implements Serializable {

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
    private String Note;

    @Element(required = false)
    private FoodItem FoodItem;

    @Element(required = false)
    private PointsValue PointsValue;

    @Element(required = false)
    private PointsValue NoCountPointsValue;

    @Element(required = false)
    private MealEntryItems MealEntryItems;

    public MealEntry() {
    }

    /**
     * The entry of a tracked meal, for example to store it as a favourite.
     */
    public MealEntry(TrackedMeal trackedMeal, Globals.DirtyState dirtyState) {
        // Passes trackedMeal.getMeal() as the meal, so the note, the item fields and the no-count
        // points come from that attached meal.
        this(trackedMeal, trackedMeal.getMeal(), dirtyState);
    }

    /**
     * The entry of a meal tracked before it is stored, such as a new photo meal.
     */
    public MealEntry(TrackedMeal trackedMeal, Meal meal, Globals.DirtyState dirtyState) {
        DirtyState = dirtyState.getValue();
        RecordDate = trackedMeal.getRecordDate();
        TimeDay = trackedMeal.getTimeOfDay();
        ServingCount = trackedMeal.getServings();
        SequenceId = trackedMeal.getSequenceId();
        // The note is taken from the meal, not from the tracked meal.
        Note = meal.getNote();
        FoodItem = new FoodItem(meal);
        PointsValue = new PointsValue(trackedMeal.getPoints());
        NoCountPointsValue = new PointsValue(meal.getNoCountPoints());
        // Each item as the settracker-meal template sends it: its quantity, portion and points, at the meal's date
        // and time of day.
        MealEntryItems = new MealEntryItems();
        // Both lists are created even when no item qualifies, so a built entry never has null item
        // lists.
        MealEntryItems.FoodItemEntry = new ArrayList<FoodItemEntry>();
        MealEntryItems.RecipeEntry = new ArrayList<RecipeEntry>();
        // TimeDay and RecordDate must be assigned above before this loop, because each item copies
        // them from these fields.
        for (MealItem item : trackedMeal.getMealItems()) {
            // The food check comes first, so an item passing both checks is sent as a food, and an
            // item passing neither is dropped.
            if (item.isFoodValid()) {
                TrackedFood food = new TrackedFood();
                food.setItemId(item.getFood().getId());
                food.setPortionId(item.getPortionId());
                food.setServings(item.getQuantity());
                food.setTimeOfDay(TimeDay);
                food.setRecordDate(RecordDate);
                // The nested entry gets the item's own points as the meal item holds them.
                food.setPoints(item.getPoints());
                // Each nested entry carries the same dirty-state number as the meal itself.
                MealEntryItems.FoodItemEntry.add(new FoodItemEntry(food, dirtyState));
            } else if (item.isRecipeValid()) {
                // A recipe item carries no portion, only its quantity as servings, the time, the
                // date and the points.
                TrackedRecipe recipe = new TrackedRecipe();
                recipe.setItemId(item.getRecipe().getId());
                recipe.setServings(item.getQuantity());
                recipe.setTimeOfDay(TimeDay);
                recipe.setRecordDate(RecordDate);
                recipe.setPoints(item.getPoints());
                MealEntryItems.RecipeEntry.add(new RecipeEntry(recipe, dirtyState));
            }
        }
    }

    public int getDirtyState() {
        return DirtyState;
    }

    public String getRecordDate() {
        return RecordDate;
    }

    public int getTimeDay() {
        return TimeDay;
    }

    public float getServingCount() {
        return ServingCount;
    }

    public long getSequenceId() {
        return SequenceId;
    }

    public String getNote() {
        return Note;
    }

    public FoodItem getFoodItem() {
        return FoodItem;
    }

    public PointsValue getPointsValue() {
        return PointsValue;
    }

    public PointsValue getNoCountPointsValue() {
        return NoCountPointsValue;
    }

    public MealEntryItems getMealEntryItems() {
        return MealEntryItems;
    }
}
