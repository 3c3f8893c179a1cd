package com.belvarex.mobile.net.model;

import com.belvarex.mobile.Globals;
import com.belvarex.mobile.db.model.MultiAddItem;
import com.belvarex.mobile.db.model.TrackedActivity;
import com.belvarex.mobile.db.model.TrackedFood;
import com.belvarex.mobile.db.model.TrackedMeal;
import com.belvarex.mobile.db.model.TrackedRecipe;
import com.belvarex.mobile.model.CardItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The SetTrackerEntries request: the cards to track, as JSON. A card whose item is already
 * tracked is sent as a delete of the tracked item followed by an add of the edited one.
 */
public class FoodAndActivityEntities extends XmlHeaderedJsonModel {

    private static final long serialVersionUID = 1L;

    public Entities FoodAndActivityEntities = new Entities();

    public FoodAndActivityEntities(List<CardItem> items) {
        header = new XmlHeader();
        for (CardItem item : items) {
            if (item.getOriginalItem().isAlreadyTracked()) {
                add(item.getOriginalItem(), Globals.DirtyState.DELETE);
            }
            add(item.getModifiedItem(), Globals.DirtyState.ADD);
        }
    }

    private void add(MultiAddItem item, Globals.DirtyState dirtyState) {
        if (item instanceof TrackedFood) {
            FoodAndActivityEntities.FoodItemEntry.add(new FoodItemEntry((TrackedFood) item, dirtyState));
        } else if (item instanceof TrackedMeal) {
            FoodAndActivityEntities.MealEntry.add(new MealEntry((TrackedMeal) item, dirtyState));
        } else if (item instanceof TrackedRecipe) {
            FoodAndActivityEntities.RecipeEntry.add(new RecipeEntry((TrackedRecipe) item, dirtyState));
        } else if (item instanceof TrackedActivity) {
            FoodAndActivityEntities.ActivityEntry.add(new ActivityEntry((TrackedActivity) item, dirtyState));
        }
    }

    public static class Entities implements Serializable {

        private static final long serialVersionUID = 1L;

        public List<FoodItemEntry> FoodItemEntry = new ArrayList<FoodItemEntry>();
        public List<MealEntry> MealEntry = new ArrayList<MealEntry>();
        public List<RecipeEntry> RecipeEntry = new ArrayList<RecipeEntry>();
        public List<ActivityEntry> ActivityEntry = new ArrayList<ActivityEntry>();
    }
}
