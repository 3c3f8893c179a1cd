/*
 * Converts XML strings, or entries already parsed by the network layer, into database rows for
 * activities, foods, recipes and meals. It then records each item as a favorite, recent or tracked
 * row according to the given Type. The String overloads parse with one shared Simple XML Persister
 * and pass the result to the entry overloads. Each entry overload first finds or stores the base
 * item, then writes the list row that points at it. Every write runs between beginTransaction and
 * endTransaction on WWApplication.getDatabase(), and transactionSuccess is called only after the
 * last write, so an exception skips it.
 */
package com.belvarex.mobile.db;

import android.content.Context;

import com.dratanex.util.StringUtil;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.MealItemDao;
import com.belvarex.mobile.db.dao.PortionDao;
import com.belvarex.mobile.db.dao.RecipeIngredientDao;
import com.belvarex.mobile.db.dao.RecipeInstructionDao;
import com.belvarex.mobile.db.model.Activity;
import com.belvarex.mobile.db.model.FavoriteActivity;
import com.belvarex.mobile.db.model.FavoriteFood;
import com.belvarex.mobile.db.model.FavoriteMeal;
import com.belvarex.mobile.db.model.FavoriteRecipe;
import com.belvarex.mobile.db.model.Food;
import com.belvarex.mobile.db.model.Meal;
import com.belvarex.mobile.db.model.MealItem;
import com.belvarex.mobile.db.model.RecentActivity;
import com.belvarex.mobile.db.model.RecentFood;
import com.belvarex.mobile.db.model.RecentMeal;
import com.belvarex.mobile.db.model.RecentRecipe;
import com.belvarex.mobile.db.model.Recipe;
import com.belvarex.mobile.db.model.RecipeIngredient;
import com.belvarex.mobile.db.model.RecipeInstruction;
import com.belvarex.mobile.db.model.TrackedActivity;
import com.belvarex.mobile.db.model.TrackedFood;
import com.belvarex.mobile.db.model.TrackedMeal;
import com.belvarex.mobile.db.model.TrackedMealItem;
import com.belvarex.mobile.db.model.TrackedRecipe;
import com.belvarex.mobile.net.WWDateFormatTransformer;
import com.belvarex.mobile.net.model.ActivityEntry;
import com.belvarex.mobile.net.model.FoodItemEntry;
import com.belvarex.mobile.net.model.MealEntry;
import com.belvarex.mobile.net.model.MealEntryItems;
import com.belvarex.mobile.net.model.Portion;
import com.belvarex.mobile.net.model.RecipeEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;

public class ModelFactory {
    /**
     * Built once in the constructor and shared by every String overload; its matcher sends every
     * Date field through WWDateFormatTransformer.
     */
    private final Serializer deserializer;

    public ModelFactory(Context context) {
        this.deserializer = buildDeserializer(context);
    }

    /**
     * Build and configure a deserializer
     *
     * @param context the current context is needed to register some transformers
     * @return a configured Simple XML deserializer
     */
    private Serializer buildDeserializer(Context context) {
        // Binding Date here makes the Persister built from this matcher convert date text with the
        // app's transformer.
        RegistryMatcher matcher = new RegistryMatcher();
        // register the date transformer
        matcher.bind(Date.class, new WWDateFormatTransformer(context));

        return new Persister(matcher);
    }

    /**
     * Parses the XML with the shared Persister; a parse failure throws before anything is written.
     */
    public long insertActivity(String activityXml, Type type) throws SQLException, Exception {
        ActivityEntry activityEntry = deserializer.read(ActivityEntry.class, activityXml);
        return insertActivity(activityEntry, type);
    }

