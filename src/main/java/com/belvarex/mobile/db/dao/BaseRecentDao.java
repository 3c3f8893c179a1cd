/*
 * Declares a single check for whether a given record counts as recent.
 */
package com.belvarex.mobile.db.dao;

import com.j256.ormlite.dao.Dao;

public interface BaseRecentDao<T> extends Dao<T, Long> {
    boolean isRecent(long itemId);
}
