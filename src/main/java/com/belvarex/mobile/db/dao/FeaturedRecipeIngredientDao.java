/*
 * Declares a FeaturedRecipeIngredient DAO with a local check keyed by recipe id and ingredient
 * position.
 */
package com.belvarex.mobile.db.dao;

import com.j256.ormlite.dao.Dao;
import com.belvarex.mobile.db.model.FeaturedRecipeIngredient;

public interface FeaturedRecipeIngredientDao extends Dao<FeaturedRecipeIngredient, Long> {
    boolean isLocal(long recipeId, int ingredientPosition);
}