    /**
     * Finds or stores the activity and returns its id; express activities and activities with id 0
     * are first looked up by name, so a repeated express activity reuses the stored row instead of
     * creating another.
     */
    public long insertActivity(ActivityEntry activityEntry, Type type) throws SQLException, Exception {
        Activity activity = new Activity(activityEntry.getActivityItem(), WWApplication.getUserState().getUsername());
        // Express activities lose their incoming id, so they always go through the name lookup
        // below.
        if (activity.isExpress()) {
            activity.setId(0);
        }
        if (activity.getId() == 0) {
            // Each ' in the name is doubled before the lookup below and each % is kept as it is,
            // e.g. "50% Tom's walk" becomes "50% Tom''s walk".
            String question = "(%)";
            String replacement = "$1";

            String question2 = "(')";
            String replacement2 = "'$1";
            String name = activity.getName().replaceAll(question, replacement).replaceAll(question2, replacement2);

            // Only rows with a negative exer_id are searched, and the first match replaces the
            // activity built from the entry, including its id.
            Activity result = WWApplication.getDatabase().getActivityDao().queryBuilder().where().eq("exer_name", name).and()
                    .lt("exer_id", 0).queryForFirst();
            if (result != null) {
                activity = result;
            }
        }
        // The name lookup above runs outside the transaction; only the writes are inside it.
        try {
            WWApplication.getDatabase().beginTransaction();
            // A row is created when no match was found (the id is still 0) or the activity is not
            // local; a matched local row is left unchanged.
            if (activity.getId() == 0 || !activity.isLocal()) {
                WWApplication.getDatabase().getActivityDao().create(activity);
            }

            // ITEM and MEAL_ITEM match no case, so for them only the activity itself is stored.
            switch (type) {
				case FAVORITE:
                    FavoriteActivity favoriteActivity = new FavoriteActivity(activityEntry, WWApplication.getUserState().getUsername());
                    // Only when the resolved id is negative is the list row pointed at that id and
                    // given the points from the entry; otherwise it keeps what its constructor
                    // took from the entry.
                    if (activity.getId() < 0) {
                        favoriteActivity.setItemId(activity.getId());
                        favoriteActivity.setPoints(activityEntry.getPointsValue().getValue());
                    }
                    WWApplication.getDatabase().getFavoriteActivityDao().create(favoriteActivity);
                    break;
				case RECENT:
					RecentActivity recentActivity = new RecentActivity(activityEntry, WWApplication.getUserState().getUsername());
					if (activity.getId() < 0) {
						recentActivity.setItemId(activity.getId());
						recentActivity.setPoints(activityEntry.getPointsValue().getValue());
					}
					WWApplication.getDatabase().getRecentActivityDao().create(recentActivity);
					break;
                case TRACK:
                    TrackedActivity trackedActivity = new TrackedActivity(activityEntry, WWApplication.getUserState().getUsername());
                    if (activity.getId() < 0) {
                        trackedActivity.setItemId(activity.getId());
                        trackedActivity.setPoints(activityEntry.getPointsValue().getValue());
                        // The tracked row also copies the activity type, which the favorite and
                        // recent rows do not.
                        trackedActivity.setType(activityEntry.getActivityItem().getActivityType());
                    }
                    WWApplication.getDatabase().getTrackedActivityDao().create(trackedActivity);
                    break;
            }
            WWApplication.getDatabase().transactionSuccess();
        } finally {
            WWApplication.getDatabase().endTransaction();
        }
        // The id of the matched row or of the row just created.
        return activity.getId();
    }

    public long insertFood(String foodItemXml, Type type) throws SQLException, Exception {
        FoodItemEntry foodItemEntry = deserializer.read(FoodItemEntry.class, foodItemXml);
        return insertFood(foodItemEntry, type);
    }

