/*
 * Represents one tracked recipe as the XML entry exchanged with the service. Its item is a
 * RecipeItem written under the element name FoodItem, and its ingredients arrive as FoodItemEntry
 * children of RecipeEntryItems. The public constructor builds an outgoing entry from a
 * TrackedRecipe, and MealEntry calls it for each recipe inside a meal.
 */
package com.belvarex.mobile.net.model;

import com.belvarex.mobile.Globals;
import com.belvarex.mobile.db.model.TrackedRecipe;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A recipe on a tracker day, a favourite or a recently added list, with its ingredients.
 */
@Root(name = "RecipeEntry", strict = false)
public class RecipeEntry implements Serializable {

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

    /**
     * The field is named FoodItem to match the element the service uses for the item of each entry
     * type, although its type is RecipeItem.
     */
    @Element(required = false)
    private RecipeItem FoodItem;

    @Element(required = false)
    private PointsValue PointsValue;

    @Element(required = false)
    private RecipeEntryItems RecipeEntryItems;

    public RecipeEntry() {
    }

    /**
     * The entry of a tracked recipe, for example to store it as a favourite.
     */
    public RecipeEntry(TrackedRecipe trackedRecipe, Globals.DirtyState dirtyState) {
        // The constructor fills neither SequenceId nor RecipeEntryItems: SequenceId stays 0 until
        // setSequenceId is called, and the null ingredients element is left out of the written
        // XML.
        DirtyState = dirtyState.getValue();
        RecordDate = trackedRecipe.getRecordDate();
        TimeDay = trackedRecipe.getTimeOfDay();
        ServingCount = trackedRecipe.getServings();
        FoodItem = new RecipeItem(trackedRecipe.getRecipe());
        PointsValue = new PointsValue(trackedRecipe.getPoints());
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

    public void setSequenceId(long sequenceId) {
        this.SequenceId = sequenceId;
    }

    public RecipeItem getFoodItem() {
        return FoodItem;
    }

    public PointsValue getPointsValue() {
        return PointsValue;
    }

    public RecipeEntryItems getRecipeEntryItems() {
        return RecipeEntryItems;
    }

    /**
     * The ingredients of the recipe.
     */
    @Root(strict = false)
    public static class RecipeEntryItems implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The list is inline, so the ingredient entries sit directly inside RecipeEntryItems; it
         * stays null when none were sent.
         */
        @ElementList(inline = true, entry = "FoodItemEntry", required = false)
        private List<FoodItemEntry> FoodItemEntry;

        public List<FoodItemEntry> getItems() {
            return FoodItemEntry;
        }
    }
}
