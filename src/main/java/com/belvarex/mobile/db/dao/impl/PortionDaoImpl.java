/*
 * Looks up food portions by food ID or by food and portion ID, and finds or creates portion
 * definitions by name. Each method logs an SQLException and returns an empty list or null instead
 * of throwing. getPortionDef works through a PortionDef DAO obtained on each call from this DAO's
 * connection source, so it can insert as well as read.
 */
package com.belvarex.mobile.db.dao.impl;

import com.dratanex.util.LogIt;
import com.dratanex.util.StringUtil;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.db.dao.PortionDao;
import com.belvarex.mobile.db.model.Portion;
import com.belvarex.mobile.db.model.PortionDef;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class PortionDaoImpl extends BaseDaoImpl<Portion, Long>
                            implements PortionDao {

    public PortionDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Portion.class);
    }

    @Override
    public List<Portion> getPortions(long foodId) {
        List<Portion> portions;
        try {
            // Returns every portion row for the food, in no particular order.
            portions = queryForEq("food_item_id", foodId);
        } catch (SQLException e) {
            LogIt.e(this, "Could not load portions", e);
            // Failure yields an immutable empty list, the same result as a food with no portions.
            portions = Collections.emptyList();
        }
        return portions;
    }

    @Override
    public Portion getPortion(long foodId, long portionId) {
        QueryBuilder<Portion, Long> builder = queryBuilder();
        Portion portion;
        try {
            // Both IDs must match. queryForFirst returns null when no row does, and the first row
            // if several do.
            portion = builder.where().eq("food_item_id", foodId).and()
                    .eq("portion_id", portionId).queryForFirst();
        } catch (SQLException e) {
            LogIt.e(this, "Could not load portion", e);
            portion = null;
        }
        return portion;
    }

    @Override
    public PortionDef getPortionDef(String name) {
        PortionDef def = null;

        try {
            // The PortionDef DAO shares this DAO's connection source, so reads and the insert
            // below go to the same database.
            Dao<PortionDef, Long> dao = DaoManager.createDao(getConnectionSource(), PortionDef.class);

            QueryBuilder<PortionDef, Long> qb = dao.queryBuilder();

            Where<PortionDef, Long> where = qb.where();

            where.eq("portion_name", name);

            // An existing definition with this name is returned unchanged.
            def = qb.queryForFirst();

            // create the definition when it does not exist yet
            if (def == null && !StringUtil.isEmpty(name)) {
                // A missing definition is created only for a non-empty name. A new name such as
                // cup inserts a row, while an empty name returns null.
                def = new PortionDef();
                def.setName(name);
                // The row is inserted before def is returned, so a later call with the same name
                // finds it instead of creating a duplicate.
                dao.create(def);
            }

        } catch (SQLException e) {
            LogIt.e(this, "Could not load portion def", e);
            // Any failure, including one during the insert, drops the half-built def and returns
            // null.
            def = null;
        }

        return def;
    }
}
