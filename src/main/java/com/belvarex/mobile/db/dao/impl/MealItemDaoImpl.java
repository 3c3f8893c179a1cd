/*
 * Reads and deletes meal items, treating rows with a null meal_id as a temporary, unsaved meal.
 * Temporary items come back in insertion order and saved items in item_seq order, and each item is
 * refreshed before it is returned. Every method logs an SQLException and falls back to an empty
 * list, zero, false or no deletion instead of throwing. deleteAllTempMealItems depends on
 * getTempMealItems to find the rows it removes.
 */
package com.belvarex.mobile.db.dao.impl;

import com.dratanex.util.LogIt;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.db.dao.MealItemDao;
import com.belvarex.mobile.db.model.MealItem;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class MealItemDaoImpl extends BaseDaoImpl<MealItem, Long>
                                implements MealItemDao {

    public MealItemDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, MealItem.class);
    }

    /**
     * @return The meal items not yet assigned to a meal, ordered by ROWID to reflect
     *      insertion order.
     */
    @Override
    public List<MealItem> getTempMealItems() {
        List<MealItem> list;
        try {
            // ROWID ascending gives the order in which temporary items were inserted, because they
            // have no item_seq yet.
            list = queryBuilder().orderBy("rowid", true).where().isNull("meal_id").query();
            for (MealItem item : list) {
                // Each item is refreshed from the database after the query, which costs one extra
                // round trip per item.
                item.refresh();
            }
        } catch (SQLException e) {
            LogIt.e(this, "Could not load meal items", e);
            // On failure an immutable empty list is returned, so callers must not add to it.
            list = Collections.emptyList();
        }
        return list;

    }

    @Override
    public int getTempMealItemsCount() {
        try {
            // The long count is narrowed to int for callers. A failure reports 0, the same as no
            // temporary items.
            return (int) queryBuilder().where().isNull("meal_id").countOf();
        } catch (SQLException e) {
            LogIt.e(this, "Could not count meal items", e);
            return 0;
        }
    }

    @Override
    public void deleteAllTempMealItems() {
        // Deletes the loaded list instead of issuing a where-delete, so the items are queried and
        // refreshed first. An empty list skips the delete entirely.
        List<MealItem> all = getTempMealItems();
        if (!all.isEmpty()) {
            try {
                delete(all);
            } catch (SQLException e) {
                // A failed delete is only logged, so temporary items can remain after this
                // returns.
                LogIt.e(this, "Could not delete meal items", e);
            }
        }
    }

    @Override
    public List<MealItem> getMealItems(long mealId) {
        List<MealItem> list;
        try {
            // Ordered by item_seq ascending so items keep their position within the meal.
            list = queryBuilder().orderBy("item_seq", true).where().eq("meal_id", mealId).query();
            for (MealItem item : list) {
                item.refresh();
            }
        } catch (SQLException e) {
            LogIt.e(this, "Could not load meal items", e);
            // A query or refresh failure discards any partial list and returns an immutable empty
            // one.
            list = Collections.emptyList();
        }
        return list;
    }

    @Override
    public boolean isLocal(final long mealId, final long sequence) {
        try {
            QueryBuilder<MealItem, Long> queryBuilder = queryBuilder();
            Where<MealItem, Long> where = queryBuilder.where();
            where.eq("meal_id", mealId).and().eq("item_seq", sequence);
            // Any row matching both meal_id and item_seq gives true. A logged SQLException gives
            // false.
            return queryBuilder.countOf() > 0L;
        } catch (SQLException e) {
            LogIt.e(this, "isLocal error", e);
        }
        return false;
    }

}