    /**
     * createFood has already ended its own transaction when this one begins, so a failure while
     * writing the list row leaves the stored food and its portions in place.
     */
    public long insertFood(FoodItemEntry foodItemEntry, Type type) throws SQLException, Exception {
        Food food = createFood(foodItemEntry, type);

        try {
            WWApplication.getDatabase().beginTransaction();

            switch (type) {
                case FAVORITE:
                    FavoriteFood favoriteFood = new FavoriteFood(foodItemEntry, WWApplication.getUserState().getUsername());
                    // Same rule as for activities: a negative food id links the list row to that
                    // food and copies the entry's points.
                    if (food.getId() < 0) {
                        favoriteFood.setItemId(food.getId());
                        favoriteFood.setPoints(foodItemEntry.getPointsValue().getValue());
                    }
                    WWApplication.getDatabase().getFavoriteFoodDao().create(favoriteFood);
                    break;
                case RECENT:
                    RecentFood recentFood = new RecentFood(foodItemEntry, WWApplication.getUserState().getUsername());
                    if (food.getId() < 0) {
                        recentFood.setItemId(food.getId());
                        recentFood.setPoints(foodItemEntry.getPointsValue().getValue());
                    }
                    WWApplication.getDatabase().getRecentFoodDao().create(recentFood);
                    break;
                case TRACK:
                    TrackedFood trackedFood = new TrackedFood(foodItemEntry, WWApplication.getUserState().getUsername());
                    if (food.getId() < 0) {
                        trackedFood.setItemId(food.getId());
                        trackedFood.setPoints(foodItemEntry.getPointsValue().getValue());
                    }
                    WWApplication.getDatabase().getTrackedFoodDao().create(trackedFood);
                    break;
            }
            WWApplication.getDatabase().transactionSuccess();
        } finally {
            WWApplication.getDatabase().endTransaction();
        }

        return food.getId();
    }

    /**
     * Stores the food and its portions and returns the stored Food; ITEM also updates a local food
     * and saves its manufacturer, while other types leave an existing local food untouched.
     */
    private Food createFood(FoodItemEntry entry, Type type) throws SQLException {
        Food food = getFoodFromEntry(entry);

        try {
            WWApplication.getDatabase().beginTransaction();

            // New or non-local foods are created; a local food is updated only for ITEM.
            if (food.getId() == 0 || !food.isLocal()) {
                WWApplication.getDatabase().getFoodDao().create(food);
            } else if (type == Type.ITEM) {
                WWApplication.getDatabase().getFoodDao().update(food);
            }

            List<Portion> portions = entry.getFoodItem().getPortions();
            if (portions != null) {
                Portion defaultPortion = entry.getFoodItem().getDefaultPortion();
                for (Portion portion : portions) {
                    // if no default is supplied, choose the first one as default
                    if (defaultPortion == null) {
                        defaultPortion = portion;
                    }
                    // The default flag comes from comparing ids; e.g. portions with ids 5 and 7
                    // and no default given make 5 the default and 7 not.
                    com.belvarex.mobile.db.model.Portion dbPortion = new com.belvarex.mobile.db.model.Portion(food, portion, defaultPortion.getId() == portion.getId());
                    PortionDao portionDao = WWApplication.getDatabase().getPortionDao();
                    // Portions already stored for this food and portion id are skipped, so
                    // createOrUpdate here only creates rows and never changes an existing
                    // portion's default flag.
                    if (portionDao.getPortion(food.getId(), dbPortion.getPortionId()) == null) {
                        portionDao.createOrUpdate(dbPortion);
                    }
                }
            }
            // The manufacturer row is written first and the food is updated again afterwards so
            // the stored food refers to the saved manufacturer; this happens only for ITEM.
            if (food.getManufacturer() != null && type == Type.ITEM) {
                WWApplication.getDatabase().getFoodManufacturerDao().createOrUpdate(food.getManufacturer());
                WWApplication.getDatabase().getFoodDao().update(food);
            }

            WWApplication.getDatabase().transactionSuccess();
        } finally {
            WWApplication.getDatabase().endTransaction();
        }
        return food;
    }

