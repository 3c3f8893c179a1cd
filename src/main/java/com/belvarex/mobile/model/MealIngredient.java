/*
 * One meal ingredient: either a food with a portion, or a recipe, together with a number of
 * servings.
 */
package com.belvarex.mobile.model;

public class MealIngredient {

    private long foodId;
    private long portionId;
    private long recipeId;
    private float servings;

    /**
     * The recipe id stays 0 for a food ingredient.
     */
    public MealIngredient(long foodId, long portionId, final float servings) {
        this.foodId = foodId;
        this.portionId = portionId;
        this.servings = servings;
    }

    /**
     * The food and portion ids stay 0 for a recipe ingredient.
     */
    public MealIngredient(long recipeId, final float servings) {
        this.recipeId = recipeId;
        this.servings = servings;
    }

    public long getFoodId() {
        return foodId;
    }

    public long getRecipeId() {
        return recipeId;
    }

    public float getServings() {
        return servings;
    }

    public long getPortionId() {
        return portionId;
    }

}
