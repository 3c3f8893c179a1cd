/*
 * Implements the favorite lookups shared by the favorite DAOs. The queries built here are limited
 * to the current user from WWApplication, and all of them except delete are also limited to rows
 * with ACTIVE status. Subclasses supply the base query for the favorites cursor and the item DAO
 * that membership checks are forwarded to. Query failures are logged and become null, false or a
 * no-op instead of being thrown.
 */
package com.belvarex.mobile.db.dao.impl;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dratanex.util.LogIt;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.BaseFavoriteDao;
import com.belvarex.mobile.db.dao.BaseItemDao;
import com.belvarex.mobile.db.model.BaseRecord;
import com.belvarex.mobile.db.model.ItemModel;
import com.belvarex.mobile.util.StringUtil;

import java.sql.SQLException;

public abstract class BaseFavoriteDaoImpl<T> extends BaseDaoImpl<T, Long> implements BaseFavoriteDao<T> {
    public BaseFavoriteDaoImpl(ConnectionSource source, Class<T> daoClass) throws SQLException {
        super(source, daoClass);
    }

    @Override
    public T getFor(long itemId) {
        T item = null;

        try {
            // Returns the first ACTIVE favorite this user holds for the item, or null when none
            // matches or the query fails; the username is bound through a SelectArg.
            item = queryBuilder().where()
                    .eq("item_id", itemId)
                    .and()
                    .eq("username", new SelectArg(WWApplication.getUserState().getUsername()))
                    .and()
                    .eq("status", BaseRecord.Status.ACTIVE.getKey())
                    .queryForFirst();
        } catch (SQLException e) {
            LogIt.e(this, "isLocal error", e);
        }

        return item;
    }

    @Override
    public boolean isFavorite(long itemId) {
        boolean isLocal = false;

        try {
            // True when at least one ACTIVE row of this user references the item; a failed query
            // yields false.
            isLocal = queryBuilder().where()
                    .eq("item_id", itemId)
                    .and()
                    .eq("username", new SelectArg(WWApplication.getUserState().getUsername()))
                    .and()
                    .eq("status", BaseRecord.Status.ACTIVE.getKey())
                    .countOf() > 0;
        } catch (SQLException e) {
            LogIt.e(this, "isLocal error", e);
        }

        return isLocal;
    }

    @Override
    public boolean isMember(long itemId) {
        // The answer comes from the subclass's item DAO, so it concerns the item table, not this
        // favorites table.
        return getFavoritesItemDao().isMember(itemId);
    }

    @Override
    public void delete(long itemId) {
        try {
            DeleteBuilder<T, Long> builder = deleteBuilder();
            // Matches the favorite row's own id column, not item_id, so the caller must pass the
            // favorite record id; the username condition keeps another user's row from being
            // removed. Status is not checked.
            builder.where().eq("id", itemId).and().eq("username", new SelectArg(WWApplication.getUserState().getUsername()));
            builder.delete();
        } catch (SQLException e) {
            LogIt.e(this, "isLocal error", e);
        }
    }

    @Override
    public Cursor getFavoritesCursor() {
        // Delegates with an empty search term.
        return getFavoritesCursor("");
    }

    @Override
    public Cursor getFavoritesCursor(String term) {
        Cursor cursor = null;
        try {
            // The statement text is taken from prepare() and run as raw SQL with no bound
            // arguments, so values go in as escaped literals, because a SelectArg placeholder
            // would have nothing bound to it. The id column is also selected as _id, the column
            // Android cursor adapters require.
            Where<T, Long> where = getFavoritesQueryBuilder()
                    .selectRaw("`" + getTableInfo().getTableName() + "`.*",
                            getTableInfo().getIdField().getColumnName() + " as _id")
                    .orderByRaw("name COLLATE NOCASE")
                    .where()
                    .eq("username", WWApplication.getUserState().getEscapedUsername())
                    .and()
                    .eq("status", BaseRecord.Status.ACTIVE.getKey());

            // Only a non-empty term adds a name filter; sqlEscapeString quotes the whole pattern,
            // so the term ap becomes name LIKE '%ap%'.
            if (!StringUtil.isEmpty(term)) {
                where = where.and().raw("name LIKE " +
                        DatabaseUtils.sqlEscapeString("%" + term + "%"));
            }

            String statement = where.prepare().getStatement();
            // The caller owns the returned cursor and must close it; it is null if building or
            // running the query failed.
            cursor = WWApplication.getDatabase().cursorRawQuery(statement);
        } catch (SQLException e) {
            LogIt.e(this, "Could not load favorites", e);
        }

        return cursor;
    }

    /**
     * Must return a builder whose rows carry a name column, because both the sort and the term
     * filter refer to name.
     */
    protected abstract QueryBuilder<T, Long> getFavoritesQueryBuilder() throws SQLException;

    /**
     * Supplies the item DAO that isMember forwards to.
     */
    public abstract BaseItemDao<? extends ItemModel> getFavoritesItemDao();
}