    /**
     * Builds a Food from the entry without writing anything; express foods drop their id and, like
     * foods with id 0, are replaced by a stored match from findExistingExpressFood when one
     * exists.
     */
    private Food getFoodFromEntry(FoodItemEntry entry) throws SQLException {
        Food food = new Food(entry.getFoodItem(), WWApplication.getUserState().getUsername());
        if (food.isExpress()) {
            food.setId(0);
        }
        if (food.getId() == 0) {
            Food result = WWApplication.getDatabase().getFoodDao().findExistingExpressFood(food);
            if (result != null) {
                food = result;
            }
        }
        return food;
    }

    /**
     * Stores a recipe with its instructions and ingredients and returns it; for a local recipe
     * nothing is written unless type is ITEM, and unlike foods and activities there is no lookup
     * of an existing row.
     */
    public Recipe createRecipe(RecipeEntry recipeEntry, ModelFactory.Type type) throws SQLException {
        Recipe recipe = new Recipe(recipeEntry.getFoodItem(), WWApplication.getUserState().getUsername());
        try {
            WWApplication.getDatabase().beginTransaction();

            // recipe details only need to be inserted if the item is not local or when updating the
            // database with recipe details
            boolean loadDetails = !recipe.isLocal() || type == Type.ITEM;

            if (!recipe.isLocal()) {
                WWApplication.getDatabase().getRecipeDao().create(recipe);
            } else if (type == Type.ITEM) {
                WWApplication.getDatabase().getRecipeDao().update(recipe);
            }

            // insert into the instruction dao
            RecipeInstructionDao instructionDao = WWApplication.getDatabase().getRecipeInstructionDao();
            if (loadDetails) {
                // Old instruction rows of this recipe are deleted before the new list is inserted,
                // so reloading details replaces the list instead of adding rows with repeated
                // sequence numbers.
                DeleteBuilder<RecipeInstruction, Long> deleteBuilder = instructionDao.deleteBuilder();
                deleteBuilder.where().eq("recipe_id", recipe.getId());
                deleteBuilder.delete();

                if (recipeEntry.getFoodItem().getInstructions() != null) {
                    // Sequence ids start at 1 because the counter is incremented before use; three
                    // instructions are stored as 1, 2 and 3.
                    int sequenceId = 0;
                    for (String instruction : recipeEntry.getFoodItem().getInstructions()) {
                        sequenceId++;
                        // The check uses the entry's food item id with the sequence number; a
                        // sequence found local is skipped while later ones are still inserted.
                        if (!instructionDao.isLocal(recipeEntry.getFoodItem().getId(), sequenceId)) {
                            instructionDao.create(new RecipeInstruction(recipe, instruction, sequenceId));
                        }
                    }
                }

            }

            // insert into the ingredient dao
            RecipeIngredientDao ingredientDao = WWApplication.getDatabase().getRecipeIngredientDao();
            if (loadDetails) {
                // Ingredients are cleared and rebuilt the same way as the instructions above, with
                // sequence ids again starting at 1.
                DeleteBuilder<RecipeIngredient, Long> deleteBuilder = ingredientDao.deleteBuilder();
                deleteBuilder.where().eq("recipe_id", recipe.getId());
                deleteBuilder.delete();

                // Either the wrapper or its list may be null, and either case leaves the recipe
                // with no ingredients after the delete above.
                if (recipeEntry.getRecipeEntryItems() != null && recipeEntry.getRecipeEntryItems().getItems() != null) {
                    int sequenceId = 0;
                    for (FoodItemEntry ingredient : recipeEntry.getRecipeEntryItems().getItems()) {
                        sequenceId++;
                        // if the current ingredient is not local, insert into the ingredient table
                        if (!ingredientDao.isLocal(recipeEntry.getFoodItem().getId(), sequenceId)) {
                            ingredientDao.create(new RecipeIngredient(recipe, ingredient, sequenceId));
                        }
                    }
                }
            }

            WWApplication.getDatabase().transactionSuccess();
        } finally {
            WWApplication.getDatabase().endTransaction();
        }
        return recipe;
    }

