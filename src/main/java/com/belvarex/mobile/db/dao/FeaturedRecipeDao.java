/*
 * Declares a FeaturedRecipe DAO with a lookup and a local-existence check, both keyed by recipe
 * id.
 */
package com.belvarex.mobile.db.dao;

import com.j256.ormlite.dao.Dao;
import com.belvarex.mobile.db.model.FeaturedRecipe;

public interface FeaturedRecipeDao extends Dao<FeaturedRecipe, Long> {
    FeaturedRecipe get(long recipeId);

    boolean isLocal(long recipeId);
}
