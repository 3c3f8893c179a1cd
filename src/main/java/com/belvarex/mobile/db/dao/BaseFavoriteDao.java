/*
 * Declares favorite lookups by item id, a delete, and cursors that list favorites, optionally
 * narrowed by a search term.
 */
package com.belvarex.mobile.db.dao;

import android.database.Cursor;

import com.j256.ormlite.dao.Dao;

public interface BaseFavoriteDao<T> extends Dao<T, Long> {
    T getFor(long itemId);

    boolean isFavorite(long itemId);

    boolean isMember(long itemId);

    void delete(long itemId);

    Cursor getFavoritesCursor();

    Cursor getFavoritesCursor(String term);
}
