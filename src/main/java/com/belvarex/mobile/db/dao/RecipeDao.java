/*
 * Declares the item DAO for Recipe records, with no added methods.
 */
package com.belvarex.mobile.db.dao;

import com.belvarex.mobile.db.model.Recipe;

public interface RecipeDao extends BaseItemDao<Recipe> {
}
