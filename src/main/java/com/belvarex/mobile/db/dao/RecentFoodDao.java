/*
 * Declares the recent-records DAO for RecentFood, with no added methods.
 */
package com.belvarex.mobile.db.dao;

import com.belvarex.mobile.db.model.RecentFood;

public interface RecentFoodDao extends BaseRecentDao<RecentFood> {
}
