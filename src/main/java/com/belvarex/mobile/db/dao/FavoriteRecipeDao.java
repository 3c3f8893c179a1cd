/*
 * Declares the favorites DAO for FavoriteRecipe records, with no added methods.
 */
package com.belvarex.mobile.db.dao;

import com.belvarex.mobile.db.model.FavoriteRecipe;

public interface FavoriteRecipeDao extends BaseFavoriteDao<FavoriteRecipe> {
}
