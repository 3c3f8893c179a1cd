/*
 * Declares item lookup by id, local-existence and membership checks, and a cursor over member
 * rows.
 */
package com.belvarex.mobile.db.dao;

import android.database.Cursor;

import com.j256.ormlite.dao.Dao;

public interface BaseItemDao<T> extends Dao<T, Long> {
    T getFor(long recordId);
    boolean isLocal(long itemId);
    boolean isMember(long itemId);
    Cursor getMembersCursor();
}
