/*
 * Declares the tracked-records DAO for TrackedRecipe, with no added methods.
 */
package com.belvarex.mobile.db.dao;

import com.belvarex.mobile.db.model.TrackedRecipe;

public interface TrackedRecipeDao extends BaseTrackedDao<TrackedRecipe> {
}
