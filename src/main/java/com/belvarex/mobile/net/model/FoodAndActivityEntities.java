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
        Entities e = FoodAndActivityEntities;
        if (item instanceof TrackedFood) {
            e.FoodItemEntry = add(e.FoodItemEntry, new FoodItemEntry((TrackedFood) item, dirtyState));
        } else if (item instanceof TrackedMeal) {
            e.MealEntry = add(e.MealEntry, new MealEntry((TrackedMeal) item, dirtyState));
        } else if (item instanceof TrackedRecipe) {
            e.RecipeEntry = add(e.RecipeEntry, new RecipeEntry((TrackedRecipe) item, dirtyState));
        } else if (item instanceof TrackedActivity) {
            e.ActivityEntry = add(e.ActivityEntry, new ActivityEntry((TrackedActivity) item, dirtyState));
        }
    }

    /**
     * A kind without entries stays null, so it is left out of the JSON.
     */
    private static <T> List<T> add(List<T> list, T entry) {
        List<T> result = list != null ? list : new ArrayList<T>();
        result.add(entry);
        return result;
    }

    public static class Entities implements Serializable {

        private static final long serialVersionUID = 1L;

        public List<FoodItemEntry> FoodItemEntry;
        public List<MealEntry> MealEntry;
        public List<RecipeEntry> RecipeEntry;
        public List<ActivityEntry> ActivityEntry;
    }
}
