/*
 * Implements the item lookups shared by the item DAOs, on top of ORMLite's BaseDaoImpl. Lookups by
 * id ignore the user, while the membership check and the member cursor are limited to the current
 * user from WWApplication. Subclasses provide the base member query and may override
 * configMembersWhere to change its filter. SQL errors are logged and yield null or false.
 */
package com.belvarex.mobile.db.dao.impl;

import android.database.Cursor;

import com.dratanex.util.LogIt;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.BaseItemDao;

import java.sql.SQLException;

public abstract class BaseItemDaoImpl<T> extends BaseDaoImpl<T, Long> implements BaseItemDao<T> {
    public BaseItemDaoImpl(ConnectionSource source, Class<T> daoClass) throws SQLException {
        super(source, daoClass);
    }

    @Override
    public T getFor(long recordId) {
        T item = null;
        try {
            // queryForId returns null when no row has this id; an error also leaves null.
            item = queryForId(recordId);
        } catch (SQLException e) {
            LogIt.e(this, "isLocal error", e);
        }

        return item;
    }

    @Override
    public boolean isLocal(long itemId) {
        boolean isLocal = false;

        try {
            // Checks the id alone, so a row belonging to any user counts as local.
            isLocal = idExists(itemId);
        } catch (SQLException e) {
            LogIt.e(this, "isLocal error", e);
        }

        return isLocal;
    }

    @Override
    public boolean isMember(long itemId) {
        boolean isMember = false;

        try {
            // Unlike isLocal, this also requires the row's username to equal the current user's,
            // bound through a SelectArg.
            isMember = queryBuilder().where()
                    .eq(getTableInfo().getIdField().getColumnName(), itemId)
                    .and()
                    .eq("username", new SelectArg(WWApplication.getUserState().getUsername()))
                    .countOf() > 0;
        } catch (SQLException e) {
            LogIt.e(this, "isMember error", e);
        }

        return isMember;
    }

    @Override
    public Cursor getMembersCursor() {
        Cursor cursor = null;
        try {
            // The steps are: take the subclass builder, apply the shared filter, add the table's
            // columns plus the id as _id, group by _id so each id appears once even if the
            // subclass query yields several rows for it, and sort by name without regard to case.
            QueryBuilder<T, Long> builder = getMembersQueryBuilder();
            configMembersWhere(builder.where());
            String statement = builder.selectRaw("`" + getTableInfo().getTableName() + "`.*",
                    getTableInfo().getIdField().getColumnName() + " as _id")
                    .groupByRaw("_id")
                    .orderByRaw("name COLLATE NOCASE")
                    .prepare().getStatement();
            // The prepared text runs as raw SQL; the caller must close the cursor, which is null
            // on failure.
            cursor = WWApplication.getDatabase().cursorRawQuery(statement);
        } catch (SQLException e) {
            LogIt.e(this, "Could not load member foods", e);
        }

        return cursor;
    }

    /**
     * The username is an escaped literal because the statement text runs without bound arguments.
     * Rows with an id of 0 or below are excluded, and so are rows whose obsolete_flag is NULL,
     * since NULL <> 'Y' is not true in SQL.
     */
    protected void configMembersWhere(Where<T, Long> where) throws SQLException {
        where.eq("username", WWApplication.getUserState().getEscapedUsername())
                .and().gt(getTableInfo().getIdField().getColumnName(), 0)
                .and().ne("obsolete_flag", "Y");
    }

    /**
     * Subclasses return the starting builder, which must expose a name column for the sort.
     */
    protected abstract QueryBuilder<T, Long> getMembersQueryBuilder() throws SQLException;
}
