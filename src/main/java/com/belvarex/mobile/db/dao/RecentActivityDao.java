/*
 * Declares the recent-records DAO for RecentActivity, with no added methods.
 */
package com.belvarex.mobile.db.dao;

import com.belvarex.mobile.db.model.RecentActivity;

public interface RecentActivityDao extends BaseRecentDao<RecentActivity> {
}
