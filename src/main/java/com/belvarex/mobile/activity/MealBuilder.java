package com.belvarex.mobile.activity;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.MealItem;
import com.belvarex.mobile.model.MealIngredient;
import com.belvarex.mobile.model.MealIngredients;

/**
 * Holds the meal being built while the user picks its items on other screens.
 * <p/>
 * The items are kept as MealIngredients in the application state under "ingredient", where the
 * photo meal screen picks them up (and clears them) when it comes back to the front.
 */
public final class MealBuilder {

    /**
     * The application state key of the collected ingredients.
     */
    private static final String INGREDIENTS_KEY = "ingredient";

    private MealBuilder() {
    }

    /**
     * Add an item to the meal being built: a recipe with its servings, or a food with its portion
     * and servings.
     */
    public static void addMealItem(MealItem mealItem) {
        MealIngredient ingredient;
        if (mealItem.getRecipe() != null) {
            ingredient = new MealIngredient(mealItem.getRecipe().getId(), mealItem.getQuantity());
        } else {
            ingredient = new MealIngredient(mealItem.getFood().getId(), mealItem.getPortionId(), mealItem.getQuantity());
        }

        MealIngredients ingredients = (MealIngredients) WWApplication.getState().get(INGREDIENTS_KEY);
        if (ingredients == null) {
            ingredients = new MealIngredients(ingredient);
        } else {
            ingredients.add(ingredient);
        }
        WWApplication.getState().set(INGREDIENTS_KEY, ingredients);
    }

    /**
     * Drop the items collected so far, e.g. when the user leaves for another part of the app.
     */
    public static void clearState() {
        WWApplication.getState().set(INGREDIENTS_KEY, null);
    }
}
