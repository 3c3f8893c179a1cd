/*
 * Declares the tracked-records DAO for TrackedActivity, with no added methods.
 */
package com.belvarex.mobile.db.dao;

import com.belvarex.mobile.db.model.TrackedActivity;

public interface TrackedActivityDao extends BaseTrackedDao<TrackedActivity> {
}
