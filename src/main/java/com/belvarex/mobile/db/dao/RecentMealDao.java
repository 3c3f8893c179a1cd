/*
 * Declares the recent-records DAO for RecentMeal, with no added methods.
 */
package com.belvarex.mobile.db.dao;

import com.belvarex.mobile.db.model.RecentMeal;

public interface RecentMealDao extends BaseRecentDao<RecentMeal> {
}