    /**
     * Parses the recipe, then reads the instruction text again from the raw XML and splits each
     * Instructions/String value on its CDATA sections into separate instructions.
     */
    public long insertRecipe(String recipeItemXml, Type type) throws SQLException, Exception {
        RecipeEntry recipeEntry = deserializer.read(RecipeEntry.class, recipeItemXml);

        // A plain substring test on the raw text; any occurrence of "Instructions" starts the
        // second read.
        if (recipeItemXml.contains("Instructions")) {
            String[] instructions = Utils.getXMLElementValues(recipeItemXml, "Instructions", "String");
            List<String> instructionList = new ArrayList<>();
            for (String value : instructions) {
                // Each pass cuts the text up to and including the first "]]>" (its index plus
                // three characters), strips the CDATA wrapper and trims; e.g.
                // "<![CDATA[Mix]]><![CDATA[ Bake ]]>" yields "Mix" then "Bake", and the loop ends
                // once no "<![CDATA[" is left.
                while (value.contains("<![CDATA[")) {
                    int idx = value.indexOf("]]>") + 3;
                    String currentInstruction = value.substring(0, idx);
                    value = value.substring(idx, value.length());
                    currentInstruction = Utils.stripCDATA(currentInstruction).trim();
                    // Sections that are blank after trimming, such as "<![CDATA[ ]]>", are
                    // dropped.
                    if (!StringUtil.isEmpty(currentInstruction)) {
                        instructionList.add(currentInstruction);
                    }
                }
            }
            // The parsed instructions are replaced only when at least one non-empty instruction
            // was found; otherwise the list the Persister read is kept.
            if (!instructionList.isEmpty()) {
                recipeEntry.getFoodItem().setInstructions(instructionList);
            }
        }

        return insertRecipe(recipeEntry, type);
    }

    /**
     * Stores the recipe through createRecipe, then writes the list row in a second transaction;
     * the list row takes everything from the entry and, unlike foods and activities, is never
     * pointed at a local id.
     */
    public long insertRecipe(RecipeEntry recipeEntry, ModelFactory.Type type) throws SQLException, Exception {
        Recipe recipe = createRecipe(recipeEntry, type);
        try {
            WWApplication.getDatabase().beginTransaction();

            switch (type) {
                case FAVORITE:
                    FavoriteRecipe favoriteRecipe = new FavoriteRecipe(recipeEntry, WWApplication.getUserState().getUsername());
                    WWApplication.getDatabase().getFavoriteRecipeDao().create(favoriteRecipe);
                    break;
                case RECENT:
                    RecentRecipe recentRecipe = new RecentRecipe(recipeEntry, WWApplication.getUserState().getUsername());
                    WWApplication.getDatabase().getRecentRecipeDao().create(recentRecipe);
                    break;
                case TRACK:
                    TrackedRecipe trackedRecipe = new TrackedRecipe(recipeEntry, WWApplication.getUserState().getUsername());
                    WWApplication.getDatabase().getTrackedRecipeDao().create(trackedRecipe);
                    break;
            }

            WWApplication.getDatabase().transactionSuccess();
        } finally {
            WWApplication.getDatabase().endTransaction();
        }
        return recipe.getId();
    }

    public long insertMeal(String mealEntryXml, Type type) throws SQLException, Exception {
        MealEntry mealEntry = deserializer.read(MealEntry.class, mealEntryXml);
        return insertMeal(mealEntry, type);
    }

