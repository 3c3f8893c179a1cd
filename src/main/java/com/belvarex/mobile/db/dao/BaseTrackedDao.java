/*
 * Declares lookups of tracked records by id, by date, or by item, date and time of day, with
 * shortcuts for today.
 */
package com.belvarex.mobile.db.dao;

import com.j256.ormlite.dao.Dao;

import java.util.List;

public interface BaseTrackedDao<T> extends Dao<T, Long> {
    T get(long recordId);

    List<T> getFor(String shortDate);

    T getFor(long itemId, String date, int timeOfDay);

    T getForToday(long itemId, int timeOfDay);

    boolean isTracked(long itemId, String shortDate, int timeOfDay);

    boolean isTrackedToday(long itemId, int timeOfDay);
}
