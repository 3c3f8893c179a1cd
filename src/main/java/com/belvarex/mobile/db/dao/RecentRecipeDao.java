/*
 * Declares the recent-records DAO for RecentRecipe, with no added methods.
 */
package com.belvarex.mobile.db.dao;

import com.belvarex.mobile.db.model.RecentRecipe;

public interface RecentRecipeDao extends BaseRecentDao<RecentRecipe> {
}
