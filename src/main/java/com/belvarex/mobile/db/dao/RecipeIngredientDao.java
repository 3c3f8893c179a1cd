/*
 * Declares a RecipeIngredient DAO with a local check keyed by recipe id and ingredient position.
 */
package com.belvarex.mobile.db.dao;

import com.j256.ormlite.dao.Dao;
import com.belvarex.mobile.db.model.RecipeIngredient;

public interface RecipeIngredientDao extends Dao<RecipeIngredient, Long> {
    boolean isLocal(long recipeId, int ingredientPosition);
}