    /**
     * Returns the id of a stored food for a quick-added food, otherwise the id of the meal.
     */
    public long insertMeal(MealEntry mealEntry, ModelFactory.Type type) throws SQLException, Exception {
        // if a food item is a quick added food, it should be inserted as a food
        long id;

        // The item's name is compared with the end of a localized string resource, so the match
        // follows the app's current language resources.
        if (mealEntry.getFoodItem().getName().endsWith(WWApplication.getInstance().getString(R.string.labelquickaddedfood))) {
            // Id 0 sends the item through the express lookup in getFoodFromEntry; the meal's
            // points are copied into both point fields of the item and into the new food entry.
            mealEntry.getFoodItem().setId(0);
            mealEntry.getFoodItem().setPointsValue(mealEntry.getPointsValue());
            mealEntry.getFoodItem().setPointsValuePV2(mealEntry.getPointsValue());
            // The new entry takes its date, time of day, sequence id, serving count and dirty
            // state from the meal entry.
            FoodItemEntry foodEntry = new FoodItemEntry();
            foodEntry.setDirtyState(mealEntry.getDirtyState());
            foodEntry.setFoodItem(mealEntry.getFoodItem());
            foodEntry.setPointsValue(mealEntry.getPointsValue());
            foodEntry.setRecordDate(mealEntry.getRecordDate());
            foodEntry.setSequenceId(mealEntry.getSequenceId());
            foodEntry.setServingCount(mealEntry.getServingCount());
            foodEntry.setTimeDay(mealEntry.getTimeDay());

            id = insertFood(foodEntry, type);
        } else {
            Meal meal = new Meal(mealEntry, WWApplication.getUserState().getUsername());

            MealEntryItems items = mealEntry.getMealEntryItems();
            // if the meal consists of foods only, we can determine the overall satisfaction by looking in the foods
            if (meal.isMemberFood() && items != null && items.FoodItemEntry != null && !items.FoodItemEntry.isEmpty() &&
                    (items.RecipeEntry == null || items.RecipeEntry.isEmpty())) {
                // Starts at 1000 and becomes 1020 at the first food whose indicator differs from
                // 1000; e.g. foods with 1000 and 1000 keep 1000, while 1000 and 1010 give 1020.
                // Meals with recipes or without foods keep what the Meal constructor set.
                int satisfactionIndicator = 1000;
                for (FoodItemEntry foodItemEntry : mealEntry.getMealEntryItems().FoodItemEntry) {
                    if (foodItemEntry.getFoodItem().getSatisfactionIndicator() != 1000) {
                        satisfactionIndicator = 1020;
                        break;
                    }
                }
                meal.setSatisfactionIndicator(satisfactionIndicator);
            }

            try {
                WWApplication.getDatabase().beginTransaction();

                // The meal and its items are written only for a non-local meal; a local meal goes
                // straight to the list row below.
                if (!meal.isLocal()) {
                    WWApplication.getDatabase().getMealDao().create(meal);

                    // Supplies ids for items whose sequence id is 0 and grows only when an item
                    // row is created; e.g. food entries with sequence ids 5 and 0 get 5 and then
                    // 1, while 0 and 0 get 0 and 1.
                    long sequenceCounter = 0L;
                    if (items != null) {
                        MealItemDao dao = WWApplication.getDatabase().getMealItemDao();
                        if (items.FoodItemEntry != null) {
                            for (FoodItemEntry entry : items.FoodItemEntry) {
                                // createFood opens its own begin/end pair inside the transaction
                                // already begun here.
                                Food food = createFood(entry, Type.MEAL_ITEM);
                                // Writing the stored id back onto the entry makes the MealItem
                                // below, and the tracked items later, refer to the stored food.
                                entry.getFoodItem().setId(food.getId());
                                // if sequence id is 0, we get one from the local counter
                                if (entry.getSequenceId() == 0) {
                                    entry.setSequenceId(sequenceCounter);
                                }
                                // Items already local for this meal and sequence id are skipped
                                // and do not advance the counter.
                                if (!dao.isLocal(meal.getId(), entry.getSequenceId())) {
                                    dao.create(new MealItem(meal, entry.getSequenceId(), entry));
                                    sequenceCounter++;
                                }
                            }
                        }

                        if (items.RecipeEntry != null) {
                            for (RecipeEntry recipeEntry : items.RecipeEntry) {
                                // The returned Recipe is not used here; the MealItem below is
                                // built from the recipe entry.
                                createRecipe(recipeEntry, Type.MEAL_ITEM);
                                // if sequence id is 0, we get one from the local counter
                                if (recipeEntry.getSequenceId() == 0) {
                                    recipeEntry.setSequenceId(sequenceCounter);
                                }
                                // Recipes continue the same counter as the foods, so assigned
                                // sequence ids run across both lists.
                                if (!dao.isLocal(meal.getId(), recipeEntry.getSequenceId())) {
                                    dao.create(new MealItem(meal, recipeEntry.getSequenceId(), recipeEntry));
                                    sequenceCounter++;
                                }
                            }
                        }

                    }
                }

                switch (type) {
                    case FAVORITE:
                        FavoriteMeal favoriteMeal = new FavoriteMeal(mealEntry, WWApplication.getUserState().getUsername());
                        WWApplication.getDatabase().getFavoriteMealDao().create(favoriteMeal);

                        break;
                    case RECENT:
                        RecentMeal recentMeal = new RecentMeal(mealEntry, WWApplication.getUserState().getUsername());
                        WWApplication.getDatabase().getRecentMealDao().create(recentMeal);
                        break;
                    case TRACK:
                        TrackedMeal trackedMeal = new TrackedMeal(mealEntry, WWApplication.getUserState().getUsername());
                        WWApplication.getDatabase().getTrackedMealDao().create(trackedMeal);

                        // Tracked meal items are written for every food and recipe entry, whether
                        // or not the meal was local, and with no local check.
                        if (items != null) {
                            String username = WWApplication.getUserState().getUsername();

                            if (items.FoodItemEntry != null) {
                                for (FoodItemEntry entry : items.FoodItemEntry) {
                                    // An entry without a selected portion gets portion id 0.
                                    long portionId = entry.getSelectedPortion() == null ? 0 : entry.getSelectedPortion().getId();
                                    // getFoodFromEntry builds the Food again; for a non-local meal
                                    // the entry already carries the stored food id, while express
                                    // foods are looked up again through findExistingExpressFood.
                                    TrackedMealItem trackedMealItem = new TrackedMealItem(trackedMeal, getFoodFromEntry(entry).getId(), portionId, entry.getServingCount(), username);
                                    WWApplication.getDatabase().getTrackedMealItemDao().create(trackedMealItem);
                                }
                            }

                            if (items.RecipeEntry != null) {
                                for (RecipeEntry entry : items.RecipeEntry) {
                                    // Recipe items always use portion id 0 and the recipe entry's
                                    // own item id.
                                    TrackedMealItem trackedMealItem = new TrackedMealItem(trackedMeal, entry.getFoodItem().getId(), 0, entry.getServingCount(), username);
                                    WWApplication.getDatabase().getTrackedMealItemDao().create(trackedMealItem);
                                }
                            }
                        }

                        break;
                }

                // Covers the meal, its items and the list rows together; the createFood and
                // createRecipe calls above ran their own begin/end pairs inside it.
                WWApplication.getDatabase().transactionSuccess();
            } finally {
                WWApplication.getDatabase().endTransaction();
            }

            // The meal's id is returned even for types that write no list row.
            id = meal.getId();
        }

        return id;
    }

    /**
     * Chooses which list row an insert writes: FAVORITE, RECENT and TRACK each use their own DAO,
     * while ITEM and MEAL_ITEM match no case and store only the base item. ITEM also updates local
     * foods and recipes and saves manufacturers, and insertMeal passes MEAL_ITEM for the foods and
     * recipes inside a meal.
     */
    public static enum Type {
        ITEM,
        MEAL_ITEM,
        FAVORITE,
        RECENT,
        TRACK
    }

}
