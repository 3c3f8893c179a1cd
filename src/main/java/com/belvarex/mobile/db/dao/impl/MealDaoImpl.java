/*
 * Meal DAO built on the shared item base class. It decides whether a meal is simply filling from
 * its foods' satisfaction indicators, and shapes the members query and filter. The members query
 * left-joins favorite meals to flag favorites. The filter drops quick-added meals before the base
 * class adds its own conditions.
 */
package com.belvarex.mobile.db.dao.impl;

import android.database.Cursor;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.MealDao;
import com.belvarex.mobile.db.model.Meal;
import com.belvarex.mobile.nlnl.R;

import java.sql.SQLException;

public class MealDaoImpl extends BaseItemDaoImpl<Meal>
                        implements MealDao {

    public MealDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Meal.class);
    }

    @Override
    public boolean isSimplyFilling(long id) {
        boolean simple = true;

        Cursor cursor = null;
        try {
            // Collects the distinct satisfaction indicators of the meal's foods. food_item_id > 0
            // leaves out express foods, which carry negative IDs.
            cursor = WWApplication.getDatabase().query(
                    "select distinct satisfaction_indicator from food_item where food_item_id in "
                            + "(select food_item_id from meal_item where meal_id = ? and food_item_id > 0)",
                    String.valueOf(id));

            // A null cursor means not simply filling. The finally block still runs and skips the
            // close.
            if (cursor == null) {
                return false;
            } else if (cursor.moveToFirst() && cursor.getCount() == 1
                    && cursor.getLong(0) == 1000) {
                // True only when exactly one distinct indicator exists and it equals 1000. For
                // example, {1000} gives true, while {1000, 0} or a meal with no positive-ID foods
                // gives false.
                simple = true;
            } else {
                simple = false;
            }

            return simple;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected QueryBuilder<Meal, Long> getMembersQueryBuilder() throws SQLException {
        // Points come from PV2_POINT_VALUE and servings is fixed at 1. favorite is 1 only when the
        // joined favorite row has status 'A'.
        return queryBuilder()
                .selectRaw("meal_name as name", "PV2_POINT_VALUE as points", "1 as servings",
                        "SATISFACTION_INDICATOR as satisfaction_indicator",
                        "CASE WHEN status = 'A' THEN 1 ELSE 0 END as favorite")
                .leftJoin(WWApplication.getDatabase().getFavoriteMealDao().queryBuilder());
    }

    @Override
    protected void configMembersWhere(Where<Meal, Long> where) throws SQLException {
        // Excludes meals whose name ends with the localized quick-added label, with apostrophes
        // doubled. The trailing and() leaves the clause open for the base class's conditions, so
        // the super call must follow.
        String name = WWApplication.getInstance().getString(R.string.labelquickaddedfood);
        where.not().like("meal_name", "%" + name.replaceAll("'", "''")).and();
        super.configMembersWhere(where);
    }
}
