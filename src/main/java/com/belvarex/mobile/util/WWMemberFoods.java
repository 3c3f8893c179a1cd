/*
 * Deletes a member-created recipe, meal or food on the server and, only after the server reports
 * success, flags the matching local row as obsolete. deleteMemberFoods works out the kind from the
 * local DAOs, calls the matching service, and passes the same type value to setLocalObsolete. Any
 * exception, including one from the local update, is logged and turned into false.
 */
package com.belvarex.mobile.util;

import android.content.ContentValues;
import android.content.Context;
import android.util.Pair;

import com.dratanex.util.LogIt;
import com.dratanex.util.MapBuilder;
import com.belvarex.mobile.ModelType;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.net.call.FoodServiceCall;
import com.belvarex.mobile.net.call.MealServiceCall;
import com.belvarex.mobile.net.call.RecipeServiceCall;

import java.util.Map;

public class WWMemberFoods {

    public static boolean deleteMemberFoods(Context context, long modelId) {
        boolean success = false;
        int type;
        // The order decides the kind. An id the recipe DAO claims is treated as a recipe, then the
        // meal DAO is asked, and an id neither claims is deleted as a food.
        if (WWApplication.getDatabase().getRecipeDao().isMember(modelId)) {
            type = ModelType.RECIPE.value();
        } else if (WWApplication.getDatabase().getMealDao().isMember(modelId)) {
            type = ModelType.MEAL.value();
        } else {
            type = ModelType.FOOD.value();
        }

        try {
            switch (ModelType.getEnum(type)) {
                case FOOD:
                    FoodServiceCall foodCall = new FoodServiceCall(context);
                    success = foodCall.deleteMemberFood(modelId);
                    break;
                case MEAL:
                    MealServiceCall mealCall = new MealServiceCall(context, modelId);
                    success = mealCall.deleteMemberMeal();
                    break;
                case RECIPE:
                    RecipeServiceCall recipeCall = new RecipeServiceCall(context, modelId);
                    success = recipeCall.deleteMemberRecipe();
                    break;
                default:
                    success = false;
            }
            // The obsolete flag is set only after the server delete succeeds, so a failed delete
            // leaves the local row's flag as it was.
            if (success) {
                setLocalObsolete(modelId, type);
            }

        } catch (Exception ex) {
            LogIt.e(WWMemberFoods.class, ex);
            success = false;
        }

        return success;
    }

    public static void setLocalObsolete(long modelId, int type) {
        // Maps each type value to its table and id column. A type outside these three gets a null
        // pair, which throws a NullPointerException when the update is built.
        Map<Integer, Pair<String, String>> tableMap = new MapBuilder<Integer, Pair<String, String>>()
                .put(ModelType.FOOD.value(), Pair.create("food_item", "food_item_id"))
                .put(ModelType.MEAL.value(), Pair.create("meal", "meal_id"))
                .put(ModelType.RECIPE.value(), Pair.create("recipe", "recipe_id"))
                .toMap();
        String[] mealArgs = {String.valueOf(modelId)};
        ContentValues values = new ContentValues();
        values.put("obsolete_flag", "Y");
        Pair<String, String> tableAndColPair = tableMap.get(type);
        // Sets obsolete_flag to 'Y' on the row whose id column equals modelId. The id is passed as
        // a bound ? argument.
        WWApplication.getDatabase().update(tableAndColPair.first, values, tableAndColPair.second + " = ?", mealArgs);
    }
}
