/*
 * Declares the DAO for Activity records, inheriting the item lookups of BaseItemDao.
 */
package com.belvarex.mobile.db.dao;

import com.belvarex.mobile.db.model.Activity;

public interface ActivityDao extends BaseItemDao<Activity> {
}
